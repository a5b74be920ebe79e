/*
 * Footer for a loading list that switches between two states: a progress bar, or an error
 * container with a message and an optional action button. Each state only flips visibility, and
 * showError also rewrites the message and the button.
 */
package ru.weltelor.android.realty.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.weltelor.android.realty.r74.R;

public class LoadingStateFooter extends LinearLayout {

    private ProgressBar progressBar;

    private LinearLayout errorContainer;
    private TextView messageView;
    private Button retryButton;

    public LoadingStateFooter(Context context) {
        super(context);
        init();
    }

    public LoadingStateFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public LoadingStateFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shared by all three constructors. The layout is inflated into this view, so the child ids
     * resolve directly on it.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.loading_state_footer, this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        messageView = (TextView) findViewById(R.id.message);
        retryButton = (Button) findViewById(R.id.repeat);
    }

    /**
     * Only swaps visibility, so the message, button text and listener from the last error stay in
     * place for the next showError.
     */
    public final void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        errorContainer.setVisibility(View.GONE);
    }

    /**
     * Offline is an error with a fixed message and the repeat label, so the retry button is always
     * shown.
     */
    public final void showOffline(OnClickListener retrySearchClickListener) {
        showError(getResources().getString(R.string.offline),
                getResources().getString(R.string.repeat), retrySearchClickListener);
    }

    public final void showError(String message, String actionName, OnClickListener onClickListener) {
        progressBar.setVisibility(View.GONE);
        errorContainer.setVisibility(View.VISIBLE);

        messageView.setText(message);

        // An empty or null action hides the button, but its text and listener are still assigned,
        // replacing any earlier listener.
        retryButton.setVisibility(!TextUtils.isEmpty(actionName) ? View.VISIBLE : View.GONE);
        retryButton.setText(actionName);
        retryButton.setOnClickListener(onClickListener);
    }
}
