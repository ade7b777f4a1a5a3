package com.velnevan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import java.util.HashMap;
import java.util.Map;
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
        newProcess();
        ApiClient.setAuthToken(null);
        // The application was created before the stand-ins got their ports.
        ApiClient.init(RuntimeEnvironment.getApplication());
    }

    /** Drops the singletons, as a restart of the app would; stored preferences stay. */
    protected static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{SudoCardManager.class, WalletManager.class, CoinbaseManager.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(SudoVirtualCardClient.class, "simulator", null);
        setStatic(SudoVirtualCardClient.class, "production", null);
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

    /** Signs in as the user through the backend and saves the token, as a past login did. */
    protected static void savedSession(String email) throws Exception {
        Map<String, String> creds = new HashMap<>();
        creds.put("email", email);
        creds.put("password", PASSWORD);
        Object token = ((Map<?, ?>) ApiClient.get().login(creds).execute().body()).get("token");
        ApiClient.saveToken(RuntimeEnvironment.getApplication(), (String) token);
    }

    /** Starts the app with a saved session and waits until the first tab is shown. */
    protected static MainActivity launchSignedIn(String email) throws Exception {
        savedSession(email);
        MainActivity main = (MainActivity) launch();
        waitUntil("the Cards tab", () -> main.getSupportFragmentManager().findFragmentByTag("f0") != null);
        return main;
    }

    /** Shows a screen in the overlay above the pager, as MoreFragment does. */
    protected static View showInOverlay(MainActivity main, Fragment fragment) {
        main.findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.requireView();
    }

    /** Switches to a tab through the bottom navigation and returns the tab's view. */
    protected static View tab(MainActivity main, int navId, int position) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_nav)).setSelectedItemId(navId);
        waitUntil("tab " + position, () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("f" + position);
            return f != null && f.isResumed();
        });
        return main.getSupportFragmentManager().findFragmentByTag("f" + position).requireView();
    }

    /** The view of one row of a list, scrolled into place. */
    protected static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static int rows(View root, int listId) {
        return ((RecyclerView) root.findViewById(listId)).getAdapter().getItemCount();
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
