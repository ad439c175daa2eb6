/*
 * Robolectric tests for LoginActivity against the local backend. They cover logging in from the
 * drawer header and seeing that login in the drawer, registering an unknown email, a rejected
 * password, and the empty-field check. submit fills both fields and clicks the button. For a
 * non-empty submission this starts the request on a worker thread, which Host.await lets finish.
 */
package net.obsavo.cashback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.CircularProgressButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Waits for the backend before building the activity, so the click's request has a server to
     * reach.
     */
    private LoginActivity submit(Intent intent, String email, String pass) throws Exception {
        Host.waitForBackend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.pass)).setText(pass);
        // Returns right after the click. When both fields are filled the request is still running,
        // so callers wait with Host.await.
        login.findViewById(R.id.login_register).performClick();
        return login;
    }

    @Test
    public void logsInFromTheHeaderAndTheDrawerShowsTheUser() throws Exception {
        ActivityController<MainActivity> main = Host.start();
        NavigationView nav = (NavigationView) main.get().findViewById(R.id.nav_view);
        nav.getHeaderView(0).findViewById(R.id.sign_in_button).performClick();
        Intent intent = Host.lastStarted();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        LoginActivity login = submit(intent, "ivan@example.org", "ivan123");
        // Finishing happens only after the success state plus its delayed finish, so awaiting
        // isFinishing covers both.
        Host.await(login::isFinishing);
        assertEquals("17", Host.stored("id_user"));
        assertEquals("tok-ivan-5f2c", Host.stored("token"));
        assertEquals("ivan@example.org", Host.stored("email"));
        assertEquals("ivan123", Host.stored("pass"));

        // Pausing and resuming MainActivity is needed before the drawer's balance and ID reflect
        // the newly stored login.
        main.pause().resume();
        TextView name = (TextView) nav.getHeaderView(0).findViewById(R.id.name);
        Host.await(() -> nav.getMenu().findItem(R.id.nav_balance).getTitle().toString().equals("177.70 → Баланс"));
        assertEquals("Мой ID: 17", name.getText().toString());
    }

    @Test
    public void registersANewEmailWithTheReferrerAndPushToken() throws Exception {
        // Stores id_user 0 with an empty token and marks the tutorial as shown before registering.
        Host.login("0", "");
        // init is required before addProperty because MyStorage's preferences are unset until
        // then. The stored referrer is then sent with the form.
        MyStorage.init(org.robolectric.RuntimeEnvironment.getApplication());
        MyStorage.addProperty("referrer", "utm_source=friend");
        LoginActivity login = submit(new Intent(), "new.user@example.org", "pw");
        Host.await(login::isFinishing);
        // A newly registered email gets an id above 42.
        assertTrue(Integer.parseInt(Host.stored("id_user")) > 42);
        // 100 is the button's success progress.
        assertEquals(100, ((CircularProgressButton) login.findViewById(R.id.login_register)).getProgress());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndSavesNothing() throws Exception {
        LoginActivity login = submit(new Intent(), "ivan@example.org", "wrong");
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
        // -1 is the error progress. Nothing is stored and the screen stays open.
        assertEquals(-1, ((CircularProgressButton) login.findViewById(R.id.login_register)).getProgress());
        assertNull(Host.stored("id_user"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void anEmptyFieldIsCaughtBeforeAnyRequest() throws Exception {
        LoginActivity login = submit(new Intent(), "ivan@example.org", "");
        assertEquals("Введите email и пароль", ShadowToast.getTextOfLatestToast());
        // Progress 0 shows the button never started spinning, so no request thread was started and
        // no waiting is needed.
        assertEquals(0, ((CircularProgressButton) login.findViewById(R.id.login_register)).getProgress());
        assertNull(Host.stored("id_user"));
    }
}
