/*
 * Sends one prebuilt request body through a Connection that supplies an HttpURLConnection for each
 * address index, retries timeouts, and passes the body and its Content-Hash digest to
 * Connection.Validate. Data produces that body: a raw string wins, otherwise a JSON object is
 * used, optionally merged over defaults shared by every Data. Sync and SyncWithoutValidation run
 * on the caller's thread and report any failure as null. Start runs the same SendRequest on a new
 * thread and reports through a Listener guarded by listenerLock. The address index and the
 * remaining retries are fields, so they carry over between sends.
 */
package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

@Keep
public class Request
{

    @Keep
    public static enum ECode {
        TIMEOUT(0),
        NO_INTERNET(1),
        CANNOT_CONNECT(2),
        UNRESOLVED_HOST(3),
        UNKNOWN(4),
        ;

        private final int value;

        ECode(int value){
            this.value = value;
        }

        public int asInt(){
            return value;
        }
    }

    @Keep
    public static class Data {

        /**
         * Null resets the defaults to an empty object; otherwise they become what Utils.JSONCopy
         * returns for data.
         */
        public static void ResetDefaultData(@Nullable JSONObject data) {
            if (null == data) {
                _defaultData = new JSONObject();
            } else {
                _defaultData = Utils.JSONCopy(data);
            }
        }

        public static void ApplyDefaultData(@NonNull JSONObject data) {
            // The new defaults affect Data built into a Request afterwards, not Requests already
            // constructed.
            _defaultData = Utils.JSONExtend(_defaultData, data, true);
        }

        @Keep
        public Data() {
        }

        @Keep
        public Data(@NonNull String rawData) {
            this.rawData = rawData;
        }

        @Keep
        public Data(@NonNull JSONObject data) {
            this.data = data;
        }

        @Keep
        public Data(@NonNull JSONObject data, boolean addDefaultData) {
            this.data = data;
            this.addDefaults = addDefaultData;
        }

        @Keep
        public void SetData(@Nullable JSONObject data) {
            if (null == data) {
                // Keeps data non-null, so Build's toString call cannot fail on it.
                data = new JSONObject();
            }
            this.data = data;
        }

        @Keep
        public void SetRawData(@Nullable String rawData) {
            // Null makes Build fall back to the JSON path.
            this.rawData = rawData;
        }

        @Keep
        public void SetAddDefaults(boolean addDefaults) {
            this.addDefaults = addDefaults;
        }

        @CheckResult
        @Keep
        @NonNull
        public String Build() {
            // Precedence is raw string, then JSON extended over the defaults, then JSON alone.
            // Example: new Data(obj) builds the defaults extended with obj because addDefaults
            // starts true, while new Data(obj, false) builds obj alone.
            if (null != rawData) {
                return rawData;
            } else if (true == addDefaults) {
                JSONObject copy = Utils.JSONExtend(_defaultData, data);
                return copy.toString();
            } else {
                return data.toString();
            }
        }



        @NonNull static JSONObject _defaultData = new JSONObject();

        private boolean         addDefaults = true;
        private @Nullable String rawData    = null;
        private @NonNull JSONObject data = new JSONObject();
    }



    /**
     * Every callback is a no-op by default. Start calls them on its worker thread while holding
     * listenerLock, and the default OnResponseReceived returns true, so validation runs; returning
     * false skips both validation callbacks.
     */
    @Keep
    public static class Listener {

        /**
         * Called when a response was received, but before any validation is being done.
         */
        public boolean OnResponseReceived(@NonNull Pair<String/*body*/, String/*digest*/> responseData) { return true; }



        /**
         * Called when a response has been received and validated.
         * @param body Body of the response
         */
        public void OnResponseValidated(@NonNull String body) {}



        /**
         * Called when a response has been received, but failed validation.
         */
        public void OnResponseValidationFailed(@NonNull Pair<String/*body*/, String/*digest*/> responseData) {}

        /**
         * Called when no response could be retrieved.
         */
        public void OnRequestFailed(@NonNull final Error error)
        {
        }

        public void OnRequestCanceled() {}



    }



    @Keep
    public Request(@NonNull Data data, @NonNull Connection asConnection) {
        this.asConnection = asConnection;
        // The body is built once here, so later changes to the Data or to the shared defaults
        // don't affect this request.
        requestString = data.Build();
    }



    @Keep
    public void SetListener(@Nullable Listener listener) {
        // Start's thread holds this lock while calling back, so replacing the listener waits for a
        // running callback to finish.
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }



    @Keep
    public void SetRetryCount(int retryCount) {
        // -1, the default, never decrements, so timeouts are retried without limit; 0 rethrows the
        // first timeout; 2 absorbs two timeouts and throws on the third. SendRequest consumes the
        // count, so set it before sending.
        this.retryCount = retryCount;
    }



    /**
     * Send request synchronously in current thread. Retries on timeout while <code>retryCount</code> allows,
     * falling back to the other available addresses.
     * Make sure <code>retryCount</code> is set before calling this method, as well as the request body.
     * @return String with body if validation was successful, null if response could not be returned or failed validation.
     */
    @CheckResult
    @Keep
    @Nullable
    public String Sync() {
        Pair<String, String> results = SyncWithoutValidation();
        if (null == results) {
            return null;
        }
        return asConnection.Validate(results);
    }



    /**
     * Send request synchronously in current thread. Retries on timeout while <code>retryCount</code> allows,
     * falling back to the other available addresses.
     * Make sure <code>retryCount</code> is set before calling this method, as well as the request body.
     * @return Pair with body and digest if succeeded, null if there was no response
     */
    @CheckResult
    @Keep
    @Nullable
    public Pair<String, String> SyncWithoutValidation() {
        Pair<String, String> results  =  null;
        try {
            results = SendRequest();
        } catch (IOException e) {
            // Timeouts, cancellation and running out of addresses all end here, so the caller
            // cannot tell them apart.
            return null;
        }
        return results;
    }



    @Keep
    public void Start() {
        // Each call creates a new thread and overwrites thread, so Cancel reaches only the most
        // recent one.
        thread = new Thread(new Runnable() {
            public void run() {
                Pair<String, String> results = null;
                try {
                    results = SendRequest();
                } catch (SocketTimeoutException ex) {
                    synchronized (listenerLock) {
                        if (null != listener) {
                            listener.OnRequestFailed(new Error("Couldn't get response", ex));
                        }
                        // Cleared after any failure so that no later callback reaches it; the
                        // success path keeps the listener.
                        listener = null;
                    }
                    return;
                } catch (InterruptedIOException ex) {
                    synchronized (listenerLock) {
                        if (null != listener) {
                            listener.OnRequestCanceled();
                        }
                        listener = null;
                    }
                    return;
                } catch (IOException ex) {
                    synchronized (listenerLock) {
                        if (null != listener) {
                            listener.OnRequestFailed(new Error("Couldn't get response", ex));
                        }
                        listener = null;
                    }
                    return;
                }

                synchronized (listenerLock) {
                    if (null != listener) {
                        boolean shouldContinue = listener.OnResponseReceived(results);

                        if (true == shouldContinue) {
                            final String body = asConnection.Validate(results);
                            if (null != body) {
                                listener.OnResponseValidated(body);
                            } else {
                                listener.OnResponseValidationFailed(results);
                            }
                        }
                    }
                }
            }
        });
        thread.start();
    }




    @Keep
    public void Cancel() {
        // Only Start sets thread, so Cancel has no effect on Sync sends.
        if( null == thread )return;
        // SendRequest checks the flag at the top of each loop pass and then throws
        // InterruptedIOException, which Start reports as OnRequestCanceled.
        thread.interrupt();
    }



    private @NonNull Pair<String, String> SendRequest() throws IOException {
        // Connection returns null once index runs past its last address; because index persists, a
        // repeated send starts where the previous one stopped.
        HttpURLConnection connection = asConnection.BuildUrlConnection(requestString, index);

        while (!Thread.interrupted()) {
            if (null == connection) {
                throw new IOException("No addresses provided");
            }

            // Reset on every pass, so only the attempt on the last address decides whether the
            // list restarts.
            boolean onTimeout = false;

            String digest = null;
            try {
                int responseCode =  connection.getResponseCode();
                // A 504 becomes a timeout, so it draws on retryCount like a socket timeout.
                if(responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
                    throw new SocketTimeoutException("504 Gateway timeout");
                }
                // getInputStream throws for status 400 and above, which the IOException catch
                // treats as a failed address.
                String body = Utils.InputStreamToString(connection.getInputStream());
                digest = connection.getHeaderField("Content-Hash");
                if (digest == null) {
                    digest = "";
                }
                return Pair.create(body, digest);
            } catch (SocketTimeoutException ex) {
                // Only timeouts consume retries; other I/O errors just move on to the next
                // address.
                if (0 == retryCount) {
                    // no retries left
                    throw ex;
                } else {
                    if (0 < retryCount) {
                        --retryCount;
                    }
                    onTimeout = true;
                }
            } catch (IOException ex) {
                // try the next address
            }

            index++;
            connection = asConnection.BuildUrlConnection(requestString, index);

            if (null != connection) {
                continue;
            }
            // Out of addresses: give up unless this attempt timed out,
            // in which case start over from the first address.
            if (false == onTimeout) {
                throw new IOException("No more addresses");
            } else {
                // Example with addresses A and B and retryCount 1: A fails with another I/O error,
                // B times out and leaves 0 retries, index 2 has no address, so the list restarts
                // at A, and a second timeout on A then rethrows.
                index = 0;
                connection = asConnection.BuildUrlConnection(requestString, index);
            }
        }
        // we have been interrupted.
        throw new InterruptedIOException("Canceled");
    }

    private @NonNull final Object          listenerLock = new Object();
    private           @Nullable Listener   listener     = null;
    private           @Nullable Thread     thread       = null;

    private @NonNull final Connection      asConnection;
    private @NonNull final String          requestString;

    private int                            index        = 0;
    private int                            retryCount   = -1;



}
