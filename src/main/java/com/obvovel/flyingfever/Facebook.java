/*
 * Wraps the Facebook SDK for an Activity-hosted game, and passes login, invite, share,
 * profile-picture and user-data results to a Listener and to native methods. The host must call
 * onCreate before LogIn, Invite or ShareImage, because those register callbacks on the
 * CallbackManager created there. It must also forward onActivityResult, or the SDK dialogs never
 * deliver results. A successful login stores the token in MainActivity's cache under "FB_TOKEN",
 * and IsConnected accepts the SDK token only while it equals that cached copy. RequestMe then
 * records the user id, starts the user-info request that feeds nativeUpdateUserInfo, and reports
 * the pending login handle once.
 */
package com.obvovel.flyingfever;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook
{

    /**
     * Callbacks to the game; each long argument is an opaque handle taken from LogIn or FetchData
     * and returned unchanged.
     */
    public interface Listener {
        void onLogIn(long listener);
        void onLoginError(long listener);
        void onLogOut();
        void onRequestSent(List<String> recipients);
        void onRequestDialogClosed();
        void onRequestDialogError(int errorCode);
        void onDownloadFinished(LoadImage image);
        void onFetchDataFinished(long listener, boolean success, String userId, String userName);
    }

    private static final String LOG_TAG = "Facebook";

    private final Activity activity;
    private final Listener listener;

    private CallbackManager callbackManager = null;

    private AppEventsLogger  eventsLogger;

    /**
     * Handle of the login started by LogIn. Zero means none is pending, so the login callbacks
     * report nothing. RequestMe resets it to 0 after reporting, so each LogIn yields at most one
     * onLogIn.
     */
    private long cListener = 0;

    /**
     * Change callback is empty; tracking starts in onCreate and stops in onDestroy.
     */
    private AccessTokenTracker fbTracker = new AccessTokenTracker()
    {
        @Override
        protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
        {
        }
    };

    private String userId = "";

    /**
     * Flat list that alternates key and value from the last successful user-info response, e.g.
     * ["id","123","name","Ann"]; GetUserName reads the value that follows "name".
     */
    ArrayList<String> m_UserInfo = new ArrayList<String>();

    private FacebookCallback<LoginResult> fbLoginCallback = new FacebookCallback<LoginResult>()
    {
        @Override
        public void onSuccess(LoginResult loginResult)
        {
            // Caching the new token is what lets IsConnected accept it; RequestMe then loads user
            // info and reports onLogIn for the pending handle.
            String userId = loginResult.getAccessToken().getUserId();
            AccessToken accessToken = loginResult.getAccessToken();
            MainActivity.getInstance().setToCache("FB_TOKEN", accessToken.getToken(), false);
            Log.d(LOG_TAG, "Token:: " + accessToken);
            Log.d(LOG_TAG, "Login successful. User id: " + userId);
            RequestMe();
        }

        @Override
        public void onCancel()
        {
            // Reports only when a LogIn call left a nonzero handle; the handle stays set, so a
            // later success still reports onLogIn for it.
            if (listener != null && cListener != 0) {
                listener.onLoginError(cListener);
            }
        }

        @Override
        public void onError(FacebookException exception)
        {
            Log.d(LOG_TAG, "Error while connecting to facebook.. " + exception.getMessage());
            if (listener != null && cListener != 0) {
                listener.onLoginError(cListener);
            }
        }
    };

    private FacebookCallback<Sharer.Result> fbShareCallback = new FacebookCallback<Sharer.Result>()
    {
        @Override
        public void onSuccess(Sharer.Result result)
        {

        }

        @Override
        public void onCancel()
        {

        }

        @Override
        public void onError(FacebookException error)
        {
            Log.d(LOG_TAG, "ShareImage image failed " + error.getMessage());
        }
    };

    /**
     * Results of the game-request dialog opened by Invite; each outcome calls exactly one listener
     * method.
     */
    private FacebookCallback<GameRequestDialog.Result> inviteCallback = new FacebookCallback<GameRequestDialog.Result>()
    {
        @Override
        public void onSuccess(GameRequestDialog.Result result)
        {
            listener.onRequestSent(result.getRequestRecipients());
        }

        @Override
        public void onCancel()
        {
            listener.onRequestDialogClosed();
        }

        @Override
        public void onError(FacebookException error)
        {
            // The message is split on commas, and the first segment of the form key:value whose
            // key contains this text supplies the code; e.g. "..., facebookErrorCode: 190, ..."
            // yields 190. If no segment matches, or the matching value is not a number, -1 is
            // reported.
            final String errorCodeKey = "facebookErrorCode";

            // We want to dig deep into the error message to find the access token error.
            int errorCode = -1;
            String errorMessage = error.getMessage();
            String[] commaParts = errorMessage.split(",");
            for (String part : commaParts)
            {
                String[] colonParts = part.split(":");
                if (colonParts.length == 2 && colonParts[0].contains(errorCodeKey)) {
                    try {
                        errorCode = Integer.parseInt(colonParts[1].trim());
                    }
                    catch (Exception ignore) {

                    }
                    break;
                }
            }

            // See if we were supposedly logged in but need to reconnect. Then tell the FB SDK
            // to forget about the access token.
            if (errorCode == 190)
            {
                // Clearing the current token makes IsConnected false, so the next LogIn shows the
                // login dialog again.
                AccessToken.setCurrentAccessToken(null);
            }

            Log.d(LOG_TAG, "Request received error.." + error.getMessage());
            listener.onRequestDialogError(errorCode);

        }
    };

    //---------------------------------------------------------------------------------------------

    private void RequestMe()
     {
         // Without a current token nothing happens and cListener stays pending. Otherwise onLogIn
         // is sent right after the asynchronous user-info request starts, so user info may not
         // have arrived yet when the game hears of the login.
         AccessToken accessToken = getAccessToken();
         if (accessToken != null) {
             userId = accessToken.getUserId();
             updateUserInfo();
             if (cListener != 0) {
                 listener.onLogIn(cListener);
             }
             cListener = 0;
         }
     }

     //---------------------------------------------------------------------------------------------

    private static boolean isInitialized = false;
    private static Context context;

    /**
     * Activates app-event logging once per process; the static flag makes later calls no-ops.
     */
    public static void initialize(Application application)
    {
        if (!isInitialized)
        {
            AppEventsLogger.activateApp(application);
            isInitialized = true;
        }
    }

    public Facebook(Activity activity, Listener listener)
    {
        Assert.assertNotNull("No listener supplied to Facebook", listener);
        this.activity = activity;
        this.listener = listener;
    }

    public void onCreate()
    {
        // Falls back to initializing here when the Application did not do it first.
        if (!isInitialized) {
            Log.w(LOG_TAG, "FBSDK was not initialized in Application.onCreate");
            Application application = MainActivity.getInstance().getApplication();
            initialize(application);
        }
        callbackManager = CallbackManager.Factory.create();
        eventsLogger = AppEventsLogger.newLogger(activity);
        fbTracker.startTracking();

        AccessToken accessToken = getAccessToken();
        if (accessToken != null)
        {
            // Caches a restored token that lacks the email permission when nothing is cached yet,
            // so that IsConnected can accept a session left over from an earlier run.
            if (!accessToken.getPermissions().contains("email"))
            {
                if (!MainActivity.getInstance().existInCache("FB_TOKEN"))
                {
                    MainActivity.getInstance().setToCache("FB_TOKEN", accessToken.getToken(), true);
                }
            }
        }

        // Loads user info at startup for an already connected user; cListener is 0 here, so no
        // onLogIn is sent.
        if (IsConnected())
        {
            RequestMe();
        }
    }

    public void onDestroy()
    {
        fbTracker.stopTracking();
    }

    /**
     * The Activity must forward its results here; before onCreate creates the manager they are
     * dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stores the handle so that the login callbacks or RequestMe can report against it.
     */
    public void LogIn(final long cListener)
    {
        this.cListener = cListener;
        if (!IsConnected())
        {
            // Requests only the public_profile permission. The result returns through
            // onActivityResult into fbLoginCallback.
            LoginManager loginManager = LoginManager.getInstance();
            Collection<String> permissions = new ArrayList<String>();
            permissions.add("public_profile");
            loginManager.registerCallback(callbackManager, fbLoginCallback);
            loginManager.logInWithReadPermissions(activity, permissions);
        }
        else
        {
             // When already connected, no dialog is shown: RequestMe runs on the UI thread and
             // reports onLogIn right away.
             activity.runOnUiThread(new Runnable()
             {
                 @Override
                 public void run()
                 {
                     RequestMe();
                 }
             });
        }
    }

    /**
     * Clears the stored user id, ends the SDK session, then tells native code and the listener, in
     * that order.
     */
    public void LogOut()
    {
        userId = "";
        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager != null)
                loginManager.logOut();
        nativeLogout();
        listener.onLogOut();
    }

    /**
     * Same as LogOut except that nativeLogout is not called.
     */
    public void LogOutOnly() {
        userId = "";
        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager != null) {
            loginManager.logOut();
        }
        listener.onLogOut();
    }

    /**
     * True only for an unexpired current token that equals the cached "FB_TOKEN" string, together
     * with a nonempty user id. A token that differs from the cache returns false before userId is
     * touched. As a side effect, a valid token fills an empty userId.
     */
    public boolean IsConnected()
    {
        AccessToken accessToken = getAccessToken();
        boolean isValidToken = accessToken != null && !accessToken.isExpired();
        if (isValidToken)
        {
            String cacheToken = MainActivity.getInstance().getFromCache("FB_TOKEN");
            String currentToken = accessToken.getToken();
            if (cacheToken.compareTo(currentToken) != 0)
            {
                return false;
            }
        }

        if (isValidToken)
        {
            if (userId == null || userId.isEmpty())
                userId = accessToken.getUserId();
        }

        return (isValidToken && (userId != null && !userId.equals("")));
    }

    public String GetUserId()
    {
        return userId;
    }

    /**
     * Scans the list for the first "name" entry and returns the element after it. It returns ""
     * when there is no such entry, including before any user info has arrived.
     */
    public String GetUserName()
    {
        for (Iterator<String> iterator = m_UserInfo.iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            if (key.compareTo("name") == 0)
            {
                if (iterator.hasNext())
                {
                    return iterator.next();
                }
            }
        }
        return "";
    }

    /**
     * Shows the dialog on the UI thread; the outcome reaches the listener through inviteCallback.
     */
    public void Invite(final String message)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle inviteParams = new Bundle();
                inviteParams.putString("message", message);
                // When the dialog cannot be shown, onRequestDialogClosed is reported so that the
                // caller is not left waiting.
                if (GameRequestDialog.canShow()) {
                    GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
                    gameRequestDialog.registerCallback(callbackManager, inviteCallback);
                    GameRequestContent content = new GameRequestContent.Builder()
                            .setMessage(message)
                            .build();
                    gameRequestDialog.show(content);
                }
                else {
                    listener.onRequestDialogClosed();
                }
            }
        });
    }

    public void DownloadProfilePicture(String id)
    {
        // Asks for a 64x64 picture. LoadImage decodes it in the background and hands itself to
        // onDownloadFinished, where getId tells which picture finished.
        String url = "https://graph.facebook.com/" + id + "/picture?return_ssl_resources=1&height=64&width=64";
        LoadImage loadImageTask = new LoadImage(listener, id);
        loadImageTask.execute(url);
    }

    /**
     * Requests the id and name for the current token, not for the id argument. Success is reported
     * only when a name was read, and the reported user id is the stored userId rather than the
     * response's id.
     */
    public void FetchData(final long listener, String id)
    {
        AccessToken accessToken = getAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {

                        String userName = null;
                        if (object != null) {
                            try {
                                    userName = object.getString("name");

                            } catch (JSONException e) {
                                    e.printStackTrace();
                            }
                        }
                        if (Facebook.this.listener != null) {
                            Facebook.this.listener.onFetchDataFinished(
                                    listener, (userName != null), Facebook.this.userId, userName);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void ShareImage(String text, String image, byte[] buffer, int width, int height)
    {
        // buffer must hold width*height*4 bytes of ARGB_8888 pixels; e.g. 100x50 needs 20000
        // bytes, and copyPixelsFromBuffer rejects a shorter buffer.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        bitmap.copyPixelsFromBuffer(byteBuffer);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        ShareHashtag hashtag = new ShareHashtag.Builder()
                .setHashtag("#CookingFever")
                .build();
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .setShareHashtag(hashtag)
                .build();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, fbShareCallback);
        // If the dialog cannot show photo content, nothing happens; fbShareCallback only logs
        // failures.
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(sharePhotoContent);
        }
    }

    public boolean HaveApp()
    {
        boolean installed = false;
        try {
            // The lookup throws when the package is absent, which leaves installed false.
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            installed = true;
        }
        catch (Exception ex) {
        }
        return installed;
    }

    public void sendPurchaseEvent(BigDecimal value, Currency currency, boolean isTest) {

        Bundle appBundle = new Bundle();
        // Test purchases are tagged Environment=Sandbox. eventsLogger is created in onCreate, so
        // this must be called after it.
        if (isTest) {
            appBundle.putString("Environment", "Sandbox");
        }
        eventsLogger.logPurchase(value, currency, appBundle);

    }

    /**
     * Scaling Y by -1 reverses the row order; createBitmap returns a new bitmap of the same size
     * whose first row is the source's last.
     */
    public static Bitmap flipYBitmap(Bitmap bitmap)
    {
        Matrix matrix = new Matrix();
        matrix.postScale(1f, -1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static final int MAX_TEXTURE_SIZE = 64;

    /**
     * Downloads one image in the background. After onDownloadFinished the width, height and buffer
     * describe the decoded bitmap, and the buffer is null on any failure.
     */
    public class LoadImage extends AsyncTask<String, Void, byte[]>
    {
        private int width = 0;
        private int height = 0;
        private Listener listener;
        private String id;
        private byte[] retBuffer = null;

        public LoadImage(Listener listener, String id)
        {
            this.listener = listener;
            this.id = id;
        }

        public String getId()
        {
            return id;
        }

        public int getWidth()
        {
            return width;
        }

        public int getHeight()
        {
            return height;
        }

        public byte[] getBuffer()
        {
            return retBuffer;
        }

        @Override
        protected byte[] doInBackground(String... params)
        {
            try
            {
                return downloadBitmap(params[0]);
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, "Downloading picture failed.. " + ex.getMessage());
                return null;
            }
        }


        @Override
        protected void onPostExecute(byte[] buffer)
        {
            // With a null listener the result is discarded and retBuffer stays null.
            if (listener != null)
            {
                retBuffer = buffer;
                listener.onDownloadFinished(this);
            }
        }


        /**
         * Follows redirects and returns null for any status other than 200. Otherwise the whole
         * body is read into memory in 1 KB chunks before decoding.
         */
        private byte[] downloadBitmap(String url)
        {
            final int IO_BUFFER_SIZE = 1024;
            HttpURLConnection urlConnection = null;
            try {
                URL formedUrl = new URL(url);
                urlConnection = (HttpURLConnection) formedUrl.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                int statusCode = urlConnection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }

                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream != null)
                {
                    ByteArrayOutputStream arrayBuffer = new ByteArrayOutputStream();
                    byte[] data = new byte[IO_BUFFER_SIZE];
                    int current = 0;
                    while ((current = inputStream.read(data)) != -1)
                    {
                        arrayBuffer.write(data, 0, current);
                    }
                    // always close your streams
                    inputStream.close();
                    data = arrayBuffer.toByteArray();
                    // Data that decodes as a Movie is rejected, so animated images give a null
                    // buffer.
                    Movie movie = Movie.decodeByteArray(data, 0, data.length);
                    if (movie != null)
                    {
                        return null;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.outWidth = MAX_TEXTURE_SIZE;
                    options.outHeight = MAX_TEXTURE_SIZE;
                    options.inSampleSize = 1;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    bitmap = Facebook.flipYBitmap(bitmap);
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    // getByteCount is 4 bytes per ARGB_8888 pixel; e.g. a 64x64 picture gives
                    // 16384 bytes in row order after the vertical flip.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                    bitmap.copyPixelsToBuffer(byteBuffer);
                    return byteBuffer.array();
                }
            } catch (final Exception e) {
            } finally {
                // Runs on every path, including the early null returns and swallowed exceptions,
                // such as a null bitmap from decoding.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

    }

    /**
     * On success, replaces m_UserInfo with the response's key/value pairs and passes them, with
     * GetUserId, to nativeUpdateUserInfo. Keys whose value cannot be read as a string are skipped.
     * On error, only a log entry is written and the old list stays.
     */
    public void updateUserInfo()
    {
        GraphRequest graphRequest = GraphRequest.newMeRequest(getAccessToken(), new GraphRequest.GraphJSONObjectCallback ()
        {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                final FacebookRequestError error = response.getError();
                if (error == null) {
                    // Log the returned data.
                    Log.d(LOG_TAG, "Received user info: " + jsonObject);
                    m_UserInfo.clear();
                    for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        try  {
                            String val = jsonObject.getString(key);
                            m_UserInfo.add(key);
                            m_UserInfo.add(val);
                        } catch (JSONException e) {
                            Log.w(LOG_TAG, "No value for key " + key + " in user info.");
                        }
                    }

                    // Entries are stored as key/value pairs
                    if (m_UserInfo.size() % 2 != 0) {
                        // Keys and values are added together, so the list is normally even; an odd
                        // count stops the native call.
                        Log.e(LOG_TAG, "User info array contains uneven number of elements!");
                        return;
                    }

                    String userInfo[] = m_UserInfo.toArray(new String[m_UserInfo.size()]);
                    nativeUpdateUserInfo(GetUserId(), userInfo);
                } else {
                    Log.e(LOG_TAG, "User info update error: " + error.getErrorMessage());
                }
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,name");
        graphRequest.setParameters(bundle);
        graphRequest.executeAsync();
    }

    /**
     * Current SDK token, or null when nobody is logged in.
     */
    private AccessToken getAccessToken() {
        return AccessToken.getCurrentAccessToken();
    }

    /**
     * Implemented in native code: LogOut calls nativeLogout, and updateUserInfo calls
     * nativeUpdateUserInfo once user info arrives.
     */
    public native void nativeLogout();
    public native String nativeGetCachedAccessToken();
    public native void nativeUpdateUserInfo(String userId, String userInfo[]);
    public native void nativeOnLogin(String userId);

}
