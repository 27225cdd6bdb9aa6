/*
 * Fetches a list of offerwall ads from the server, keeps each ad's metadata and icon in a per-app,
 * per-language cache directory, and publishes the usable ads to a listener. All work runs as tasks
 * in a token queue: AddTask raises targetToken, NextTask starts the next task only when the
 * previous one calls its onFinish, and IsTaskCanceled lets a running task stop early once a newer
 * task is queued. A refresh sends a request, lets UpdateAd download any missing files, reads each
 * ad back into a GameAd with LoadAd, and swaps the new list into currentAds inside an ad-system
 * callback. The raw response is saved in the activity preferences as a fallback for failed
 * requests. The currentAds monitor also guards language and started.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ObvovelOfferwall extends Module
{
    
    @NonNull private static final String TAG = "AdSystem: NO";
    
    
    /**
     * Session opened through the base module in the constructor and given a listener that
     * overrides nothing.
     */
    @NonNull private final Session session;
    @NonNull private final Session.Listener sessionListener =
        new Session.Listener()
        {
        };
    
    
    /**
     * Configuration map keyed by Parameters.EKey values; only the market id entry is read here,
     * for both the ad request and the refresh query.
     */
    @NonNull private final Map<Integer, Object> parameters;
    
    /**
     * May be null; every callback checks it before calling.
     */
    @Nullable final IObvovelOfferwall listener;
    
    public @Keep interface IObvovelOfferwall
    {
        
        void OnObvovelOfferwallLoaded(int count);
        
        void OnObvovelOfferwallLoadFailed();
        
    }
    
    
    /**
     * Ads handed out to callers; their contents are only replaced inside ad-system callbacks,
     * always under this list's lock.
     */
    final @NonNull ArrayList<GameAd> currentAds = new ArrayList<>();
    
    /**
     * Returns null when index is at or past the end; the count may change between GetAdCount and
     * this call because each takes the lock separately.
     */
    @Keep public @CheckResult @Nullable GameAd GetAdByIndex(final int index)
    {
        synchronized (currentAds)
        {
            if (currentAds.size() <= index)
                return null;
            
            return currentAds.get(index);
        }
    }
    
    @Keep public @CheckResult int GetAdCount()
    {
        synchronized (currentAds)
        {
            return currentAds.size();
        }
    }
    
    /**
     * Pending tasks paired with the token they got when queued; this queue's monitor also guards
     * both token fields.
     */
    private @NonNull final Queue<Pair<Task, Integer>> taskQueue =
        new ConcurrentLinkedQueue<>();
    /**
     * Set when Start's task runs; before that OnLanguageChanged only stores the new language.
     */
    private boolean started = false;
    /**
     * Language segment of each ad's cache directory, so each language keeps its own files.
     */
    @NonNull String language = "en";
    /**
     * Token of the most recently queued task; it only ever increases.
     */
    private int targetToken = 0;
    /**
     * Token of the task now running, or 0 once the queue has drained.
     */
    private int currentToken = 0;
    
    @Keep
    public ObvovelOfferwall(
        @NonNull final Communicator communicator,
        @Nullable final IObvovelOfferwall listener,
        @NonNull final Map<Integer, Object> parameters)
    {
        super(communicator, "ObvovelOfferwall");
        
        this.listener = listener;
        this.parameters = parameters;
        
        session = OpenSession();
        session.SetListener(sessionListener);
        
        PostInit();
    }
    
    /**
     * Queues a refresh whose work is pushed to the communicator, so the task's run returns at once
     * and the queue advances only when onFinish is called.
     */
    @Keep
    public void RefreshAdsList()
    {
        AddTask(new Task()
        {
            @Override
            public void run(@NonNull final Runnable onFinish)
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }
    
    /**
     * Tries the network first; if RefreshAds gives up without arranging onFinish, rebuilds the
     * list from the last saved response without downloading anything. Each exit path runs
     * onFinish, either directly or through LoadAds.
     */
    final void RefreshAdsListSync(@NonNull final Runnable onFinish)
    {
        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }
        
        if (RefreshAds(onFinish))
        {
            return;
        }
        
        // Checked again because the network attempt may have lasted long enough for a newer task
        // to be queued.
        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }
        
        // Fall back to the last response saved in the preferences
        final SharedPreferences preferences =
            GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        
        final JSONArray response;
        
        try
        {
            response =
                new JSONArray(preferences.getString(
                    "AdSystemObvovelOfferwallResponse",
                    ""));
        }
        catch (final JSONException e)
        {
            // A saved response that does not parse as an array ends the task without publishing
            // anything.
            onFinish.run();
            return;
        }
        
        // With updateFiles false, only ads whose files are already cached can load.
        LoadAds(response, false, onFinish);
    }
    
    /**
     * Returns true when onFinish is already arranged (canceled or loaded) and false when the
     * caller should fall back to the saved response. On false, OnObvovelOfferwallLoadFailed has
     * been queued, so a fallback load can follow the failure report.
     */
    private boolean RefreshAds(@NonNull final Runnable onFinish)
    {
        if (IsTaskCanceled())
        {
            onFinish.run();
            return true;
        }
        
        final JSONObject request = new JSONObject();
        
        Utils.JSONPut(request, "cm", "appsWall");
        Utils.JSONPut(request, "market", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
        
        // Blocks until the server answers; a null result is treated as a damaged response.
        final String response =
            Connection().SyncRequest(new Request.Data(request));
        
        if (IsTaskCanceled())
        {
            onFinish.run();
            return true;
        }
        
        if (response == null)
        {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(TAG, "Damaged response received!");
            
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override public void run()
                {
                    if (listener != null)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });
        
            return false;
        }
        
        final JSONArray jsonArray;
        
        try
        {
            jsonArray = new JSONArray(response);
        }
        catch (final JSONException e)
        {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(TAG, "Error parsing json data: " + e.getMessage());
            
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override public void run()
                {
                    if (listener != null)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });
            
            return false;
        }
        
        // Downloads missing files and publishes; the raw response is saved only after a successful
        // parse, so later fallbacks reuse it.
        LoadAds(jsonArray, true, onFinish);
        
        synchronized (currentAds) {
            final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("AdSystemObvovelOfferwallResponse", response);
            editor.apply();
        }
        return true;
    }
    
    /**
     * Builds the new list separately and swaps it into currentAds inside a callback, so readers
     * see either the old list or the complete new one. A non-object entry aborts the whole load
     * without publishing and leaves the previous ads in place.
     */
    private void LoadAds(
        @NonNull final JSONArray jsonArray,
        final boolean updateFiles,
        @NonNull final Runnable onFinish)
    {
        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }
            
        final int iMax = jsonArray.length();
        final ArrayList<GameAd> newAds = new ArrayList<>(iMax);
        
        for (int i = 0; i < iMax; ++i)
        {
            if (IsTaskCanceled()) {
                onFinish.run();
                return;
            }
            
            final JSONObject ad = jsonArray.optJSONObject(i);
    
            if (ad == null)
            {
                onFinish.run();
                return;
            }
            
            final GameAd gameAd = new GameAd();
            
            // Short-circuit order matters: with updateFiles, LoadAd runs only after UpdateAd
            // succeeds. Ads that fail either step are dropped, so the reported count can be
            // smaller than the array.
            if ((!updateFiles || UpdateAd(ad)) && LoadAd(ad, gameAd))
                newAds.add(gameAd);
        }
    
        GetAdSystem().AddCallback(new Runnable()
        {
            @Override public void run()
            {
                // Rechecked because the callback runs later, after a newer task may have been
                // queued.
                if (IsTaskCanceled()) {
                    onFinish.run();
                    return;
                }
            
                final int cnt;
                synchronized (currentAds)
                {
                    currentAds.clear();
                    for (final GameAd ad : newAds)
                        currentAds.add(ad);
                    cnt = currentAds.size();
                }
                if (listener != null)
                    listener.OnObvovelOfferwallLoaded(cnt);
                onFinish.run();
            }
        });
    }
    
    /**
     * Reads an ad back from its cache directory getCacheDir()/AppID/language/; jObject supplies
     * only the AppID. Any missing or invalid piece deletes the whole directory so the next
     * UpdateAd rebuilds it. Example: AppID 42, language en and a cached Icon ending in /a.png give
     * texturePath .../42/en/a.png with type PNG.
     */
    public boolean LoadAd(@NonNull final JSONObject jObject, @NonNull final GameAd out)
    {
        final int appId = Utils.OptIntFormJson(jObject, "AppID", 0);
        // 0, the default passed here, marks the entry as unusable.
        if (appId == 0)
            return false;
    
        final String directory;
        // language is read under the currentAds lock because OnLanguageChanged writes it under the
        // same lock.
        synchronized (currentAds)
        {
            directory =
                new File(getCacheDir(), appId + "/" + language)
                + "/";
        }
        
        final JSONObject cacheObject = ParseJSONData(directory, "cache.json");
        if (cacheObject == null)
        {
            DeleteRecursive(new File(directory));
            return false;
        }
    
        // The empty marker file named after the cached h value must still exist; UpdateAd creates
        // it with the other files.
        final File hashFile =
            new File(
                directory
                + cacheObject.optString("h", "")
                + ".hash");
        if (!hashFile.exists())
        {
            DeleteRecursive(new File(directory));
            return false;
        }
    
        final String textureName = GetTextureName(cacheObject.optString("Icon", ""));
        if (!new File(directory + textureName).exists())
        {
            DeleteRecursive(new File(directory));
            return false;
        }
    
        final int textureType = GetTextureType(textureName);
        if (textureType == GameAd.TEXTURE_TYPE_UNKNOWN)
        {
            DeleteRecursive(new File(directory));
            return false;
        }
    
        out.textureType = textureType;
        out.texturePath = directory + textureName;
        out.gameTitle = cacheObject.optString("Name", "");
        out.gameDescription = cacheObject.optString("Desc", "");
        
        try
        {
            // A malformed link leaves link null, which rejects the ad below.
            out.link = new URL(cacheObject.optString("Link", ""));
        }
        catch (final MalformedURLException e)
        {
            out.link = null;
        }
        
        if (out.link == null)
        {
            DeleteRecursive(new File(directory));
            return false;
        }
        
        return true;
    }
    
    /**
     * Ensures the ad's directory holds the hash marker, cache.json and the icon for this data,
     * downloading only when one is missing. A changed h value names a different marker file, so
     * the check fails and the directory is rebuilt. On any failure it returns false with the
     * directory removed.
     */
    private boolean UpdateAd(@NonNull final JSONObject data)
    {
        final int appId = Utils.OptIntFormJson(data, "AppID", 0);
        final String icon = data.optString("Icon", "");
        final String textureName = GetTextureName(icon);
        final int textureType = GetTextureType(textureName);
        if (appId == 0 || textureType == GameAd.TEXTURE_TYPE_UNKNOWN)
            return false;
    
        final String directory;
        synchronized (currentAds)
        {
            directory =
                new File(getCacheDir(), appId + "/" + language)
                    + "/";
        }
    
        final String hashPath =
            directory
            + data.optString("h", "")
            + ".hash";
        final String texturePath = directory + textureName;
        final String cachePath = directory + "cache.json";
    
        // All three present means the cache matches this h value, so nothing is fetched.
        if (new File(hashPath).exists()
            && new File(texturePath).exists()
            && new File(cachePath).exists())
        {
            return true;
        }
        
        // Cleared first so files left from an older h value or icon name do not linger.
        DeleteRecursive(new File(directory));
        
        boolean success =
            new File(directory).mkdirs();

        if (success)
        {
            try
            {
                // The marker is an empty file; only its name carries the h value.
                success = new File(hashPath).createNewFile();
            }
            catch (final IOException e)
            {
                success = false;
            }
        }
        
        if (success)
        {
            try
            {
                final FileOutputStream outputStream =
                    new FileOutputStream(cachePath);
                // Stores the whole ad object as cache.json, which LoadAd later reads for name,
                // description, link and icon.
                outputStream.write(
                    data.toString().getBytes(
                        StandardCharsets.UTF_8));
                outputStream.close();
            }
            catch (final IOException e)
            {
                success = false;
            }
        }
    
        if (success)
        {
            try
            {
                final HttpURLConnection iconConnection =
                    (HttpURLConnection) new URL(icon).openConnection();
                iconConnection.setDoInput(true);
                iconConnection.connect();
                // The icon is decoded and re-encoded at quality 100 in the format its extension
                // names, so the saved file matches GetTextureType. Catching Exception also covers
                // a null bitmap from a stream that cannot be decoded.
                final Bitmap texture
                    = BitmapFactory.decodeStream(iconConnection.getInputStream());
                final ByteArrayOutputStream bas =
                    new ByteArrayOutputStream();
                texture.compress(
                    textureType == GameAd.TEXTURE_TYPE_JPEG
                        ? Bitmap.CompressFormat.JPEG
                        : Bitmap.CompressFormat.PNG,
                    100,
                    bas);
                final byte[] textureBytes = bas.toByteArray();
                final FileOutputStream outputStream =
                    new FileOutputStream(texturePath);
                outputStream.write(textureBytes);
                outputStream.close();
            }
            catch (final Exception e)
            {
                success = false;
            }
        }
    
        // Partial results are removed so a half-built directory is not read as a valid cache.
        if (!success)
        {
            DeleteRecursive(new File(directory));
            return false;
        }
    
        return true;
    }
    
    /**
     * Compares the text after the last dot case-insensitively; a name with no dot is compared
     * whole. Example: a.JPG gives JPEG, while a.jpeg gives UNKNOWN.
     */
    public @CheckResult int GetTextureType(@NonNull final String fileName)
    {
        final String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        if (ext.compareToIgnoreCase("png") == 0)
            return GameAd.TEXTURE_TYPE_PNG;
        if (ext.compareToIgnoreCase("jpg") == 0)
            return GameAd.TEXTURE_TYPE_JPEG;
        return GameAd.TEXTURE_TYPE_UNKNOWN;
    }
    
    public @CheckResult @NonNull String GetTextureName(@NonNull final String texturePath)
    {
        return texturePath.substring(texturePath.lastIndexOf('/') + 1);
    }
    
    /**
     * Deletes children first because File.delete removes a directory only when it is empty.
     */
    private void DeleteRecursive(@NonNull final File file)
    {
        if (file.isDirectory())
        {
            final File[] children = file.listFiles();
            for (final File child : children)
                DeleteRecursive(child);
        }
        file.delete();
    }
    
    /**
     * Reads path plus name as UTF-8 JSON; any read or parse failure returns null, which LoadAd
     * treats as a missing cache.
     */
    private static @CheckResult @Nullable JSONObject ParseJSONData(
        @NonNull final String path,
        @NonNull final String name)
    {
        try
        {
            final FileInputStream inputStream =
                new FileInputStream(path + name);
            final byte[] asset = new byte[inputStream.available()];
            inputStream.read(asset);
            inputStream.close();
            final String contentString =
                new String(asset, StandardCharsets.UTF_8);
            return new JSONObject(contentString);
        }
        catch (final IOException e)
        {
            return null;
        }
        catch (final JSONException e)
        {
            return null;
        }
    }
    
    /**
     * Raising targetToken also makes IsTaskCanceled true for the running task, which then finishes
     * early. NextTask(0) starts work only when the queue is idle (currentToken 0).
     */
    private void AddTask(@NonNull final Task task)
    {
        synchronized (taskQueue)
        {
            final Pair<Task, Integer> pair = new Pair<>(task, ++targetToken);
            taskQueue.add(pair);
        }
        NextTask(0);
    }
    
    // Runs the next queued task once the task identified by lastToken has finished
    private void NextTask(final int lastToken)
    {
        Communicator().PushTask(new Runnable()
        {
            @Override public void run()
            {
                final Pair<Task, Integer> pair;
                final int myToken;
                synchronized (taskQueue)
                {
                    // Only the finisher of the current task, or an AddTask while idle, may advance
                    // the queue. Trace: A runs with token 1; queuing B sets target 2, and its
                    // NextTask(0) is dropped because currentToken is 1; A sees the cancel, calls
                    // NextTask(1), and B starts with token 2.
                    if (lastToken != currentToken)
                        return;
                    pair = taskQueue.poll();
                    if (pair == null)
                    {
                        // Idle again, so the next AddTask's NextTask(0) gets through.
                        currentToken = 0;
                        return;
                    }
                    myToken = pair.second;
                    // If more tasks were queued meanwhile, myToken is below targetToken, so this
                    // task starts already canceled and only the newest does real work.
                    currentToken = myToken;
                }
                pair.first.run(new Runnable()
                {
                    @Override public void run()
                    {
                        NextTask(myToken);
                    }
                });
            }
        }, 0);
    }
    
    /**
     * Implementations must call onFinish once when done, since nothing else advances the queue.
     */
    public interface Task
    {
        void run(@NonNull Runnable onFinish);
    }
    
    /**
     * True whenever a task has been queued after the one now running.
     */
    final @CheckResult boolean IsTaskCanceled()
    {
        synchronized (taskQueue)
        {
            return currentToken != targetToken;
        }
    }
    
    @Override
    public void Start()
    {
        // Queued like the others, so starting waits behind or cancels earlier work.
        AddTask(new Task()
        {
            @Override
            public void run(@NonNull final Runnable onFinish)
            {
                synchronized (currentAds)
                {
                    started = true;
                }
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }
    
    @Override
    public void OnLanguageChanged(@NonNull final String language)
    {
        // Before Start only the stored language changes, for use by the first refresh; after Start
        // a task switches the language, clears the published ads and reloads.
        final boolean started;
        synchronized (currentAds)
        {
            started = this.started;
            if (!started)
                this.language = language;
        }
        if (!started)
            return;
            
        AddTask(new Task()
        {
            @Override
            public void run(@NonNull final Runnable onFinish)
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (currentAds)
                        {
                            // Set inside the task so the switch happens in queue order relative to
                            // other refreshes.
                            ObvovelOfferwall.this.language = language;
                        }
            
                        if (IsTaskCanceled()) {
                            onFinish.run();
                            return;
                        }
            
                        GetAdSystem().AddCallback(new Runnable()
                        {
                            @Override public void run()
                            {
                                if (IsTaskCanceled()) {
                                    onFinish.run();
                                    return;
                                }
                                final boolean hadAds;
                                synchronized (currentAds)
                                {
                                    hadAds = currentAds.size() != 0;
                                    currentAds.clear();
                                }
                                // Listeners are told 0 only if ads were shown; a full refresh then
                                // fills the directories for the new language.
                                if (hadAds && listener != null)
                                    listener.OnObvovelOfferwallLoaded(0);
                    
                                Communicator().PushTask(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        RefreshAdsListSync(onFinish);
                                    }
                                }, 0);
                            }
                        });
                    }
                }, 0);
            }
        });
    }
    
    /**
     * Only for an extended query, adds the market parameter to request.providers.Obvovel and keeps
     * any values already there. The same request object is returned.
     */
    @Override
    public @NonNull JSONObject BuildRefreshQuery(
        final int requestId,
        @NonNull final JSONObject request,
        final boolean isExtended)
    {
        if (isExtended)
        {
            // Missing provider objects are created so the market value has somewhere to go.
            JSONObject providers = request.optJSONObject("providers");
            if (providers == null)
                providers = new JSONObject();
        
            JSONObject obvovelParams = providers.optJSONObject("Obvovel");
            if (obvovelParams == null)
                obvovelParams = new JSONObject();
        
            Utils.JSONPut(obvovelParams, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
            Utils.JSONPut(providers, "Obvovel", obvovelParams.length() > 0 ? obvovelParams : null);
            Utils.JSONPut(request, "providers", providers);
        }
        return request;
    }
    
    /**
     * Root of the per-app ad directories; prefers external cache storage and falls back to
     * internal cache when getExternalCacheDir returns null.
     */
    public File getCacheDir() {
        File parent = GetAdSystem().GetActivity().getExternalCacheDir();
        if (parent == null)
            parent = GetAdSystem().GetActivity().getCacheDir();
        return new File(parent, "ObvovelOfferwall");
    }
    
    /**
     * Plain data filled by LoadAd; fields keep their null and unknown defaults until then.
     */
    public @Keep static class GameAd
    {
        public @Retention(RetentionPolicy.SOURCE)
        @IntDef({TEXTURE_TYPE_UNKNOWN, TEXTURE_TYPE_PNG, TEXTURE_TYPE_JPEG})
        @interface TextureType
        {
        }
        
        /**
         * The IntDef limits textureType to these three codes.
         */
        public static final int TEXTURE_TYPE_UNKNOWN = 0;
        public static final int TEXTURE_TYPE_PNG = 2;
        public static final int TEXTURE_TYPE_JPEG = 1;
        
        public String gameTitle = null;
        public String gameDescription = null;
        public URL link = null;
        public String texturePath = null;
        public @TextureType int textureType = TEXTURE_TYPE_UNKNOWN;
    }
    
}
