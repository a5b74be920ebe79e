/*
 * Shows an action button with a comment line beneath it whose tail is drawn as a coloured,
 * underlined link. initViews inflates the layout and wires the button, then createContent styles
 * the comment and makes a tap on it open a rules page in an external viewer.
 */
package ru.weltelor.android.realty.ui.fields;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;

public final class ActionField extends ButtonField {

    protected TextView commentView;

    public ActionField(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.field_action_button_ext, this, true);

        commentView = (TextView) rootView.findViewById(R.id.control_comment);
        button = (Button) rootView.findViewById(R.id.control_action_button);
        button.setOnClickListener(new ClickHandler());
    }

    @Override
    protected void createContent() {
        int color = ContextCompat.getColor(getContext(), R.color.url_color);
        String strRules = getResources().getString(R.string.add_action);
        SpannableString ss = new SpannableString(strRules);
        // The span runs from character 57 to the end of the add_action string, so that string must
        // have at least 57 characters or setSpan throws IndexOutOfBoundsException; both spans
        // cover the same range, giving the link colour and the underline.
        ss.setSpan(new ForegroundColorSpan(color), 57, strRules.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 57, strRules.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        commentView.setText(ss);
        // The whole comment view is the tap target, not only the highlighted tail.
        commentView.setOnClickListener(new RulesClickListener());
    }


    /**
     * Opens the rules page with an ACTION_VIEW intent when the comment text is tapped.
     */
    private final class RulesClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // The rules URL is built on the site domain from the app config and tagged with the
            // client by App.qualifyUrl.
            Uri uri = Uri.parse(App.qualifyUrl(getResources().getString(R.string.add_rules_url, App.getParamInfo().getName())));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

}
