/*
 * Notification row with a message and two buttons, specify and cancel, whose click handlers are
 * supplied by the caller. The layout is chosen once at construction: the tablet variant only when
 * both the large_screen and dual_pane resources are true, otherwise the common one.
 */
package ru.weltelor.android.realty.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

/**
 * Вью для информации о необходимости указания каких-то данных
 */
public class SpecifyNotificationView extends LinearLayout {
	public SpecifyNotificationView(Context context) {
        // Delegates with null attributes, so code-created and inflated instances take the same
        // layout choice.
        this(context, null);
    }

	public SpecifyNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);

        boolean largeScreen = getResources().getBoolean(R.bool.large_screen);
        boolean dualPane = getResources().getBoolean(R.bool.dual_pane);

        int layoutId = largeScreen && dualPane ? R.layout.tablet_specify_notification : R.layout.common_specify_notification;
        LayoutInflater.from(getContext()).inflate(layoutId, this);
        // The view lookups depend on the chosen layout defining message, specify and cancel. All
        // accessors below go through these fields.
        messageView = (TextView) findViewById(R.id.message);
        specifyButton = (Button) findViewById(R.id.specify);
        cancelButton = (Button) findViewById(R.id.cancel);
	}

    private TextView messageView;
    private Button specifyButton;
    private Button cancelButton;

    public CharSequence getText() {
        return messageView.getText();
    }

    public void setCancelClickListener(OnClickListener listener) {
        cancelButton.setOnClickListener(listener);
    }

    public void setSpecifyClickListener(OnClickListener listener) {
        specifyButton.setOnClickListener(listener);
    }

    public void setText(String text) {
		messageView.setText(text);
	}
}
