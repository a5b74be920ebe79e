/*
 * Shows a login card in a layout inflated with its own auth theme, and hands the shared
 * AuthorizationManager to AuthView. The manager is taken in onAttach and dropped in onDetach. On a
 * successful login it tells the error panel whether to pop back, registers the user id for guest
 * notifications and shows a welcome toast with the user's full name. The popBack flag comes from
 * saved state first, then from the arguments. On screens that are not large, the card's width
 * changes between landscape and portrait.
 */
package ru.weltelor.android.realty.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.utils.library.DisplayUtils;
import ru.weltelor.android.utils.library.KeyboardUtils;
import ru.weltelor.android.utils.library.authorization.model.AuthorizationManager;
import ru.weltelor.android.utils.library.authorization.view.AuthView;
import ru.weltelor.android.utils.library.mcc.api.info.AppInfo;

public class AuthorizationFragment extends BaseFragment {
    private AuthorizationManager authManager;
    private boolean popBack = false;
    private View cardView;

    /**
     * The only arguments this fragment reads; they turn on popBack.
     */
    public static Bundle createArguments() {
        Bundle args = new Bundle();
        args.putBoolean("PopBack", true);
        return args;
    }

    @Override
    protected final String getScreenName() {
        return "AuthorizationFragment";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the window background and title only when bit 1 from onAttach is set, then marks
        // bit 8.
        if (hasFlag(1)) {
            setWindowBackground(R.color.bg_cards_gray);
            setTitleRes(R.string.title_authorization);
            addFlag(8);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        authManager = App.getAuthManager();
        addFlag(1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateCardWidth(newConfig);
    }

    /**
     * Saved state wins over arguments so the value survives recreation; with neither one, popBack
     * stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            popBack = savedInstanceState.getBoolean("PopBack");
        } else if (getArguments() != null) {
            popBack = getArguments().getBoolean("PopBack");
        }
        addFlag(2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PopBack", popBack);
    }

    /**
     * Cloning the inflater with a ContextThemeWrapper applies the auth theme to this layout only,
     * without changing the activity's theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), R.style.Theme_Realty_Auth);
        View root = inflater.cloneInContext(context).inflate(R.layout.common_authorization, container, false);
        AuthView authView = (AuthView) root.findViewById(R.id.auth_view);
        authView.setAuthorizationManager(authManager);
        AppInfo appInfo = App.getParamInfo();
        authView.setRegisterUrl(appInfo.getNote());
        authView.setForgotUrl(appInfo.getLabel());
        authView.setLoginListener(new AuthView.LoginListener() {
            @Override
            public final void onLogin() {
                // The panel is told first, then the user is registered with the id from the stored
                // auth, and the toast comes last.
                errorHandler.setVisible(popBack);
                App.getGuestNotifyManager().registerUser(App.getAuthManager().storage.loadAuth().userId);
                String fullName = App.getAuthManager().getFullName();
                String successString = getString(R.string.toast_auth_login, fullName);
                Toast.makeText(getActivity(), successString, Toast.LENGTH_LONG).show();
            }
        });
        // cardView must be assigned before updateCardWidth, which reads its layout params.
        cardView = root.findViewById(R.id.card_view);
        updateCardWidth(getResources().getConfiguration());
        addFlag(4);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasFlag(2)) {
            toggleFlag(2);
        }
    }

    /**
     * Only when a view was created (bit 4) does it restore the default window background and hide
     * the keyboard for the focused view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (hasFlag(4)) {
            setDefaultBackground();
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                KeyboardUtils.hideKeyboard(getActivity(), focusedView);
            }
            toggleFlag(4);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (hasFlag(1)) {
            authManager = null;
            toggleFlag(1);
        }
    }

    /**
     * Large screens keep the layout's width. Otherwise landscape uses WRAP_CONTENT and portrait
     * MATCH_PARENT.
     */
    private void updateCardWidth(Configuration configuration) {
        if (!largeScreen) {
            ViewGroup.LayoutParams cardLayoutParams = cardView.getLayoutParams();
            cardLayoutParams.width = DisplayUtils.isLandscape(configuration) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }
}
