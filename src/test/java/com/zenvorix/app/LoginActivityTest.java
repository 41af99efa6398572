/*
 * Exercises the login screen and the home screen it leads to, using the demo account with password
 * Demo@1234 on the test server from ShopTest. typeAndSignIn starts a fresh login screen, fills
 * both fields and taps sign in. The tests then either wait for the server's answer or check what
 * was refused locally. A successful sign-in shows a dialog whose negative button must be pressed
 * before home opens, and a stored token makes the login screen go straight to home. Native
 * graphics mode is set because the success test saves a screenshot of home.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zenvorix.stub.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest extends ShopTest {

    private LoginActivity typeAndSignIn(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameInput)).setText(username);
        ((EditText) login.findViewById(R.id.passwordInput)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    @Test
    public void signInReachesHomeWithTheAccountsFigures() throws Exception {
        LoginActivity login = typeAndSignIn("demo", "Demo@1234");
        // The answer arrives asynchronously and brings a dialog; pressing its negative button lets
        // the login screen finish.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(login.isFinishing());

        HomeActivity home = next(login);
        // Home's figures come from demo's seeded data: 3 orders split one each, a 150.00 balance
        // and 12.50 locked, and the profile initial D matches the username.
        waitFor(() -> text(home, R.id.balanceText).equals("$150.00"));
        assertEquals("3", text(home, R.id.totalOrdersText));
        assertEquals("1", text(home, R.id.successOrdersText));
        assertEquals("1", text(home, R.id.processOrdersText));
        assertEquals("1", text(home, R.id.failedOrdersText));
        assertEquals("$12.50", text(home, R.id.lockedAmountText));
        assertEquals("D", text(home, R.id.profileInitialText));
        StartApp.screenshot(home, "target/home.png");
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = typeAndSignIn("demo", "wrong");
        // The status text stays empty until the answer arrives, so the test waits for it;
        // afterwards no token is saved and the screen stays open.
        waitFor(() -> !text(login, R.id.statusText).isEmpty());
        assertEquals(login.getString(R.string.invalid_credentials), text(login, R.id.statusText));
        assertNull(Api.token(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        // An empty password is caught before any request, so the message is already set on return
        // and the loading overlay never shows.
        LoginActivity login = typeAndSignIn("demo", "");
        assertEquals(login.getString(R.string.enter_username_password), text(login, R.id.statusText));
        assertEquals(View.GONE, login.findViewById(R.id.loginLoadingOverlay).getVisibility());
    }

    @Test
    public void savedTokenSkipsLoginAndLogoutClearsIt() throws Exception {
        // signIn stores a token, so the login screen forwards at once to home.
        signIn("demo");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(login.isFinishing());
        HomeActivity home = next(login);

        // Logout clears the stored token and starts the login screen.
        home.findViewById(R.id.logoutButton).performClick();
        assertNull(Api.token(home));
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void sideMenuOpensAndAnItemStartsItsScreen() throws Exception {
        signIn("demo");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        View menu = home.findViewById(R.id.sideMenu);
        assertEquals(View.GONE, menu.getVisibility());
        // The menu starts hidden, opens on the menu button and closes again when an item is
        // chosen; Server Services passes server_type 1 and its section name.
        home.findViewById(R.id.menuButton).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        home.findViewById(R.id.menuServerServices).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(GroupsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("server_type", -1));
        assertEquals("Server Services", intent.getStringExtra("section_name"));
    }
}
