/*
 * Wraps each request in an adapter that removes it from the running list and then forwards the
 * outcome, with its param, to whichever Listener is set at that moment. The running list is
 * guarded by its own lock, so adding, removing and Cancel don't interleave, and it lets Cancel
 * reach every unfinished request.
 */
package com.obvovel.adsystem;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends requests over one Connection and reports each answer to one listener, together with the
 * param the request was made with. Cancel stops every request still running.
 */
@Keep
public class Session {

    /**
     * Every callback is a no-op by default, so a subclass overrides only the outcomes it needs.
     */
    @Keep
    public static class Listener {
        public void OnSessionUpdated(@NonNull String data, @Nullable Object param) {}

        public void OnSessionFailed(@NonNull Error error, @Nullable Object param) {}

        public void OnSessionCanceled(@Nullable Object param) {}
    }

    @NonNull
    private final Connection connection;
    @NonNull
    private final List<Request> running = new ArrayList<>();
    /**
     * Read only when a request finishes, so a listener set later also gets outcomes of requests
     * already running.
     */
    @Nullable
    private volatile Listener listener = null;
    /**
     * Copied into each request when it is made; changing it later leaves running requests as they
     * were.
     */
    private volatile int retryCount = -1;

    Session(@NonNull Connection connection) {
        this.connection = connection;
    }

    @Keep
    public void SetListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    @Keep
    public void SetRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Keep
    public void Request(@NonNull Request.Data data, @Nullable final Object param) {
        final Request request = connection.Request(data);
        request.SetRetryCount(retryCount);
        request.SetListener(new Request.Listener() {
            @Override
            public void OnResponseValidated(@NonNull String body) {
                Listener listener = Finished(request);
                if (listener != null) listener.OnSessionUpdated(body, param);
            }

            @Override
            public void OnResponseValidationFailed(@NonNull Pair<String, String> responseData) {
                Listener listener = Finished(request);
                // Reported as an ordinary failure, without the body and hash pair.
                if (listener != null) listener.OnSessionFailed(new Error("Response failed validation"), param);
            }

            @Override
            public void OnRequestFailed(@NonNull Error error) {
                Listener listener = Finished(request);
                if (listener != null) listener.OnSessionFailed(error, param);
            }

            @Override
            public void OnRequestCanceled() {
                Listener listener = Finished(request);
                if (listener != null) listener.OnSessionCanceled(param);
            }
        });
        // Added before Start so an outcome arriving at once still finds the request to remove
        // instead of leaving it listed.
        synchronized (running) {
            running.add(request);
        }
        request.Start();
    }

    @Keep
    public void Cancel() {
        synchronized (running) {
            for (Request request : running) {
                request.Cancel();
            }
        }
    }

    @Nullable
    private Listener Finished(@NonNull Request request) {
        synchronized (running) {
            running.remove(request);
        }
        // With no listener set, the outcome is dropped.
        return listener;
    }
}
