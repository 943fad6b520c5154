/*
 * Runs LoginActivity under Robolectric against a LoginServer started once for the whole class on
 * the port of the "backend" property, with two accounts and a limit of one device each. Each test
 * launches the activity from the package's launch intent, fills the email and password fields,
 * clicks, and then checks toasts, dialogs, the progress view, the saved preferences and the next
 * started activity. signIn polls because the reply comes back over real HTTP, and the form only
 * reacts once the paused main looper is idled.
 */
package hev.sockstun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Static, so each account's set of used devices lasts across all tests: an account may be
     * signed in from a new device by only one test, or the limit of 1 refuses it.
     */
    private static LoginServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The build points LoginActivity at this machine through the "backend" property.
        int port = URI.create(System.getProperty("backend")).getPort();
        // With a limit of 1, each account accepts only the first device_id it signs in with.
        server = new LoginServer(port, 1, "ana@mail.com:secreto", "luis@mail.com:clave");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // Starts the app's launcher activity the way Android does.
    private static LoginActivity launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("hev.sockstun");
        // Fails if the manifest's launcher is not LoginActivity.
        assertEquals(LoginActivity.class.getName(), start.getComponent().getClassName());
        // setup() drives the activity through its start-up lifecycle, so any redirect made on
        // start is already recorded when launch returns.
        return Robolectric.buildActivity(LoginActivity.class, start).setup().get();
    }

    /**
     * Returns the login button without clicking it, so callers choose when to send.
     */
    private static Button fill(LoginActivity a, String email, String pass) {
        ((EditText) a.findViewById(R.id.etUser)).setText(email);
        ((EditText) a.findViewById(R.id.etPass)).setText(pass);
        return a.findViewById(R.id.btnLogin);
    }

    // Clicks "login" and idles the main looper until the reply has unlocked the form.
    private static void signIn(LoginActivity a, String email, String pass) throws Exception {
        Button login = fill(a, email, pass);
        login.performClick();
        // Caps the wait at 15 seconds, so a reply that never comes ends the loop and fails the
        // check below instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        // A disabled button marks a request in flight.
        while (!login.isEnabled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(login.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
    }

    /**
     * goodCredentialsStoreTokenAndOpenMain expects this value to be saved as device_id, and the
     * server counts devices by it.
     */
    private static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, id);
    }

    private static String stored(String key) {
        // Reads the same package-named private file that Preferences writes. Missing keys give "",
        // so an unset token compares equal to "".
        return RuntimeEnvironment.getApplication().getSharedPreferences("hev.sockstun", 0).getString(key, "");
    }

    private static void assertOpened(LoginActivity a, String action, String target) {
        // Removes and returns the oldest recorded launch, so two calls check two launches in
        // order. It gives null when nothing was started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(action, next.getAction());
        // Explicit intents have no action and are matched by class name. View intents are matched
        // by their data URI.
        assertEquals(target, action == null ? next.getComponent().getClassName() : next.getDataString());
    }

    @Test
    public void opensWithFormAndProgressHidden() {
        LoginActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.etUser).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.etPass).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void emptyOrBlankFieldsSendNothing() {
        LoginActivity a = launch();
        // Covers an empty email and a whitespace-only password. Both must show the toast and send
        // nothing, so the button stays enabled and the progress view stays hidden.
        for (String[] input : new String[][] {{"", "secreto"}, {"ana@mail.com", "   "}}) {
            Button login = fill(a, input[0], input[1]);
            login.performClick();
            assertEquals("Completa email y password", ShadowToast.getTextOfLatestToast());
            assertTrue(login.isEnabled());
            assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
        }
    }

    @Test
    public void linksOpenPanelPages() {
        LoginActivity a = launch();
        a.findViewById(R.id.forgot).performClick();
        assertOpened(a, Intent.ACTION_VIEW, "https://panel.example/pages/login.php");
        a.findViewById(R.id.btnCreate).performClick();
        assertOpened(a, Intent.ACTION_VIEW, "https://panel.example/pages/register.php");
    }

    @Test
    public void savedTokenOpensMainAtOnce() {
        // Saved before launch so the activity finds it at start-up.
        new Preferences(RuntimeEnvironment.getApplication()).setAuthToken("t0k3n");
        LoginActivity a = launch();
        assertOpened(a, null, MainActivity.class.getName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void goodCredentialsStoreTokenAndOpenMain() throws Exception {
        setAndroidId("phone-ana");
        LoginActivity a = launch();
        signIn(a, "ana@mail.com", "secreto");
        // The token is random, so only its presence is checked.
        assertTrue(stored("auth_token").length() > 0);
        assertEquals("ana@mail.com", stored("auth_email"));
        assertEquals("phone-ana", stored("device_id"));
        assertOpened(a, null, MainActivity.class.getName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        LoginActivity a = launch();
        signIn(a, "ana@mail.com", "otra");
        assertEquals("Email o contraseña incorrectos.", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored("auth_token"));
        // A failed sign-in opens nothing.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void deviceLimitShowsDialogThatOpensPanel() throws Exception {
        setAndroidId("phone-1");
        // Uses luis's single device slot for phone-1.
        signIn(launch(), "luis@mail.com", "clave");
        // Clears the token so the next launch shows the form instead of jumping to MainActivity.
        new Preferences(RuntimeEnvironment.getApplication()).setAuthToken("");

        setAndroidId("phone-2");
        LoginActivity a = launch();
        // The server holds {phone-1} for luis. phone-2 is not in it and the set's size is 1, which
        // reaches the limit of 1, so it answers 429 with "Esta cuenta ya está activa en 1
        // dispositivo(s)."
        signIn(a, "luis@mail.com", "clave");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Límite de dispositivos", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Esta cuenta ya está activa en 1 dispositivo(s)."));
        assertEquals("", stored("auth_token"));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dialog button clicks are delivered through a handler message, so the looper must run
        // before the launch is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertOpened(a, Intent.ACTION_VIEW, "https://panel.example/dashboard");
    }
}
