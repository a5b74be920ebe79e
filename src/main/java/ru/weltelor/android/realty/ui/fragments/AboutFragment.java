/*
 * Builds the About screen from the app's parameter info: logo, version, developer link, feedback
 * e-mail, terms of use, share and update actions. On short screens the share and update buttons
 * are hidden and the same actions appear as action-bar items 1 and 2, which route to the same
 * listener objects. Terms of use come from a cache, or from a network request whose answer arrives
 * through the Observer callback. Lifecycle methods set numbered flags and clear state only when
 * the matching flag is set. The observer is registered only between onStart and onStop.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.Refreshable;
import ru.weltelor.android.utils.library.DisplayUtils;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;
import ru.weltelor.android.utils.library.mcc.client.MccManager.InfoObservable;
import ru.weltelor.android.utils.library.mcc.client.MccManager.InfoResult;

/**
 * The host activity must implement Refreshable, because the e-mail link calls it. The fragment
 * registers itself with the info observable to receive terms-of-use results.
 */
public class AboutFragment extends BaseFragment implements Observer {
    AppInfo aboutInfo;
    Refreshable feedbackListener;
    private View shareView;
    private View updateView;
    private ShareListener shareListener;
    private MarketListener updateListener;

    /**
     * Compares the display height in pixels with a dimension resource. For example, a height of
     * 480 against a threshold of 600 counts as short.
     */
    private boolean isShortScreen() {
        return DisplayUtils.getScreenSize(getActivity()).y
                < getResources().getDimensionPixelSize(R.dimen.about_short_view_size);
    }

    /**
     * Compares the remote timestamp with the installed version code. For example, a timestamp of
     * 40 with version code 42 gives true, so the update action is hidden.
     */
    private static boolean isLatestVersion() {
        return App.getParamInfo().getTimestamp() <= App.getInstance().getVersionCode();
    }

    /**
     * Renders the stored terms-of-use HTML. The close button has no listener, so it only dismisses
     * the dialog.
     */
    final void showMessageDialog() {
        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(Html.fromHtml(App.getMccSettings().getTermsOfUse()))
                .setPositiveButton(R.string.close, null)
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Shows the invalid-terms message through the app's toast throttle instead of calling show()
     * directly, hence the lint suppression.
     */
    @SuppressLint("ShowToast")
    final void showInvalidTermsToast() {
        App.getToastThrottle().showThrottled(Toast.makeText(getActivity(),
                R.string.about_invalid_terms_of_use, Toast.LENGTH_LONG), 0);
    }

    @Override
    protected final String getScreenName() {
        return "AboutFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleRes(R.string.title_about);
        addFlag(8);
    }

    /**
     * Fails fast with a descriptive exception if the activity cannot serve as the feedback
     * listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        final FragmentActivity activity = getActivity();
        try {
            feedbackListener = (Refreshable) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFeedbackClickListener");
        }
        addFlag(1);
    }

    /**
     * Screen height can change on rotation, so this re-applies the same visibility rules as
     * onCreateView. It then rebuilds the menu so the action-bar items match.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (shareView != null) {
            shareView.setVisibility(isShortScreen() ? View.GONE : View.VISIBLE);
        }
        if (updateView != null) {
            updateView.setVisibility(isShortScreen() || isLatestVersion() ? View.GONE : View.VISIBLE);
        }
        // Forces onCreateOptionsMenu to run again with the new short-screen result.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aboutInfo = App.getParamInfo();
        shareListener = new ShareListener();
        updateListener = new MarketListener();
        setHasOptionsMenu(true);
        addFlag(2);
    }

    /**
     * Adds action-bar items only on short screens, where the share and update views are hidden.
     * Update (id 2) is added only when a newer version exists. Share (id 1) is always added in
     * that case.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isShortScreen()) {
            if (!isLatestVersion()) {
                MenuItem menuItem = menu.add(Menu.NONE, 2, Menu.NONE, R.string.app_update_short);
                menuItem.setIcon(R.drawable.ic_file_download_white_24dp);
                MenuItemCompat.setShowAsAction(menuItem,
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            MenuItem menuItem = menu.add(Menu.NONE, 1, Menu.NONE, R.string.ab_share);
            menuItem.setIcon(R.drawable.ic_share_white_24dp);
            MenuItemCompat.setShowAsAction(menuItem,
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.common_about, container, false);

        final ImageView logo = (ImageView) view.findViewById(R.id.logo);
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the URL from the parameter info. If no app can handle it, the click does
                // nothing beyond logging.
                final Uri uri = Uri.parse(aboutInfo.getUrl());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        final TextView version = (TextView) view.findViewById(R.id.version);
        // Falls back to "1" if the package lookup fails.
        String versionName = "1";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(getResources().getString(R.string.about_version, versionName));
        final TextView developer = (TextView) view.findViewById(R.id.developer);
        developer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Uri uri = Uri.parse(App.qualifyUrl(getString(R.string.weltelor_ru_url)));
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        final TextView email = (TextView) view.findViewById(R.id.email);
        // Without a code value the e-mail line is hidden. Otherwise it is shown underlined and
        // clicking it asks the host activity to refresh.
        if (TextUtils.isEmpty(aboutInfo.getCode())) {
            email.setVisibility(View.GONE);
        } else {
            email.setText(Html.fromHtml("<u>" + aboutInfo.getCode() + "</u>"));
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    feedbackListener.refreshNow();
                }
            });
        }

        final TextView termsOfUse = (TextView) view.findViewById(R.id.terms_of_use);
        termsOfUse.setText(Html.fromHtml("<u>" + getString(R.string.about_terms_of_use) + "</u>"));
        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cached terms are shown at once. When online, a request is sent and the result
                // arrives later in update(). When offline, stored text is shown if present, else a
                // toast.
                if (App.getMccSettings().isTermsOfUseCacheValid()) {
                    showMessageDialog();
                } else {
                    if (App.getConnectionMonitor().checkOnline(false)) {
                        // The request argument depends on the largeScreen field.
                        App.getMccManager().requestTermsOfUse(largeScreen ? 2 : 1);
                    } else {
                        // offline: fall back to the stored text, if any
                        if (App.getMccSettings().getTermsOfUse() != null) {
                            showMessageDialog();
                        } else {
                            showInvalidTermsToast();
                        }
                    }
                }
            }
        });

        shareView = view.findViewById(R.id.share);
        shareView.setOnClickListener(shareListener);
        // Share and update views are hidden on short screens because the menu items take over.
        // Update is also hidden when already on the latest version.
        shareView.setVisibility(isShortScreen() ? View.GONE : View.VISIBLE);

        updateView = view.findViewById(R.id.update);
        updateView.setVisibility(isShortScreen() || isLatestVersion() ? View.GONE : View.VISIBLE);
        updateView.setOnClickListener(updateListener);

        addFlag(4);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the fields created in onCreate. onOptionsItemSelected checks the listeners for
        // null for this reason.
        if (hasFlag(2)) {
            aboutInfo = null;
            shareListener = null;
            updateListener = null;
            toggleFlag(2);
        }
    }

    @Override
    public void onDestroyView() {
        // Toggles the flag added at the end of onCreateView.
        toggleFlag(4);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity that was cast in onAttach.
        if (hasFlag(1)) {
            feedbackListener = null;
            toggleFlag(1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 1 and 2 match the items added in onCreateOptionsMenu. Any other id goes to the
        // superclass.
        boolean consumed = true;
        switch (item.getItemId()) {
            case 1:
                if (shareListener != null) {
                    shareListener.shareApp();
                }
                break;
            case 2:
                if (updateListener != null) {
                    updateListener.openMarket();
                }
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers only after onCreate has set flag 2. Flag 16 then records that the observer is
        // attached.
        if (hasFlag(2)) {
            App.getMccManager().getInfoObservable().addObserver(this);
            addFlag(16);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any pending terms request and unregisters, so a late result cannot show a dialog
        // while the fragment is stopped.
        if (hasFlag(16)) {
            App.getMccManager().cancelTermsOfUse();
            App.getMccManager().getInfoObservable().deleteObserver(this);
            toggleFlag(16);
        }
    }

    /**
     * Expects data to be an InfoResult. A dialog is shown only when the result code is 0 and the
     * stored terms text is non-empty. Any other outcome shows the invalid-terms toast.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof InfoObservable) {
            final InfoResult result = (InfoResult) data;
            if (result.code == 0
                    && !TextUtils.isEmpty(App.getMccSettings().getTermsOfUse())) {
                showMessageDialog();
            } else {
                showInvalidTermsToast();
            }
        }
    }

    /**
     * Shared by the update button and menu item 2.
     */
    public final class MarketListener implements View.OnClickListener {
        public final void openMarket() {
            final String ownPackageName = App.getInstance().getPackageName();
            // Tries the market URL built from the package name first. If no activity handles it,
            // opens the URL from the parameter info's extra field instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.app_market_url, ownPackageName))));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.getParamInfo().getExtra())));
            }
        }

        @Override
        public final void onClick(View view) {
            openMarket();
        }
    }

    /**
     * Shared by the share button and menu item 1.
     */
    public final class ShareListener implements View.OnClickListener {
        public final void shareApp() {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The plain-text message combines the app name, a city string and the parameter info's
            // extra value, and is sent through a chooser.
            final String shareText = getString(R.string.about_share_text, aboutInfo.getName(),
                    getString(R.string.share_city), aboutInfo.getExtra());
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
        }

        @Override
        public final void onClick(View view) {
            shareApp();
        }
    }
}
