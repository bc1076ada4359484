/*
 * Owns the one signed-in connection to the tracking server that all screens share. getServiceAsync
 * either answers at once from the cached client, Retrofit and WebService, or queues the callback.
 * The first queued callback starts initService, which builds a new cookie-keeping client and posts
 * api/session. On success the cache is filled and every queued callback gets the service. On any
 * failure every queued callback gets onFailure and the queue is emptied, so the next request signs
 * in anew. The cache and the queue are guarded by this object's lock.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.Model.User;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Holds the connection to the tracking server. The first getServiceAsync call signs in with the
 * server address, email and password saved by the sign-in screen; every caller then gets the same
 * client, Retrofit and WebService, whose callbacks run on the main thread.
 */
public class MainApplication extends Application {

    /**
     * Keys of the default shared preferences that MainActivity writes and initService reads.
     */
    public static final String PREFERENCE_URL = "url";
    public static final String PREFERENCE_EMAIL = "email";
    public static final String PREFERENCE_PASSWORD = "password";

    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /**
         * Called when signing in fails. Returns true when the callback told the user itself.
         */
        boolean onFailure();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Callers waiting for the sign-in in flight. It is non-empty from the start of a sign-in until
     * its outcome is delivered, which is how getServiceAsync knows whether to start one.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();
    private SharedPreferences preferences;
    private OkHttpClient client;
    private Retrofit retrofit;
    private WebService service;
    /**
     * Set from the session answer on success and cleared by removeService, so getCurrentUser
     * returns null before a sign-in and after a reset.
     */
    private User user;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    public User getCurrentUser() {
        return user;
    }

    /**
     * Forgets the signed-in service, so that the next getServiceAsync signs in with the saved
     * settings again.
     */
    public synchronized void removeService() {
        service = null;
        user = null;
    }

    public synchronized void getServiceAsync(GetServiceCallback callback) {
        // A ready service is handed over synchronously, on the caller's thread, before this method
        // returns. Otherwise the outcome always arrives later, on the main thread.
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        // Only the first waiter starts a sign-in; later callers join it. Example: two screens
        // calling while a sign-in runs add two entries here, and a single api/session request
        // answers both.
        if (callbacks.size() == 1) {
            initService();
        }
    }

    private void initService() {
        String url = preferences.getString(PREFERENCE_URL, "");
        // Retrofit resolves WebService's relative paths against the base URL and requires it to
        // end in a slash. With the slash added, an address that ends in a path segment keeps that
        // segment, and api/session is appended after it rather than replacing it.
        if (!url.endsWith("/")) {
            url += "/";
        }
        // A new cookie store per sign-in keeps the session cookie set by api/session and sends it
        // with every later request of this client. An earlier session's cookies are not carried
        // over.
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        final OkHttpClient newClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager)).build();
        // The model classes declare only some of the fields the server sends, so unknown JSON
        // properties are skipped instead of failing the parse.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        final Retrofit newRetrofit;
        try {
            // callbackExecutor(handler::post) makes Retrofit deliver every response and failure of
            // this service on the main thread, where callbacks touch views and show toasts.
            newRetrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(newClient)
                    .addConverterFactory(JacksonConverterFactory.create(mapper))
                    .callbackExecutor(handler::post)
                    .build();
        } catch (IllegalArgumentException e) {
            // Retrofit rejects a base URL it cannot parse, such as one without an http or https
            // scheme. The failure is posted rather than handled here so that, like network
            // outcomes, it reaches callers on the main thread after getServiceAsync has returned.
            final String message = e.getMessage();
            handler.post(() -> handleFailure(message));
            return;
        }
        final WebService newService = newRetrofit.create(WebService.class);
        newService.addSession(preferences.getString(PREFERENCE_EMAIL, ""), preferences.getString(PREFERENCE_PASSWORD, ""))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (response.isSuccessful()) {
                            List<GetServiceCallback> ready;
                            // The cache is filled and the waiters taken under one lock. A racing
                            // getServiceAsync therefore either sees the service or is in the
                            // snapshot, never neither.
                            synchronized (MainApplication.this) {
                                client = newClient;
                                retrofit = newRetrofit;
                                service = newService;
                                user = response.body();
                                ready = new ArrayList<>(callbacks);
                                callbacks.clear();
                            }
                            // Callbacks run outside the lock and over a copy. A callback that
                            // calls getServiceAsync again is served at once from the new cache
                            // without altering the list being walked.
                            for (GetServiceCallback callback : ready) {
                                callback.onServiceReady(newClient, newRetrofit, newService);
                            }
                        } else {
                            // An error status, such as for wrong credentials, reaches the waiters
                            // with the server's text or the status line.
                            handleFailure(WebServiceCallback.errorMessage(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        handleFailure(t.getMessage());
                    }
                });
    }

    private void handleFailure(String message) {
        List<GetServiceCallback> failed;
        synchronized (this) {
            // Taking and clearing the waiters together lets the next getServiceAsync start a fresh
            // sign-in.
            failed = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        boolean handled = false;
        // Every waiter is told, even after one reports that it handled the failure; the toast
        // appears only if none did.
        for (GetServiceCallback callback : failed) {
            if (callback.onFailure()) {
                handled = true;
            }
        }
        if (!handled) {
            Toast.makeText(this, getString(R.string.sign_in_failed) + ": " + message, Toast.LENGTH_LONG).show();
        }
    }
}
