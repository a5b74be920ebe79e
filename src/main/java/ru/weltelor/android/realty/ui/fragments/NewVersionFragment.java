/*
 * Shows a screen with the app's logo, an optional contact address and an update button, using the
 * AppInfo read from App.getParamInfo in onCreate. Tapping the logo opens its URL, tapping the
 * address starts a mailto message, and the update button opens the store page for this app's
 * package. When no activity can handle one of these intents, the error is only printed. The update
 * button is the exception and also shows a toast.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;

public class NewVersionFragment extends BaseFragment {

    /**
     * Read in onCreate. The click handlers built in onCreateView read the URL and the code from it
     * at tap time.
     */
    AppInfo appInfo;

    @Override
    protected final String getScreenName() {
        return "NewVersionFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitleRes(R.string.app_name);
        // The host activity is cast to AppCompatActivity to reach its action bar, where the up
        // arrow is hidden.
        final AppCompatActivity parent = (AppCompatActivity) getActivity();
        parent.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        addFlag(8);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        addFlag(1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appInfo = App.getParamInfo();

        addFlag(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.common_new_version, container, false);

        ImageView imageView = (ImageView) layout.findViewById(R.id.logo);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // appInfo comes from App.getParamInfo in onCreate; a missing activity for the link
                // is only logged.
                final Uri uri = Uri.parse(appInfo.getUrl());
                final Intent website = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(website);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView email = (TextView) layout.findViewById(R.id.email);
        // An empty or null code hides the address view. Otherwise the address is shown underlined
        // through HTML, and tapping it builds a mailto URI from the same code.
        if (TextUtils.isEmpty(appInfo.getCode())) {
            email.setVisibility(View.GONE);
        } else {
            email.setText(Html.fromHtml("<u>" + appInfo.getCode() + "</u>"));
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + appInfo.getCode()));
                    try {
                        startActivity(feedbackIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        View btnUpdate = layout.findViewById(R.id.update);
        btnUpdate.setOnClickListener(new MarketClickListener());

        addFlag(4);
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasFlag(2)) {
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        toggleFlag(4);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (hasFlag(1)) {
            toggleFlag(1);
        }
    }

    /**
     * Builds the store link by putting the running app's package name into the app_market_url
     * format string.
     */
    public final class MarketClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final String packageName = getActivity().getPackageName();
            final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse(getString(R.string.app_market_url, packageName)));
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.start_market_for_another_app_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
