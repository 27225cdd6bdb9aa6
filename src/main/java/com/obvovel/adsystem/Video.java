/*
 * Runs rewarded video ads across several provider services and routes each request and event
 * through a per-server priority order. Refresh reads the provider order from the "Video" key and
 * per-provider ad unit categories from "adkeys", stores each provider's categories in a
 * VideoCategories of Category objects, and pushes the resulting ids to the providers. IsAvailable,
 * Show, Load and the reward queries walk the prioritized providers and, when a category is named,
 * that provider's Category. Provider callbacks arrive at serviceListener, which logs them, sends
 * analytics events and forwards them to registered IVideo listeners, while each Category also
 * listens to its own service to fall back to lower-priority ids when a load fails. Unless disabled
 * at construction, loads are queued until a player ID has been delivered, with the queue and
 * player state guarded by pendingLoadLock and the category maps guarded by their own monitors.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adproviders.Oblatec;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

@Keep
public class Video extends Module
{
	/**
	 * Callback contract for video events. Module listeners implement it, and Category implements
	 * it too so it can follow the load results of its own ids; OnAdRevenueEvent has an empty
	 * default, so implementers may leave it out.
	 */
	public interface IVideo
	{
		/**
		 * Key names shared by code that reads or writes the additional_parameters maps;
		 * serviceListener.OnVideoLoad writes PROVIDER_ENUM as the provider's int rendered as a
		 * string.
		 */
		class ParameterNames
		{
			public static final String RESPONSE_ID = "response_id";
			public static final String PROVIDER_ENUM = "provider_enum";
			public static final String MEDIATION_PROVIDER = "mediation_provider";
		}

		void OnVideoLoad(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoLoadFailed(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoOpen(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoOpenFailed(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoClose(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoReward(@NonNull Parameters.EProviders provider_enum, String reward_name, int reward_amount, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider_enum, @NonNull Map<String, String> additional_parameters);

		void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters);

		default void OnAdRevenueEvent(@NonNull Parameters.EProviders provider_enum, AdUnitId id, @NonNull Map<String, String> additional_parameters, @NonNull Map<String, Object> revenue_data) {}
	}

	/**
	 * Codes 0 to 8 follow the names as a 3x3 grid read row by row, so row = value / 3 and column =
	 * value % 3; for example BOTTOM_CENTER is 7, which is row 2, column 1.
	 */
	public enum EOblatecIconPosition
	{
		TOP_LEFT(0),
		TOP_CENTER(1),
		TOP_RIGHT(2),
		CENTER_LEFT(3),
		CENTERED(4),
		CENTER_RIGHT(5),
		BOTTOM_LEFT(6),
		BOTTOM_CENTER(7),
		BOTTOM_RIGHT(8);

		private final int value;

		EOblatecIconPosition(int newValue) { value = newValue; }

		public int asInt() { return value; }

		/**
		 * Linear scan over the constants; an unmatched code such as 9 or -1 returns TOP_LEFT
		 * instead of throwing.
		 */
		public static EOblatecIconPosition fromInt(int Value)
		{
			for (EOblatecIconPosition state : EOblatecIconPosition.values())
			{
				if (state.asInt() == Value)
				{
					return state;
				}
			}

			return TOP_LEFT;
		}
	}

	public enum EOblatecRewardedPopupType
	{
		ICON(0),
		BANNER(1);

		private final int value;

		EOblatecRewardedPopupType(int newValue) { value = newValue; }

		public int asInt() { return value; }

		/**
		 * An unmatched code returns ICON instead of throwing.
		 */
		public static EOblatecRewardedPopupType fromInt(int Value)
		{
			for (EOblatecRewardedPopupType state : EOblatecRewardedPopupType.values())
			{
				if (state.asInt() == Value)
				{
					return state;
				}
			}

			return ICON;
		}
	}

	public enum EOblatecBannerPosition
	{
		TOP_CENTER(0),
		BOTTOM_CENTER(1);

		private final int value;

		EOblatecBannerPosition(int newValue) { value = newValue; }

		public int asInt() { return value; }

		/**
		 * An unmatched code returns TOP_CENTER instead of throwing.
		 */
		public static EOblatecBannerPosition fromInt(int Value)
		{
			for (EOblatecBannerPosition state : EOblatecBannerPosition.values())
			{
				if (state.asInt() == Value)
				{
					return state;
				}
			}

			return TOP_CENTER;
		}
	}

	/**
	 * Category table for one provider. It is built from that provider's JSON object under
	 * "adkeys", whose keys are ad unit names with an optional "_p<priority>" suffix and whose
	 * values are ad unit id strings.
	 */
	public class VideoCategories
	{
		/**
		 * Every read and write of this map happens while holding the map's own monitor, and copies
		 * are handed out so callers can iterate without holding it.
		 */
		@NonNull
		private final Map<String, Category> videoCategories = new HashMap<>();
		@NonNull
		private final IVideoService videoService;
		@NonNull
		private final Delegates<IVideo> listeners;

		/**
		 * Groups the JSON entries by category and creates one Category per group; each new
		 * Category registers itself as a listener on videoService as soon as it is created.
		 */
		public VideoCategories(@NonNull JSONObject json, @NonNull IVideoService videoService, @NonNull Delegates<IVideo> listeners)
		{
			this.videoService = videoService;
			this.listeners = listeners;
			Map<String, ArrayList<Entry>> entries = GetCategorizedEntriesFromJson(json);
			for (Map.Entry<String, ArrayList<Entry>> catEntry : entries.entrySet())
			{
				CreateCategoryIfNotExists(catEntry.getKey(), catEntry.getValue());
			}
		}

		/**
		 * Applies a newer JSON to the existing table. Categories missing from it are unregistered
		 * and dropped, categories still present get their ids replaced wholesale, and new ones are
		 * created. Existing Category objects are kept, so their listener registration stays in
		 * place.
		 */
		public void UpdateCategories(@NonNull JSONObject json)
		{
			Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(json);
			synchronized (videoCategories)
			{
				Set<String> entryCategories = categorizedEntries.keySet();
				Iterator<Map.Entry<String, Category>> categoryIterator = videoCategories.entrySet().iterator();
				while (categoryIterator.hasNext())
				{
					Map.Entry<String, Category> categoryWithName = categoryIterator.next();
					String categoryName = categoryWithName.getKey();
					Category category = categoryWithName.getValue();
					if (!entryCategories.contains(categoryName))
					{
						// Unregister before removing, otherwise the discarded Category would keep
						// reacting to the service's load callbacks.
						category.UnregisterVideoServiceListener();
						categoryIterator.remove();
					}
				}

				for (Map.Entry<String, ArrayList<Entry>> categoryWithEntries : categorizedEntries.entrySet())
				{
					String categoryName = categoryWithEntries.getKey();
					ArrayList<Entry> categoryEntries = categoryWithEntries.getValue();
					// Replacement fails only when the category does not exist yet, so false here
					// means it has to be created.
					if (!ReplaceExistingCategoryEntries(categoryName, categoryEntries))
					{
						CreateCategoryIfNotExists(categoryName, categoryEntries);
					}
				}
			}
		}

		/**
		 * Each Category is detached from its service before the map is cleared, so no Category
		 * left behind keeps receiving events.
		 */
		public void RemoveAllCategories()
		{
			synchronized (videoCategories)
			{
				for (Category category : videoCategories.values())
				{
					category.UnregisterVideoServiceListener();
				}

				videoCategories.clear();
			}
		}

		@Nullable
		public Category GetCategory(@NonNull String category)
		{
			synchronized (videoCategories)
			{
				return videoCategories.get(category);
			}
		}

		@NonNull
		public ArrayList<Category> GetAllCategories()
		{
			synchronized (videoCategories)
			{
				return new ArrayList<>(videoCategories.values());
			}
		}

		/**
		 * Ids come out in the HashMap's category order, which is unspecified, and within each
		 * category in ascending priority order.
		 */
		@NonNull
		public ArrayList<AdUnitId> GetAllVideoIds()
		{
			ArrayList<AdUnitId> videoIds = new ArrayList<>();
			synchronized (videoCategories)
			{
				for (Category category : videoCategories.values())
				{
					videoIds.addAll(category.GetAllVideoIds());
				}
			}
			return videoIds;
		}

		@NonNull
		private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(@NonNull JSONObject json)
		{
			Map<String, ArrayList<Entry>> categorizedEntries = new HashMap<>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String keyString = keys.next();
				String value = json.optString(keyString);
				Entry entry = new Entry(keyString, value);
				String category = entry.GetVideoId().GetCategory();
				if (!categorizedEntries.containsKey(category))
				{
					categorizedEntries.put(category, new ArrayList<Entry>());
				}

				categorizedEntries.get(category).add(entry);
			}

			return categorizedEntries;
		}

		/**
		 * Returns false and leaves the table untouched when the name already exists. Entries that
		 * share a priority overwrite each other in the Category's TreeMap, so the last one wins.
		 */
		private boolean CreateCategoryIfNotExists(@NonNull String categoryName, @NonNull ArrayList<Entry> categoryEntries)
		{
			synchronized (videoCategories)
			{
				if (videoCategories.containsKey(categoryName))
				{
					return false;
				}

				Category category = new Category(categoryName, videoService, listeners);
				videoCategories.put(categoryName, category);
				for (Entry entry : categoryEntries)
				{
					category.PutVideoId(entry.GetVideoId(), entry.GetVideoIdPriority());
				}

				return true;
			}
		}

		/**
		 * The category is looked up under the table lock, but its ids are replaced under the
		 * Category's own lock. Duplicate priorities collapse in entriesMap, and the last entry
		 * wins.
		 */
		private boolean ReplaceExistingCategoryEntries(@NonNull String categoryName, @NonNull ArrayList<Entry> categoryEntries)
		{
			Category category;
			synchronized (videoCategories)
			{
				category = videoCategories.get(categoryName);
			}

			if (category != null)
			{
				Map<Integer, AdUnitId> entriesMap = new HashMap<>();
				for (Entry entry : categoryEntries)
				{
					entriesMap.put(entry.GetVideoIdPriority(), entry.GetVideoId());
				}

				category.ReplaceAllVideoIds(entriesMap);
				return true;
			}

			return false;
		}

		/**
		 * Splits a JSON key into a unit name and a priority. "reward_p2" gives name "reward" with
		 * priority 2, and "a_pb_p3" splits at the last separator into "a_pb" with priority 3. Keys
		 * like "reward", "reward_p", "reward_p0" and "reward_pX" all keep the whole key as the
		 * name and get priority 1000.
		 */
		public class Entry
		{
			private static final String PRIORITY_SEPARATOR = "_p";
			private static final int DEFAULT_PRIORITY = 1000;
			private static final int MIN_PRIORITY_VALUE = 1;

			private AdUnitId videoId;
			private int priority;

			public Entry(String id, String value)
			{
				int lastSeparatorIndex = id.lastIndexOf(PRIORITY_SEPARATOR);
				try
				{
					// The separator must exist and be followed by at least one character;
					// otherwise the code falls back to the whole key.
					if (lastSeparatorIndex == -1 || lastSeparatorIndex + PRIORITY_SEPARATOR.length() >= id.length())
					{
						throw new IllegalArgumentException();
					}

					// NumberFormatException extends IllegalArgumentException, so a non-numeric
					// suffix also ends up in the catch block below.
					int priority = Integer.parseInt(id.substring(lastSeparatorIndex + PRIORITY_SEPARATOR.length()));
					if (priority < MIN_PRIORITY_VALUE)
					{
						throw new IllegalArgumentException();
					}

					// The value stays the first AdUnitId argument, and only the part of the key
					// before the separator is passed as the second.
					videoId = new AdUnitId(value, id.substring(0, lastSeparatorIndex));
					this.priority = priority;
				}
				catch (IllegalArgumentException e)
				{
					videoId = new AdUnitId(value, id);
					priority = DEFAULT_PRIORITY;
				}
			}

			public AdUnitId GetVideoId()
			{
				return videoId;
			}

			public int GetVideoIdPriority()
			{
				return priority;
			}
		}
	}

	/**
	 * One category's ad unit ids for one provider, kept in a TreeMap by priority number so that
	 * lower numbers come first. Loads try one id at a time, starting from the smallest key and
	 * moving to the next higher key after each failure, with priorityBeingLoaded tracking the
	 * current position.
	 */
	public class Category implements IVideo
	{
		@NonNull
		private final String name;
		@NonNull
		private final IVideoService videoService;
		@NonNull
		private final Delegates<IVideo> listeners;
		@NonNull
		private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
		/**
		 * Key of the id whose load this Category started; it is null when no chain is running,
		 * after a success, or once every key has failed.
		 */
		private Integer priorityBeingLoaded = null;
		/**
		 * Guards prioritizedVideoIds and priorityBeingLoaded. The service is always called after
		 * this lock has been released.
		 */
		private final Object lock = new Object();

		/**
		 * Registers with the service right away, so every discarded Category has to be paired with
		 * UnregisterVideoServiceListener, as VideoCategories does.
		 */
		public Category(@NonNull String name, @NonNull IVideoService videoService, Delegates<IVideo> listeners)
		{
			this.name = name;
			this.videoService = videoService;
			this.listeners = listeners;
			videoService.VideoAddListener(this);
		}

		public void UnregisterVideoServiceListener()
		{
			videoService.VideoRemoveListener(this);
		}

		/**
		 * Putting a priority that already exists replaces the id stored under it.
		 */
		public void PutVideoId(AdUnitId id, int priority)
		{
			synchronized (lock)
			{
				prioritizedVideoIds.put(priority, id);
			}
		}

		/**
		 * Compares by the string id, not by AdUnitId equality.
		 */
		public boolean ContainsVideoId(String videoId)
		{
			synchronized (lock)
			{
				for (AdUnitId id : prioritizedVideoIds.values())
				{
					if (id.GetStringId().equals(videoId))
					{
						return true;
					}
				}
				return false;
			}
		}

		@NonNull
		public ArrayList<AdUnitId> GetAllVideoIds()
		{
			synchronized (lock)
			{
				return new ArrayList<>(prioritizedVideoIds.values());
			}
		}

		/**
		 * Passing null simply empties the category. priorityBeingLoaded is left alone, and
		 * VideoLoad restarts from the first key if that key no longer exists.
		 */
		public void ReplaceAllVideoIds(@Nullable Map<Integer, AdUnitId> newVideoIds)
		{
			synchronized (lock)
			{
				prioritizedVideoIds.clear();
				if (newVideoIds != null)
				{
					prioritizedVideoIds.putAll(newVideoIds);
				}
			}
		}

		/**
		 * Asks the service about each id in priority order and returns true at the first one that
		 * is ready.
		 */
		public boolean VideoAvailable()
		{
			ArrayList<AdUnitId> allVideoIds = GetAllVideoIds();
			for (AdUnitId videoId : allVideoIds)
			{
				if (videoService.VideoAvailable(videoId))
				{
					return true;
				}
			}

			return false;
		}

		/**
		 * Shows the first ready id in priority order and returns the service's result; it returns
		 * false when no id is ready.
		 */
		public boolean VideoShow()
		{
			ArrayList<AdUnitId> allVideoIds = GetAllVideoIds();
			for (AdUnitId videoId : allVideoIds)
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.VideoShow(videoId);
				}
			}

			return false;
		}

		/**
		 * Returns early when an id is already ready, ending any chain in progress. Otherwise it
		 * resumes at priorityBeingLoaded if that key still exists, or starts at the smallest key.
		 * For example, with keys {1, 5, 1000} and nothing loaded, it loads key 1.
		 */
		public void VideoLoad()
		{
			if (VideoAvailable())
			{
				synchronized (lock)
				{
					priorityBeingLoaded = null;
				}

				return;
			}

			AdUnitId videoId = null;
			synchronized (lock)
			{
				if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded))
				{
					priorityBeingLoaded = prioritizedVideoIds.firstKey();
				}

				videoId = prioritizedVideoIds.get(priorityBeingLoaded);
			}

			// Called outside the lock, so the Category's state is not held while the service runs
			// the load.
			videoService.VideoLoad(videoId);
		}

		/**
		 * Currency of the first ready id in priority order, or null when none is ready.
		 */
		@Nullable
		public String GetRewardCurrency()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardCurrency(videoId);
				}
			}
			return null;
		}

		/**
		 * Amount from the first ready id in priority order, or 0 when none is ready.
		 */
		public float GetRewardAmount()
		{
			for (AdUnitId videoId : GetAllVideoIds())
			{
				if (videoService.VideoAvailable(videoId))
				{
					return videoService.GetRewardAmount(videoId);
				}
			}
			return 0f;
		}

		/**
		 * The service sends this to all of its listeners, so each Category first checks, using
		 * AdUnitId equality, that the id is one of its own. A success ends that Category's
		 * fallback chain.
		 */
		@Override
		public void OnVideoLoad(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			if (id == null)
			{
				return;
			}

			synchronized (lock)
			{
				if (prioritizedVideoIds.containsValue(id))
				{
					priorityBeingLoaded = null;
				}
			}
		}

		/**
		 * Category only follows load results. This and the other empty callbacks do nothing, and
		 * public notifications go out through serviceListener.
		 */
		@Override
		public void OnVideoOpen(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{

		}

		@Override
		public void OnVideoOpenFailed(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{

		}

		@Override
		public void OnVideoClose(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{

		}

		@Override
		public void OnVideoReward(Parameters.EProviders provider_enum, String reward_name, int reward_amount, AdUnitId id, Map<String, String> additional_parameters)
		{

		}

		@Override
		public void OnVideoProviderInitialized(Parameters.EProviders provider_enum, Map<String, String> additional_parameters)
		{

		}

		@Override
		public void OnVideoImpressionSuccess(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{

		}

		/**
		 * Moves a running chain to the next higher priority. With keys {1, 5}, a failure at 1
		 * makes nextPriority 5 and VideoLoad then loads key 5. A failure at 5 finds no higher key,
		 * so priorityBeingLoaded becomes null and listeners are told. If no chain was running, the
		 * failure goes straight to the listeners.
		 */
		@Override
		public void OnVideoLoadFailed(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			if (id == null)
			{
				return;
			}

			Integer nextPriority = null;
			synchronized (lock)
			{
				// Failures for ids that belong to other categories of the same service are ignored
				// here.
				if (!prioritizedVideoIds.containsValue(id))
				{
					return;
				}

				if (priorityBeingLoaded != null)
				{
					nextPriority = prioritizedVideoIds.higherKey(priorityBeingLoaded);
					priorityBeingLoaded = nextPriority;
				}
			}

			// Retrying happens outside the lock because VideoLoad takes the lock itself and calls
			// into the service.
			if (nextPriority != null)
			{
				VideoLoad();
			}
			else
			{
				// This is the only failure report for providers that have categories, because
				// serviceListener holds back their load failures.
				listeners.ForEach(new Delegates.Action<IVideo>()
				{
					@Override
					public void perform(@NonNull IVideo listener)
					{
						listener.OnVideoLoadFailed(provider_enum, id, additional_parameters);
					}
				});
			}
		}
	}

	/**
	 * Every provider built at construction. priorities is the subset ordered by the last Refresh,
	 * and the public methods iterate only that subset.
	 */
	@NonNull
	private IVideoService[] videoServices = new IVideoService[] {};
	@NonNull
	private Delegates<IVideo> listeners = new Delegates<>();
	@NonNull
	private List<IVideoService> priorities = new LinkedList<>();
	/**
	 * Providers named in the latest "adkeys", each with its categories. A provider missing from
	 * this map is driven with null ids, and the map's monitor guards every access.
	 */
	@NonNull
	private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();
	/**
	 * Category names whose loads wait for a player ID. LinkedHashSet keeps request order and drops
	 * duplicates, and allCategoriesPendingLoad takes precedence over it; both are guarded by
	 * pendingLoadLock.
	 */
	private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
	private boolean allCategoriesPendingLoad = false;
	private final Object pendingLoadLock = new Object();
	@Nullable
	private String playerId = null;
	/**
	 * Tells a delivered null player ID apart from none delivered yet, so a first null value still
	 * releases pending loads.
	 */
	private boolean playerIdWasSet = false;
	private boolean usePlayerIdForRewards = true;
	private final boolean automaticVideoLoading;

	/**
	 * Registers for AdSystem notifications, builds every video provider and hooks serviceListener
	 * to each one. If a player ID already exists, it replays OnPlayerIdSet after videoServices is
	 * filled, so every provider is told and the module does not wait for a notification that has
	 * already happened.
	 */
	@Keep
	public Video(@NonNull Communicator module_communicator,
			   @Nullable IVideo listener,
			   @NonNull Map<Integer, Object> init_data)
	{
		super(module_communicator, "Video");

		if (listener != null)
		{
			listeners.AddThreadSafe(listener);
		}

		// If VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS is set to one, player ID is not used for rewards.
		try
		{
			// A missing key or a non-Integer value throws; the exception is swallowed and the
			// default true is kept. A value of 1 turns player ID use off, and any other integer
			// keeps it on.
			usePlayerIdForRewards = (((Integer)init_data.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS)) != 1);
		}
		catch (Exception ignored)
		{

		}

		AdSystem.GetInstance().AddListener(adsystemService);

		// Initialize providers and Video service delegates.
		List<IVideoService> providers = Provider.BuildAll(Parameters.EModule.VIDEO, init_data, IVideoService.class);
		videoServices = providers.toArray(new IVideoService[providers.size()]);

		for (IVideoService provider : videoServices)
		{
			provider.VideoAddListener(serviceListener);
		}

		// Automatic video loading is enabled only if VIDEO_AUTOMATIC_LOADING is set to one.
		automaticVideoLoading = init_data.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING)
				&& ((Integer)init_data.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING)) == 1;

		// Replays a player ID delivered before this module existed.
		String currentPlayerId = AdSystem.GetInstance().GetPlayerId();
		if (currentPlayerId != null)
		{
			adsystemService.OnPlayerIdSet(currentPlayerId);
		}

		PostInit();
	}

	/**
	 * Detaches from every provider and from AdSystem first, so no callbacks arrive while the state
	 * is being reset. It then swaps in empty collections, unregisters every Category from its
	 * service, and finally calls the base Release.
	 */
	@Keep
	@Override
	public void Release()
	{
		for (IVideoService provider : videoServices)
		{
			provider.VideoRemoveListener(serviceListener);
		}

		AdSystem.GetInstance().RemoveListener(adsystemService);

		listeners = new Delegates<>();
		videoServices = new IVideoService[] {};
		priorities = new LinkedList<>();
		synchronized (videoCategoriesByProviders)
		{
			for (VideoCategories categories : videoCategoriesByProviders.values())
			{
				categories.RemoveAllCategories();
			}
			videoCategoriesByProviders.clear();
		}

		super.Release();
	}

	/**
	 * Walks providers in priority order. With a category, only providers whose table holds that
	 * category are asked; with null, each provider is asked about a null id.
	 */
	@Keep
	public boolean IsAvailable(@Nullable String category)
	{
		for (IVideoService provider : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable())
				{
					return true;
				}
			}
			else
			{
				if (provider.VideoAvailable(null))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Shows from the first provider that has something ready. If nothing is ready or the show
	 * returns false, listeners get OnVideoOpenFailed with provider UNKNOWN and an AdUnitId built
	 * from "" and the category; for example, Show("bonus") with nothing loaded reports
	 * AdUnitId("", "bonus").
	 */
	@Keep
	public void Show(@Nullable String category)
	{
		boolean result = false;

		for (IVideoService provider : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable())
				{
					result = videoCategory.VideoShow();
					break;
				}
			}
			else
			{
				if (provider.VideoAvailable(null))
				{
					result = provider.VideoShow(null);
					break;
				}
			}
		}

		if (!result)
		{
			serviceListener.OnVideoOpenFailed(Parameters.EProviders.UNKNOWN, new AdUnitId("", (category != null) ? category : ""), new HashMap<String, String>());
		}
	}

	/**
	 * Queues the request while a player ID is awaited. A null category loads everything; otherwise
	 * each initialized prioritized provider that has the category loads it. found is set only in
	 * that last case, so a category held only by uninitialized providers also ends in the error
	 * log.
	 */
	@Keep
	public void Load(@Nullable String category)
	{
		if (DelayVideoLoadIfPlayerIdNotSet(category))
		{
			Log.d("AdSystem: Video", "Player ID not set - delaying video load for category '" + category + "'.");
			return;
		}

		// If category is not specified, always mark AdUnitId as found.
		boolean found = (category == null);

		if (category == null)
		{
			LoadAll();
		}
		else
		{
			for (IVideoService provider : priorities)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				if (!provider.IsInitializedForVideos())
				{
					Log.d("AdSystem: Video", "Tried to request video load from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
				}
				else if (videoCategory != null)
				{
					videoCategory.VideoLoad();
					found = true;
				}
			}
		}

		if (!found)
		{
			Log.e("AdSystem: Video", "Received video load request for non-existent category '" + category + "'! Ignoring.");
		}
	}

	/**
	 * Uses the same search as IsAvailable and returns the currency from the first match, or null.
	 */
	@Keep
	@Nullable
	public String GetRewardCurrency(@Nullable String category)
	{
		for (IVideoService provider : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable())
				{
					return videoCategory.GetRewardCurrency();
				}
			}
			else
			{
				if (provider.VideoAvailable(null))
				{
					return provider.GetRewardCurrency(null);
				}
			}
		}

		return null;
	}

	/**
	 * Uses the same search as IsAvailable and returns the amount from the first match, or 0.
	 */
	@Keep
	public float GetRewardAmount(@Nullable String category)
	{
		for (IVideoService provider : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable())
				{
					return videoCategory.GetRewardAmount();
				}
			}
			else
			{
				if (provider.VideoAvailable(null))
				{
					return provider.GetRewardAmount(null);
				}
			}
		}

		return 0f;
	}

	/**
	 * Looks up the OBLATEC provider among all built services, not only the prioritized ones, and
	 * applies the setting to every id in its matching category. Nothing happens if the provider or
	 * the category is missing. The four setters below follow the same pattern.
	 */
	@Keep
	public void OblatecSetIconPosition(EOblatecIconPosition positionIndex, int offsetXPercentage, int offsetYPercentage, String category)
	{
		Oblatec oblatec = (Oblatec)GetProvider(Parameters.EProviders.OBLATEC);
		if (oblatec != null)
		{
			Category videoCategory = GetVideoCategory(category, oblatec);
			if (videoCategory != null)
			{
				for (AdUnitId videoId : videoCategory.GetAllVideoIds())
				{
					oblatec.SetIconPosition(positionIndex, offsetXPercentage, offsetYPercentage, videoId);
				}
			}
		}
	}

	/**
	 * Same lookup as OblatecSetIconPosition, applying the size to each id in the category.
	 */
	@Keep
	public void OblatecSetIconSize(int newValue, String category)
	{
		Oblatec oblatec = (Oblatec)GetProvider(Parameters.EProviders.OBLATEC);
		if (oblatec != null)
		{
			Category videoCategory = GetVideoCategory(category, oblatec);
			if (videoCategory != null)
			{
				for (AdUnitId videoId : videoCategory.GetAllVideoIds())
				{
					oblatec.SetIconSize(newValue, videoId);
				}
			}
		}
	}

	/**
	 * Same lookup, applying the popup type to each id in the category.
	 */
	@Keep
	public void OblatecSetRewardedPopupType(EOblatecRewardedPopupType popupType, String category)
	{
		Oblatec oblatec = (Oblatec)GetProvider(Parameters.EProviders.OBLATEC);
		if (oblatec != null)
		{
			Category videoCategory = GetVideoCategory(category, oblatec);
			if (videoCategory != null)
			{
				for (AdUnitId videoId : videoCategory.GetAllVideoIds())
				{
					oblatec.SetRewardedPopupType(popupType, videoId);
				}
			}
		}
	}

	/**
	 * Same lookup, applying the banner position to each id in the category.
	 */
	@Keep
	public void OblatecSetRewardedPopupBannerPosition(EOblatecBannerPosition bannerPosition, String category)
	{
		Oblatec oblatec = (Oblatec)GetProvider(Parameters.EProviders.OBLATEC);
		if (oblatec != null)
		{
			Category videoCategory = GetVideoCategory(category, oblatec);
			if (videoCategory != null)
			{
				for (AdUnitId videoId : videoCategory.GetAllVideoIds())
				{
					oblatec.SetRewardedPopupBannerPosition(bannerPosition, videoId);
				}
			}
		}
	}

	/**
	 * Same lookup, applying the popup icon position and offsets to each id in the category.
	 */
	@Keep
	public void OblatecSetRewardedPopupIconPosition(EOblatecIconPosition positionIndex, int offsetXPercentage, int offsetYPercentage, String category)
	{
		Oblatec oblatec = (Oblatec)GetProvider(Parameters.EProviders.OBLATEC);
		if (oblatec != null)
		{
			Category videoCategory = GetVideoCategory(category, oblatec);
			if (videoCategory != null)
			{
				for (AdUnitId videoId : videoCategory.GetAllVideoIds())
				{
					oblatec.SetRewardedPopupIconPosition(positionIndex, offsetXPercentage, offsetYPercentage, videoId);
				}
			}
		}
	}

	/**
	 * thread_safe selects which Delegates registration method is used.
	 */
	@Keep
	public void AddListener(@NonNull IVideo l, boolean thread_safe)
	{
		if (thread_safe)
		{
			listeners.AddThreadSafe(l);
		}
		else
		{
			listeners.Add(l);
		}
	}

	/**
	 * Does nothing beyond marking all categories pending while the player ID is awaited. Otherwise
	 * each prioritized provider is skipped if uninitialized, loads every category if it has
	 * categories, and is asked to load a null id if it has none.
	 */
	private void LoadAll()
	{
		if (!DelayVideoLoadIfPlayerIdNotSet(null))
		{
			for (IVideoService provider : priorities)
			{
				VideoCategories videoCategories;
				synchronized (videoCategoriesByProviders)
				{
					videoCategories = videoCategoriesByProviders.get(provider);
				}
				if (!provider.IsInitializedForVideos())
				{
					Log.d("AdSystem: Video", "Tried to request video from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
				}
				else if (videoCategories != null)
				{
					for (Category category : videoCategories.GetAllCategories())
					{
						category.VideoLoad();
					}
				}
				else
				{
					provider.VideoLoad(null);
				}
			}
		}
	}

	/**
	 * Runs from OnPlayerIdSet while pendingLoadLock is held and after playerIdWasSet is true, so
	 * the Load calls here pass the delay check instead of queuing again. Java monitors are
	 * reentrant, so their nested lock on pendingLoadLock succeeds.
	 */
	private void LoadPendingVideos()
	{
		synchronized (pendingLoadLock)
		{
			if (allCategoriesPendingLoad)
			{
				LoadAll();
			}
			else
			{
				for (String category : categoriesPendingLoad)
				{
					Load(category);
				}
			}

			// Cleared after the loads so that requests are not repeated on a later player ID
			// change.
			categoriesPendingLoad.clear();
			allCategoriesPendingLoad = false;
		}
	}

	/**
	 * Returns null for a null category, for a provider without a category table, or for a name the
	 * table does not hold.
	 */
	@Nullable
	private Category GetVideoCategory(String category, IVideoService provider)
	{
		if (category == null)
		{
			return null;
		}

		synchronized (videoCategoriesByProviders)
		{
			if (videoCategoriesByProviders.containsKey(provider))
			{
				VideoCategories categories = videoCategoriesByProviders.get(provider);
				return categories.GetCategory(category);
			}
		}

		return null;
	}

	// Passes video unit ids from VideoCategories to providers.
	private void PassVideoUnitIdsToProviders()
	{
		// Gives each prioritized provider the full id list from its table, and an empty list to
		// providers without one so that earlier ids are cleared. Providers outside priorities are
		// not updated.
		synchronized (videoCategoriesByProviders)
		{
			for (IVideoService provider : priorities)
			{
				if (videoCategoriesByProviders.containsKey(provider))
				{
					VideoCategories categories = videoCategoriesByProviders.get(provider);
					provider.SetVideoUnitIds(categories.GetAllVideoIds());
				}
				else
				{
					provider.SetVideoUnitIds(new ArrayList<AdUnitId>());
				}
			}
		}
	}

	// Parse the "adkeys" json and put valid AdUnitId entries to provider specific dictionaries.
	private void ParseVideoUnitIdsFromJSON(@NonNull JSONObject json)
	{
		// Matches each "adkeys" key to the first prioritized provider that RespondsTo it and
		// ignores keys with no match. Matched providers have their table updated or created, and
		// every provider not matched in this call then loses its table. This depends on priorities
		// having been set already.
		synchronized (videoCategoriesByProviders)
		{
			ArrayList<IVideoService> providersFromRequest = new ArrayList<>();
			JSONObject videoUnitIds = json.optJSONObject("adkeys");
			if (videoUnitIds != null)
			{
				Iterator<String> keys = videoUnitIds.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					IVideoService provider = null;
					for (IVideoService videoService : priorities)
					{
						// Only Provider instances can be asked whether they respond to a key.
						if (videoService instanceof Provider && ((Provider)videoService).RespondsTo(key))
						{
							provider = videoService;
							break;
						}
					}

					if (provider != null)
					{
						providersFromRequest.add(provider);
						JSONObject providerCategories = videoUnitIds.optJSONObject(key);
						if (videoCategoriesByProviders.containsKey(provider))
						{
							videoCategoriesByProviders.get(provider).UpdateCategories(providerCategories);
						}
						else
						{
							VideoCategories categories = new VideoCategories(providerCategories, provider, listeners);
							videoCategoriesByProviders.put(provider, categories);
						}
					}
				}
			}

			// Drops tables of providers absent from this response and unregisters their
			// categories; a response without "adkeys" drops them all.
			Iterator<Map.Entry<IVideoService, VideoCategories>> providersIterator = videoCategoriesByProviders.entrySet().iterator();
			while (providersIterator.hasNext())
			{
				Map.Entry<IVideoService, VideoCategories> providerWithCategories = providersIterator.next();
				IVideoService provider = providerWithCategories.getKey();
				VideoCategories categories = providerWithCategories.getValue();
				if (!providersFromRequest.contains(provider))
				{
					categories.RemoveAllCategories();
					providersIterator.remove();
				}
			}
		}
	}

	/**
	 * Returns true, recording the request, while player IDs are used and none has been delivered.
	 * A null category switches to loading everything and clears the named ones, which that load
	 * covers. For example, Load("a"), Load("b"), Load(null), Load("c") leaves only the
	 * all-categories flag set.
	 */
	private boolean DelayVideoLoadIfPlayerIdNotSet(String category)
	{
		synchronized (pendingLoadLock)
		{
			if (usePlayerIdForRewards && !playerIdWasSet)
			{
				if (!allCategoriesPendingLoad)
				{
					if (category == null)
					{
						allCategoriesPendingLoad = true;
						categoriesPendingLoad.clear();
					}
					else
					{
						categoriesPendingLoad.add(category);
					}
				}

				return true;
			}

			return false;
		}
	}

	/**
	 * Casts each built service to Provider and returns the first whose GetId equals the enum's
	 * int, or null.
	 */
	@Nullable
	private Provider GetProvider(Parameters.EProviders providerEnum)
	{
		for (IVideoService provider : videoServices)
		{
			Provider typedProvider = ((Provider)provider);
			if (typedProvider.GetId() == providerEnum.asInt())
			{
				return typedProvider;
			}
		}

		return null;
	}

	/**
	 * Registered on every built provider. It logs each event, adds analytics where relevant and
	 * forwards the event to the module's listeners.
	 */
	private final @NonNull IVideo serviceListener = new IVideo()
	{
		public void OnVideoLoad(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Loaded video %s, provider: %s.", id, provider_enum.GetName()));
			final Map<String, String> listenerParameters = new HashMap<>();
			listenerParameters.put(ParameterNames.PROVIDER_ENUM, String.valueOf(provider_enum.asInt()));
			// The provider's parameters are copied after PROVIDER_ENUM, so a provider value under
			// that key replaces it.
			listenerParameters.putAll(additional_parameters);
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoLoad(provider_enum, id, listenerParameters);
				}
			});
		}

		// Finds the reporting service by comparing its service name with the enum's name; if no
		// service matches, nothing is forwarded.
		public void OnVideoLoadFailed(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Failed to load video %s, provider: %s.", id, provider_enum.GetName()));
			IVideoService provider = null;
			for (IVideoService videoService : videoServices)
			{
				if (videoService.GetServiceName().equals(provider_enum.GetName()))
				{
					provider = videoService;
					break;
				}
			}
			if (provider == null)
			{
				return;
			}

			// Providers with categories report load failures through their categories.
			boolean usesCategories = false;
			synchronized (videoCategoriesByProviders)
			{
				usesCategories = videoCategoriesByProviders.containsKey(provider);
			}
			if (usesCategories)
			{
				return;
			}
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoLoadFailed(provider_enum, id, additional_parameters);
				}
			});
		}

		public void OnVideoOpen(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Opening video %s, provider: %s.", id, provider_enum.GetName()));
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoOpen(provider_enum, id, additional_parameters);
				}
			});
		}

		public void OnVideoOpenFailed(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Failed to open video %s, provider: %s.", id, provider_enum.GetName()));
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoOpenFailed(provider_enum, id, additional_parameters);
				}
			});
		}

		public void OnVideoClose(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Closed video %s, provider: %s.", id, provider_enum.GetName()));
			// Reloading starts before listeners hear about the close, and LoadAll still respects
			// the player ID delay.
			if (automaticVideoLoading)
			{
				LoadAll();
			}
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoClose(provider_enum, id, additional_parameters);
				}
			});
		}

		// Sends an "AdReward" event through the Events module when that module exists, using
		// EProviders.ADJUST's id. mediatedProvider defaults to "none", and additional_parameters
		// is copied last, so its keys override the computed ones. Listeners get the original
		// additional_parameters, not this event map.
		public void OnVideoReward(Parameters.EProviders provider_enum, String reward_name, int reward_amount, AdUnitId id, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Received reward for video %s. Reward name: %s, amount: %d, provider: %s.", id, reward_name, reward_amount, provider_enum.GetName()));
			Events events = ((Events)AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS)));
			if (events != null)
			{
				// Get mediation provider from additional parameters
				String mediatedProvider = additional_parameters.get("mediatedProvider");
				if (mediatedProvider == null)
				{
					mediatedProvider = "none";
				}

				Map<String, String> event_parameters = new HashMap<>();
				event_parameters.put("provider", provider_enum.GetName());
				event_parameters.put("adUnitId", id.GetStringId() != null ? id.GetStringId() : "");
				event_parameters.put("rewardType", reward_name != null ? reward_name : "");
				event_parameters.put("rewardAmount", Integer.toString(reward_amount));
				event_parameters.put("mediatedProvider", mediatedProvider);
				event_parameters.putAll(additional_parameters);
				events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", event_parameters, null);
			}

			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoReward(provider_enum, reward_name, reward_amount, id, additional_parameters);
				}
			});
		}

		public void OnVideoProviderInitialized(Parameters.EProviders provider_enum, Map<String, String> additional_parameters)
		{
			Log.d("AdSystem: Video", String.format("Initialized provider %s.", provider_enum.GetName()));
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoProviderInitialized(provider_enum, additional_parameters);
				}
			});
		}

		// Sends an "AdImpression" event the same way as rewards. Listeners get a copy of
		// additional_parameters with "adUnitId" set to the string id, which replaces any value the
		// provider sent under that key.
		public void OnVideoImpressionSuccess(Parameters.EProviders provider_enum, AdUnitId id, Map<String, String> additional_parameters)
		{
			// Get mediation provider from additional parameters
			String mediatedProvider = additional_parameters.get("mediatedProvider");
			if (mediatedProvider == null)
			{
				mediatedProvider = "none";
			}

			final String adUnitId = id.GetStringId() != null ? id.GetStringId() : "";
			Log.d("AdSystem: Video", String.format("Successful video impression. Video: %s, provider: %s, mediated provider: %s.", id, provider_enum.GetName(), mediatedProvider));
			Events events = (Events)AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
			if (events != null)
			{
				Map<String, String> event_parameters = new HashMap<>();
				event_parameters.put("provider", provider_enum.GetName());
				event_parameters.put("adUnitId", adUnitId);
				event_parameters.put("mediatedProvider", mediatedProvider);
				event_parameters.putAll(additional_parameters);
				events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", event_parameters, null);
			}

			final Map<String, String> listenerParameters = new HashMap<>(additional_parameters);
			listenerParameters.put("adUnitId", adUnitId);
			listeners.ForEach(new Delegates.Action<IVideo>()
			{
				@Override
				public void perform(@NonNull IVideo listener)
				{
					listener.OnVideoImpressionSuccess(provider_enum, id, listenerParameters);
				}
			});
		}
	};

	/**
	 * Only OnPlayerIdSet does anything; the other lifecycle callbacks are empty.
	 */
	private final @NonNull AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
	{
		@Override
		public void OnCreate()
		{

		}

		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data)
		{

		}

		@Override
		public void OnResume()
		{

		}

		@Override
		public void OnPause()
		{

		}

		@Override
		public void OnStart()
		{

		}

		@Override
		public void OnStop()
		{

		}

		@Override
		public void OnDestroy()
		{

		}

		// Ignored when player IDs are not used; in that case loads are never delayed. It acts on
		// the first delivery or on a changed value, compared null-safely, so a first null still
		// counts. It tells every built service about the new ID and then releases pending loads
		// under the same lock.
		@Override
		public void OnPlayerIdSet(String player_id)
		{
			Log.d("AdSystem: Video", "OnPlayerIdSet: Received new player ID: \"" + player_id + "\".");
			if (!usePlayerIdForRewards)
			{
				Log.d("AdSystem: Video", "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
				return;
			}

			synchronized (pendingLoadLock)
			{
				if (!playerIdWasSet || (playerId == null ? player_id != null : !playerId.equals(player_id)))
				{
					playerIdWasSet = true;
					playerId = player_id;
					Log.d("AdSystem: Video", "OnPlayerIdSet: Updated player ID.");
					for (IVideoService service : videoServices)
					{
						service.VideoOnPlayerIdChanged(player_id);
					}
					LoadPendingVideos();
				}
				else
				{
					Log.d("AdSystem: Video", "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
				}
			}
		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String remote_push_notifications_token)
		{

		}

		@Override
		public void OnAdvertisingIdReceived()
		{

		}
	};

	/**
	 * Splits the "Video" value on commas and pipes, so "a,b|c" gives ["a", "b", "c"]. Each name
	 * maps to the first built service that RespondsTo it, and a name listed twice adds that
	 * provider twice. Unknown names are logged only at the ALL log level. An empty or missing
	 * value leaves priorities empty.
	 */
	@Override
	public void Refresh(int requestId, @NonNull JSONObject json)
	{
		// Parse provider priorities and save parsed priorities
		String provider_keys = json.optString("Video");
		List<IVideoService> new_priorities = new LinkedList<>();
		if (!provider_keys.isEmpty())
		{
			String[] servers = provider_keys.split("[,|]");
			for (String server : servers)
			{
				IVideoService found = null;
				for (IVideoService provider : videoServices)
				{
					if (((Provider)provider).RespondsTo(server))
					{
						found = provider;
						break;
					}
				}

				if (found != null)
				{
					new_priorities.add(found);
				}
				else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				{
					Log.e("AdSystem: Video", "System received request for video from unknown provider: " + server);
				}
			}
		}
		// The order is replaced wholesale before parsing, because ParseVideoUnitIdsFromJSON only
		// matches "adkeys" against the prioritized providers.
		priorities = new_priorities;

		// Tables must be rebuilt before their ids are passed to providers, and both must happen
		// before any automatic load uses them.
		ParseVideoUnitIdsFromJSON(json);
		PassVideoUnitIdsToProviders();

		if (automaticVideoLoading)
		{
			LoadAll();
		}
	}

	@Override
	public void RefreshFromCache(@NonNull JSONObject json, long savedOn, long savedUptime)
	{
		// Cache timestamps are not used, so a cached response is applied like a fresh one with
		// request id 0.
		Refresh(0, json);
	}

	@Override
	@NonNull
	public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject json, boolean isExtended)
	{
		// Provider parameters are added only to extended queries. The passed object is modified
		// and then returned.
		if (isExtended)
		{
			Utils.JSONExtendParams(json, videoServices);
		}

		return json;
	}
}
