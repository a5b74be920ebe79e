/*
 * Shows the change log between a previous app version and the installed one, under a toolbar
 * titled with the app name. Pressing the Next button informs the host activity if it implements
 * NextListener. The fragment also colors the status bar on API 21 and above and sets the window
 * background.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;

/**
 * Экран, где показываем changes об обновлении приложения
 */
public final class ChangesFragment extends Fragment implements View.OnClickListener {
    private Button nextButton;
    private TextView changesText;
    private NextListener listener;

    /**
     * versionCode is the version the changes are counted from. It is passed later to
     * formatChanges together with the current version.
     */
    public static ChangesFragment newInstance(final int versionCode) {
        ChangesFragment fragment = new ChangesFragment();
        Bundle data = new Bundle();
        data.putInt("prev_version", versionCode);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // The listener is optional; without it, clicks are ignored.
        if (activity instanceof NextListener) {
            listener = (NextListener) activity;
        }
    }

    @Override
    public final void onClick(final View view) {
        if (listener != null) {
            listener.onNextClick();
        }
    }

    @Nullable
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Window.setStatusBarColor exists only from API 21, so older versions keep their status
        // bar color.
        if (Build.VERSION.SDK_INT >= 21) {
            getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.primary_dark));
        }
        getActivity().getWindow().setBackgroundDrawableResource(R.color.window_background);
        final View root = inflater.inflate(R.layout.common_changes, container, false);
        ((Toolbar)root.findViewById(R.id.toolbar)).setTitle(R.string.app_name);
        nextButton = (Button) root.findViewById(R.id.next);
        changesText = (TextView) root.findViewById(R.id.textChanges);
        return root;
    }

    @Override
    public final void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton.setOnClickListener(this);
        // Without the argument it falls back to the installed version, so both bounds passed to
        // formatChanges are equal.
        int prevVersion = getArguments().getInt("prev_version",
                App.getInstance().getVersionCode());
        changesText.setText(
                App.getChangeLog().formatChanges(prevVersion, App.getInstance().getVersionCode()));
    }

    /**
     * The host activity implements this to be told when the user presses Next.
     */
    public interface NextListener {
        void onNextClick();
    }
}
