package com.velnevan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velnevan.app.api.ApiClient;
import com.velnevan.app.coinbase.CoinbaseManager;
import com.velnevan.app.sudo.SudoCardManager;
import com.velnevan.app.sudo.SudoVirtualCardClient;
import com.velnevan.app.sudo.WalletManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.Stubs;

/**
 * Runs each test against fresh stand-ins from stubs/ and a fresh app: the singletons that hold
 * the previous test's preferences are dropped, as a new process would have them.
 */
public abstract class AppTestSupport {

    protected static final String EMAIL = "ava@velnevan.test";
    protected static final String PASSWORD = "Passw0rd!";

    protected Stubs stubs;

    @Before
    public void startStubs() throws Exception {
        stubs = new Stubs(0, 0, 0);
        for (Class<?> c : new Class<?>[]{SudoCardManager.class, WalletManager.class, CoinbaseManager.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(SudoVirtualCardClient.class, "simulator", null);
        setStatic(SudoVirtualCardClient.class, "production", null);
        ApiClient.setAuthToken(null);
        // The application was created before the stand-ins got their ports.
        ApiClient.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStubs() {
        stubs.stop();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Starts the launcher activity, as the home screen does. */
    protected static Activity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the activity that the given one started last. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("Expected " + type.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
