/*
 * Builds the app's one Retrofit service and holds the bearer token that goes on its requests. The
 * token lives in two places: a volatile field read by an OkHttp interceptor on every request, and
 * SharedPreferences for later launches. Callers copy a saved token into memory with setAuthToken.
 * init must run before get returns a service.
 */
package com.velnevan.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.velnevan.app.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the one ApiService of the app and keeps the bearer token, in memory for requests and in
 * SharedPreferences across restarts. The base URL is BuildConfig.CK_BASE_URL unless the system
 * property ck.base_url points it elsewhere.
 */
public final class ApiClient {

    private static final String PREFS_NAME = "velnevan_auth";
    private static final String KEY_TOKEN = "auth_token";

    /**
     * Stays null until init runs, so get called earlier returns null.
     */
    private static ApiService service;
    /**
     * Volatile because the interceptor reads it on OkHttp's threads while the UI thread sets it.
     */
    private static volatile String authToken;

    private ApiClient() {}

    public static void init(Context context) {
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Read once per request, so a new token applies to the next call without
                    // rebuilding the client.
                    String token = authToken;
                    // A null or empty token sends the request with no Authorization header.
                    if (token != null && !token.isEmpty()) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Callbacks touch views, so they run on the main thread.
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("ck.base_url", BuildConfig.CK_BASE_URL))
                .client(http)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static ApiService get() {
        return service;
    }

    /**
     * Changes only the in-memory token; nothing is persisted here.
     */
    public static void setAuthToken(String token) {
        authToken = token;
    }

    public static String getSavedToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    /**
     * Persists only, leaving the in-memory token as it was; apply writes in the background.
     */
    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /**
     * Clears both copies, so later requests go out without a header.
     */
    public static void clearSavedToken(Context context) {
        authToken = null;
        prefs(context).edit().remove(KEY_TOKEN).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context gives the same preferences file whichever context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
