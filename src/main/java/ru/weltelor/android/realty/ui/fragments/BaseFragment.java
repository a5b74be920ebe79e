/*
 * Base class for the app's fragments. On attach it casts the host activity to three contract
 * interfaces and keeps them until detach, and it throws ClassCastException if the activity lacks
 * any of them. On configuration change it compares orientation and dual-pane state with stored
 * values and calls hooks that subclasses can override. It also offers a bit set, stateFlags, that
 * subclasses use to mark lifecycle stages, and it logs the screen name until logging succeeds,
 * keeping that result in saved state.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ru.weltelor.android.realty.helpers.DualPaneHelper;
import ru.weltelor.android.realty.helpers.FlurryLogger;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.contract.ErrorView;
import ru.weltelor.android.realty.ui.contract.ListView2;
import ru.weltelor.android.realty.ui.contract.PanelView;

public abstract class BaseFragment extends Fragment {
    /**
     * Distinct bits, so getChangeFlags can combine them with OR; a result of 3 means both
     * orientation and dual pane changed.
     */
    public int orientationChangedFlag = 1;
    public int dualPaneChangedFlag = 2;
    protected ListView2 authController;
    protected int lastOrientation;
    protected PanelView errorHandler;
    protected ErrorView navigationController;
    protected int stateFlags = 0;
    protected boolean largeScreen = false;
    protected boolean dualPane = false;
    /**
     * True from onSaveInstanceState until the next onStart or onResume.
     */
    boolean stateSaved = false;
    private DualPaneHelper dualPaneHelper;
    private boolean statLogged = false;

    public void checkAuth(final Bundle savedInstanceState) {
        authController.reload();
    }

    /**
     * Consumes the change by storing the new orientation, so a second call for the same
     * configuration returns 0. getChangeFlags and onConfigurationChanged both call it, so only the
     * first caller sees a given change.
     */
    private int orientationChangeFlag() {
        boolean landscape = lastOrientation != getActivity().getResources().getConfiguration().orientation;
        if (landscape) {
            lastOrientation = getActivity().getResources().getConfiguration().orientation;
        }
        return landscape ? orientationChangedFlag : 0;
    }

    /**
     * Refreshes the dual-pane state. Returns dualPaneChangedFlag only when refresh() reports a
     * change.
     */
    private int dualPaneChangeFlag() {
        boolean dualPaneChanged = false;
        if (dualPaneHelper != null) {
            dualPaneChanged = dualPaneHelper.refresh();
            dualPane = dualPaneHelper.dualPane;
        }
        return dualPaneChanged ? dualPaneChangedFlag : 0;
    }

    protected abstract String getScreenName();

    public final void setActionBarTitle(final String title) {
        getActivity().setTitle(title);
    }

    public final void setDualPaneEnabled(final boolean enabled) {
        if (dualPaneHelper != null) {
            dualPaneHelper.enabled = enabled;
        }
    }

    protected void onDualPaneChanged(final boolean dualPane) {
    }

    /**
     * All bits of flag must be set. For example, with stateFlags 5, hasFlag(4) is true and
     * hasFlag(6) is false.
     */
    public final boolean hasFlag(final int flag) {
        return (stateFlags & flag) == flag;
    }

    public final void addFlag(final int flag) {
        stateFlags |= flag;
    }

    /**
     * XOR flips the bits: it clears a set bit but sets a clear one. For example, 6 ^ 2 gives 4.
     */
    public final void toggleFlag(final int flag) {
        stateFlags ^= flag;
    }

    public final void setTitleRes(final int titleRes) {
        getActivity().setTitle(getString(titleRes));
    }

    public boolean onBackPressed() {
        return false;
    }

    protected final void setWindowBackground(final int bgRes) {
        getActivity().getWindow().setBackgroundDrawableResource(bgRes);
    }

    /**
     * Retries on each resume until the logger reports success.
     */
    protected void logScreenOnce() {
        if (!statLogged) {
            statLogged = FlurryLogger.logFragmentOpened(getScreenName());
        }
    }

    /**
     * Calls both checks, so both stored values are updated even when only one changed.
     */
    protected final int getChangeFlags() {
        return orientationChangeFlag() | dualPaneChangeFlag();
    }

    protected void onOrientationChanged() {
    }

    protected final void setDefaultBackground() {
        setWindowBackground(R.color.window_background);
    }

    /**
     * The three fields point to the same activity, seen through three contracts, and are cleared
     * again in onDetach.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        final FragmentActivity activity = getActivity();
        try {
            errorHandler = (PanelView) activity;
            navigationController = (ErrorView) activity;
            authController = (ListView2) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IErrorHandler, INavigationController and IAuthController");
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientationChangeFlag() != 0) {
            onOrientationChanged();
        }
        if (dualPaneChangeFlag() != 0) {
            onDualPaneChanged(dualPane);
        }
    }

    /**
     * Records the starting orientation as the baseline for later checks. Restores the logged flag
     * so recreation does not log the screen again.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        largeScreen = getResources().getBoolean(R.bool.large_screen);
        dualPaneHelper = new DualPaneHelper(getActivity());
        lastOrientation = getActivity().getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            statLogged = savedInstanceState.getBoolean("flurryLoggedStat", false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        errorHandler = null;
        navigationController = null;
        authController = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        stateSaved = false;
        logScreenOnce();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Workaround for bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        outState.putBoolean("flurryLoggedStat", statLogged);
        stateSaved = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        stateSaved = false;
    }

    /**
     * Reloads the auth controller each time a view is created, without calling super.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        authController.reload();
    }
}
