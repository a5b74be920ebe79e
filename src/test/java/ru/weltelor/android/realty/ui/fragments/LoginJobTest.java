/*
 * Drives login and logout through the running root activity under Robolectric, and checks the
 * drawer header, the toasts, the shown fragment and the stored auth token. Each test launches the
 * activity with Start.launch and clicks real views. It then calls Start.settle so queued work can
 * finish before anything is asserted. The login helper fills whichever form shown returns and
 * reads back its message view. The auth store is static, so the @Before reset is what stops one
 * test's login from carrying into the next.
 */
package ru.weltelor.android.realty.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ru.weltelor.android.realty.App;
import ru.weltelor.android.realty.StandInTest;
import ru.weltelor.android.realty.Start;
import ru.weltelor.android.realty.r74.R;
import ru.weltelor.android.realty.ui.activities.RootActivity;
import ru.weltelor.android.realty.ui.views.NoAuthView;
import ru.weltelor.android.realty.ui.views.ProfileView;

/**
 * Job 15: log in from the drawer header or a screen's login button, log out from the profile header.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends StandInTest {

    /**
     * The app keeps its auth store in a static field: each test starts logged out.
     */
    @Before
    public void loggedOut() {
        App.getAuthManager().storage.clearAuth();
    }

    /**
     * The tests expect child 0 of drawer_header to change class after login and after logout, so
     * it is read again each time rather than kept.
     */
    private static View header(RootActivity root) {
        return ((ViewGroup) root.findViewById(R.id.drawer_header)).getChildAt(0);
    }

    /**
     * Casts to TextView, so an id that is not a TextView throws ClassCastException, and an id
     * missing under parent gives a null view and a NullPointerException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Fills the shown login form, presses the login button, waits, and returns the form's message.
     */
    private static String login(RootActivity root, String email, String password) throws Exception {
        // The view comes from whatever fragment is shown when this is called, so the caller must
        // already be on AuthorizationFragment. A refusal keeps the same form, which lets several
        // calls run back to back.
        View form = shown(root).getView();
        ((EditText) form.findViewById(R.id.et_auth_email)).setText(email);
        ((EditText) form.findViewById(R.id.et_auth_password)).setText(password);
        form.findViewById(R.id.btn_auth_login).performClick();
        // Ten settle steps let the request and its reply land before the message is read. The form
        // captured before the click is read even if another fragment has replaced it since.
        Start.settle(10);
        return text(form, R.id.tv_auth_message);
    }

    @Test
    public void loginFromHeaderGreetsShowsProfileAndLogoutRestoresGuest() throws Exception {
        RootActivity root = Start.launch();
        assertTrue(header(root) instanceof NoAuthView);
        header(root).findViewById(R.id.auth_button).performClick();
        Start.settle(5);
        // The header's auth button must lead to the login form, or the login helper would fill the
        // wrong view.
        assertEquals(AuthorizationFragment.class, shown(root).getClass());

        login(root, "ivan@mail.example", "ivan2024");
        // The expected toast is built from the same format resource with the account's full name,
        // so a change to the resource or to the name in the reply fails here.
        assertEquals(root.getString(R.string.toast_auth_login, "Иван Сергеевич Петров"), ShadowToast.getTextOfLatestToast());
        assertEquals(SearchFormFragment.class, shown(root).getClass());
        View profile = header(root);
        assertTrue(profile instanceof ProfileView);
        assertEquals("Иван Сергеевич Петров", text(profile, R.id.name));
        assertEquals("ivan@mail.example", text(profile, R.id.email));

        // The profile header expands into the account menu; its only item logs out.
        profile.findViewById(R.id.frame).performClick();
        // After the profile frame is clicked, the drawer list's adapter is expected to hold the
        // account menu, with the logout string at position 0.
        ListView items = (ListView) root.findViewById(R.id.drawer_list);
        assertEquals(root.getString(R.string.root_logout), items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        Start.settle(5);
        assertTrue(header(root) instanceof NoAuthView);
        // Logout is checked in storage as well as in the header, so it must clear the saved auth
        // and not just swap the view.
        assertEquals("", App.getAuthManager().storage.loadAuth().token);
    }

    /**
     * From the favourites' login button: refusals keep the form with their message (an empty field
     * sends nothing, offline is told before any call); a good login returns to favourites, told of it.
     */
    @Test
    public void refusalsShowTheirMessagesAndLoginReturnsToTheListener() throws Exception {
        RootActivity root = Start.launch();
        ((ListView) root.findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
        Start.settle(5);
        View favourites = shown(root).getView();
        assertEquals(root.getString(R.string.favorites_auth_failed_text), text(favourites, R.id.message));
        favourites.findViewById(R.id.button).performClick();
        Start.settle(5);
        assertEquals(AuthorizationFragment.class, shown(root).getClass());

        // Each refusal leaves the same form in place, so the four calls reuse it and each maps to
        // its own string resource.
        assertEquals(root.getString(R.string.auth_error_fields), login(root, "ivan@mail.example", ""));
        assertEquals(root.getString(R.string.auth_error_invalid_email_or_password), login(root, "ivan@mail.example", "wrong"));
        assertEquals(root.getString(R.string.auth_error_is_banned), login(root, "oleg@mail.example", "oleg2024"));
        assertEquals(root.getString(R.string.auth_error_is_not_activated), login(root, "anna@mail.example", "anna2024"));

        ConnectivityManager connectivity = (ConnectivityManager) root.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be put back after the offline check; otherwise
        // the final login would be refused as well.
        NetworkInfo up = connectivity.getActiveNetworkInfo();
        // A DISCONNECTED Wi-Fi network as the active network makes the app treat the device as
        // offline.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(root.getString(R.string.offline), login(root, "ivan@mail.example", "ivan2024"));
        // isAuthorized staying false shows the offline refusal stored no login.
        assertFalse(App.isAuthorized());
        shadowOf(connectivity).setActiveNetworkInfo(up);

        // This login started from the favourites button, so success returns to FavRubricsFragment
        // rather than SearchFormFragment, which now shows the empty-favourites text.
        login(root, "ivan@mail.example", "ivan2024");
        assertEquals(FavRubricsFragment.class, shown(root).getClass());
        assertEquals(root.getString(R.string.favorites_empty_text), text(shown(root).getView(), R.id.message));
    }
}
