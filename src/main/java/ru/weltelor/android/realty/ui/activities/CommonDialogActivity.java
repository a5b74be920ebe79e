/*
 * Sizes the activity's window: in dialog mode from the extras that buildDialogArguments writes,
 * and full screen otherwise.
 */
package ru.weltelor.android.realty.ui.activities;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A screen shown as a dialog in dialog mode (large screens): width, height and whether a touch
 * outside closes it come from the intent extras written by {@link #buildDialogArguments}. On other
 * screens it fills the window.
 */
public abstract class CommonDialogActivity extends CommonActivity {

	/**
	 * @param width - dialog width in pixels, or a LayoutParams constant
	 * @param height - dialog height in pixels, or a LayoutParams constant
	 * @param cancelable - a touch outside the dialog closes it
	 * @return extras for the intent that starts the activity
	 */
	public static Bundle buildDialogArguments(int width, int height, boolean cancelable) {
		Bundle args = new Bundle();
		args.putInt("dialogWidth", width);
		args.putInt("dialogHeight", height);
		args.putBoolean("dialogCancelable", cancelable);
		return args;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super comes first because CommonActivity sets dialogMode there.
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// A bundle without these keys still takes this path, falling back to WRAP_CONTENT for both
		// sides and to closing on a touch outside.
		if (dialogMode && extras != null) {
			getWindow().setLayout(
					extras.getInt("dialogWidth", ViewGroup.LayoutParams.WRAP_CONTENT),
					extras.getInt("dialogHeight", ViewGroup.LayoutParams.WRAP_CONTENT));
			setFinishOnTouchOutside(extras.getBoolean("dialogCancelable", true));
		} else {
			// Outside dialog mode the extras are ignored, and a touch outside never finishes the
			// screen.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			setFinishOnTouchOutside(false);
		}
	}
}
