/*
 * Drives the start and login flow: MainActivity without a saved token hands over to LoginActivity,
 * which signs in, registers, verifies an OTP and saves the session token. The helpers type into
 * and tap views of the login screen, and waitForError waits until an error is showing and loading
 * has stopped before the message is read. Most tests talk to the backend stub;
 * rotationWhileRegisteringKeepsTheOtpStep rebuilds the activity mid-request, and loginAnswerShapes
 * points ApiClient at a MockWebServer to feed error bodies and token layouts in turn.
 */
package com.velnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.ui.savings.SavingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Jobs 1 to 5: start, sign in, register, verify OTP and the saved session. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    /**
     * With no saved token the launched MainActivity finishes and starts LoginActivity, which
     * follow returns.
     */
    private static LoginActivity loginScreen() {
        return follow(launch(), LoginActivity.class);
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Both conditions are needed: the error view may still show a message from a previous step
     * while a new request is loading.
     */
    private static void waitForError(LoginActivity login) {
        waitUntil("an error", () -> visible(login.getWindow().getDecorView(), R.id.login_error)
                && login.findViewById(R.id.login_loading).getVisibility() != View.VISIBLE);
    }

    private static String error(Activity a) {
        return text(a.getWindow().getDecorView(), R.id.login_error);
    }

    @Test
    public void startWithoutTokenShowsLogin() {
        Activity main = launch();
        // MainActivity finishes itself at once when there is no token.
        assertTrue(main.isFinishing());
        LoginActivity login = follow(main, LoginActivity.class);
        assertEquals("Sign in to your account", text(login.getWindow().getDecorView(), R.id.txt_subtitle));
    }

    @Test
    public void signInSavesTokenAndOpensMain() {
        LoginActivity login = loginScreen();
        type(login, R.id.input_email, EMAIL);
        type(login, R.id.input_password, PASSWORD);
        tap(login, R.id.btn_login);
        waitUntil("main screen", login::isFinishing);
        // Success saves a token and finishes the login screen in favour of MainActivity.
        assertNotNull(ApiClient.getSavedToken(login));
        follow(login, MainActivity.class);
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = loginScreen();
        // Empty fields are refused locally, so the message appears without waiting.
        tap(login, R.id.btn_login);
        assertEquals("Please enter email and password", error(login));

        type(login, R.id.input_email, EMAIL);
        type(login, R.id.input_password, "wrong-password");
        tap(login, R.id.btn_login);
        waitForError(login);
        // The server's message is shown after its HTTP status, and the screen stays open.
        assertEquals("HTTP 401: Invalid email or password", error(login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerThenVerifyOtp() {
        LoginActivity login = loginScreen();
        View root = login.getWindow().getDecorView();
        // The first tap only reveals the registration fields and relabels the button; later taps
        // submit.
        tap(login, R.id.btn_register);
        assertTrue(visible(root, R.id.register_fields));
        assertEquals("Create Account", text(root, R.id.btn_register));

        type(login, R.id.input_first_name, "Mia");
        tap(login, R.id.btn_register);
        // Validation checks every field is filled before the password length; "short" has 5
        // characters, below the minimum of 8.
        assertEquals("Please fill in all fields", error(login));
        type(login, R.id.input_last_name, "Chen");
        type(login, R.id.input_country_code, "+61");
        type(login, R.id.input_phone, "400999888");
        type(login, R.id.input_email, "mia@velnevan.test");
        type(login, R.id.input_password, "short");
        tap(login, R.id.btn_register);
        assertEquals("Password must be at least 8 characters", error(login));

        type(login, R.id.input_password, "LongEnough1");
        tap(login, R.id.btn_register);
        waitUntil("the OTP step", () -> visible(root, R.id.otp_section));
        assertEquals("Verify your phone", text(root, R.id.txt_subtitle));

        tap(login, R.id.btn_verify);
        assertEquals("Please enter the OTP code", error(login));
        // The real code is read from the backend stub, and a different six-digit code is chosen so
        // the first attempt is sure to fail.
        String code = stubs.backend.otpFor("mia@velnevan.test");
        type(login, R.id.input_otp, code.equals("000000") ? "111111" : "000000");
        tap(login, R.id.btn_verify);
        waitForError(login);
        // The server's message is wrapped after "Invalid OTP: ".
        assertEquals("Invalid OTP: HTTP 400: Invalid OTP code", error(login));

        type(login, R.id.input_otp, code);
        tap(login, R.id.btn_verify);
        waitUntil("main screen", login::isFinishing);
        // The newly registered account opens with default round-up settings: multiplier 1.0x and
        // $0.00 saved.
        View savings = showInOverlay(follow(login, MainActivity.class), new SavingsFragment());
        waitUntil("round-up settings", () -> text(savings, R.id.tv_multiplier).equals("1.0x"));
        assertEquals("$0.00", text(savings, R.id.tv_total_saved));
    }

    @Test
    public void backButtonsLeaveTheOtpStep() {
        LoginActivity login = loginScreen();
        View root = login.getWindow().getDecorView();
        // As in registerThenVerifyOtp, this first tap only opens the registration fields.
        tap(login, R.id.btn_register);
        for (int field : new int[]{R.id.input_first_name, R.id.input_last_name, R.id.input_country_code, R.id.input_phone}) {
            type(login, field, "x");
        }
        type(login, R.id.input_email, "noah@velnevan.test");
        type(login, R.id.input_password, "LongEnough1");
        tap(login, R.id.btn_register);
        waitUntil("the OTP step", () -> visible(root, R.id.otp_section));

        // Back from the OTP step returns to the filled registration fields; back to login then
        // hides them and restores the sign-in subtitle.
        tap(login, R.id.btn_back_to_register);
        assertTrue(visible(root, R.id.register_fields));
        assertFalse(visible(root, R.id.otp_section));
        tap(login, R.id.btn_back_to_login);
        assertFalse(visible(root, R.id.register_fields));
        assertTrue(visible(root, R.id.btn_login));
        assertEquals("Sign in to your account", text(root, R.id.txt_subtitle));

        // A second registration of the pending email is answered 429: the OTP step comes back.
        tap(login, R.id.btn_register);
        // The first tap above reopens the registration fields and this one submits; since the
        // answer is the OTP message, the field values were still there. The OTP section is shown
        // again.
        tap(login, R.id.btn_register);
        waitForError(login);
        assertEquals("OTP already sent. Check your phone.", error(login));
        assertTrue(visible(root, R.id.otp_section));
    }

    @Test
    public void rotationWhileRegisteringKeepsTheOtpStep() {
        // An ActivityController is built from the intent MainActivity started, so
        // configurationChange can recreate the login screen.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launch()).getNextStartedActivity()).setup();
        LoginActivity login = screen.get();
        tap(login, R.id.btn_register);
        for (int field : new int[]{R.id.input_first_name, R.id.input_last_name, R.id.input_country_code, R.id.input_phone}) {
            type(login, field, "x");
        }
        type(login, R.id.input_email, "ella@velnevan.test");
        type(login, R.id.input_password, "LongEnough1");
        Configuration landscape = new Configuration(login.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Register is tapped and the screen rotated while this thread holds the backend stub's
        // monitor; afterwards the recreated activity, fetched again through screen.get(), must
        // reach the OTP step.
        synchronized (stubs.backend) {
            tap(login, R.id.btn_register);
            screen.configurationChange(landscape);
        }
        View root = screen.get().getWindow().getDecorView();
        waitUntil("the OTP step", () -> visible(root, R.id.otp_section));
    }

    @Test
    public void savedTokenSkipsLogin() throws Exception {
        // With a saved session MainActivity stays open and builds its pager.
        savedSession(EMAIL);
        Activity main = launch();
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.view_pager));
        // LoginActivity reached with a saved token goes straight on as well.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
    }

    /** extractErrorMessage and the token lookup of handleAuthResponse, on answers the stand-in never gives. */
    @Test
    public void loginAnswerShapes() throws Exception {
        // Each row is a status code, a body and the expected start of the error: a JSON message
        // follows the status, other JSON is quoted raw after a dash, a non-JSON body yields a
        // parse error, and a 200 without a token reports that no token was received.
        String[][] cases = {
                {"500", "{\"message\":\"Maintenance\"}", "HTTP 500: Maintenance"},
                {"502", "{\"code\":7}", "HTTP 502 \u2014 {\"code\":7}"},
                {"503", "down", "HTTP 503 (parse error: "},
                {"200", "{\"data\":{\"user\":1}}", "Login succeeded but no token received."},
        };
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // The base URL property is set before ApiClient.init, and the taps that follow are
            // answered by the responses queued on this server.
            System.setProperty("ck.base_url", server.url("/").toString());
            ApiClient.init(RuntimeEnvironment.getApplication());
            LoginActivity login = loginScreen();
            type(login, R.id.input_email, EMAIL);
            type(login, R.id.input_password, PASSWORD);
            // One response is queued per tap; the same screen is reused because each failure
            // leaves it open.
            for (String[] c : cases) {
                server.enqueue(new MockResponse().setResponseCode(Integer.parseInt(c[0])).setBody(c[1]));
                tap(login, R.id.btn_login);
                waitForError(login);
                assertTrue(error(login), error(login).startsWith(c[2]));
            }
            // The token is looked up at the top, then under data as token or access_token, then
            // as a top-level access_token; the first found is the one saved.
            String[] found = {
                    "{\"token\":\"t1\",\"data\":{\"token\":\"t2\"}}", "t1",
                    "{\"data\":{\"token\":\"t2\",\"access_token\":\"t3\"},\"access_token\":\"t4\"}", "t2",
                    "{\"data\":{\"access_token\":\"t3\"},\"access_token\":\"t4\"}", "t3",
                    "{\"access_token\":\"t4\"}", "t4",
            };
            // Each case needs a fresh login screen because success finishes it, and the token is
            // cleared afterwards so the next launch shows login again.
            for (int i = 0; i < found.length; i += 2) {
                LoginActivity fresh = loginScreen();
                type(fresh, R.id.input_email, EMAIL);
                type(fresh, R.id.input_password, PASSWORD);
                server.enqueue(new MockResponse().setBody(found[i]));
                tap(fresh, R.id.btn_login);
                waitUntil("login", fresh::isFinishing);
                assertEquals(found[i + 1], ApiClient.getSavedToken(fresh));
                ApiClient.clearSavedToken(fresh);
            }
        }
    }
}
