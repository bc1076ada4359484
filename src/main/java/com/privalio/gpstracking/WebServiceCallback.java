/*
 * Base class for the app's Retrofit callbacks: subclasses implement only onSuccess, and any
 * non-2xx status or transport failure becomes a long toast instead. MainApplication also uses
 * errorMessage to word a failed sign-in.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs onSuccess for a successful response. An error status or a failed call is shown to the user
 * instead, with the server's message where it gave one.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {
    /**
     * Used only to show the toasts; callers pass the application context when the screen may be
     * gone by then.
     */
    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            Toast.makeText(context, errorMessage(response), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text of an error response, or its status line when the text is empty.
     */
    static String errorMessage(Response<?> response) {
        try {
            // Called only for unsuccessful responses, whose error body Retrofit provides. Reading
            // it consumes it, so this works once per response. Example: a body "Access denied" is
            // returned as is, while an empty body falls back to a status line such as 404 Not
            // Found.
            String body = response.errorBody().string();
            if (!body.isEmpty()) {
                return body;
            }
        } catch (IOException e) {
            // The status line below tells enough.
        }
        // The reason phrase can be empty, for instance over HTTP/2, which leaves only the code.
        return response.code() + " " + response.message();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Covers outcomes with no usable HTTP answer, such as an unreachable host or a successful
        // body that fails to parse.
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
