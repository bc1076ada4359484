/*
 * Shared helpers for the Robolectric tests in this package. start passes 0 as the port, and
 * callers always read the real port back with getPort when building the server URL. saveAccount
 * writes the URL and the account into the application's default shared preferences. signIn saves
 * the account, calls removeService, then getServiceAsync, and blocks until onServiceReady fires.
 * waitUntil is the single polling loop that all of these asynchronous steps rely on.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;
import standin.TrackingServer;

/**
 * Test helper: starts the tracking-server stand-in on 127.0.0.1 with stubs/data.json, saves an
 * account where the sign-in screen saves it, and waits on the main looper for network answers.
 */
final class StandIn {
    static final String MANAGER = "gestor@exemplo.com";
    static final String READER = "leitor@exemplo.com";

    private StandIn() {
    }

    static TrackingServer start() throws IOException {
        return new TrackingServer(Paths.get("stubs/data.json"), 0);
    }

    static void saveAccount(TrackingServer server, String email, String password) {
        PreferenceManager.getDefaultSharedPreferences((MainApplication) RuntimeEnvironment.getApplication()).edit()
                .putString(MainApplication.PREFERENCE_URL, "http://127.0.0.1:" + server.getPort())
                .putString(MainApplication.PREFERENCE_EMAIL, email)
                .putString(MainApplication.PREFERENCE_PASSWORD, password)
                .commit();
    }

    /** Signs in with the given account through MainApplication, as the sign-in screen does. */
    static void signIn(TrackingServer server, String email, String password) {
        saveAccount(server, email, password);
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        application.removeService();
        final boolean[] ready = {false};
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                ready[0] = true;
            }

            @Override
            public boolean onFailure() {
                // A failed sign-in never sets ready, so signIn then fails with the "timed out"
                // assertion after the ten seconds of waitUntil.
                return false;
            }
        });
        waitUntil(() -> ready[0]);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitUntil(BooleanSupplier condition) {
        // Each pass idles the main looper so posted network answers are delivered, then sleeps 10
        // ms to give background threads time. The final check after the loop lets a condition that
        // turned true right at the deadline still pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
