package com.caltavia.ttplugins.promotion;

import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPEnums;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionPageLoader {
	private static final String LOG_TAG = "PromotionPage";

	public String type;
	public String location;
	public String skinUrl;
	public final HashMap<String, Pair<Integer, Integer>> minMaxAdUnits;
	public final ArrayList<AdUnit> adUnits;
	public final String cacheDir;
	public boolean loaded;
	public JSONObject json;

	public final AdUnitManager adUnitBuilder;
	public final PromotionPageImpl listener;
	public final TTPFileUtils fileUtils;
	public final TTPHttpConnectorFactory httpConnectorFactory;

	public PromotionPageLoader(TTPServiceManager.ServiceMap services, AdUnitManager adUnitBuilder, PromotionPageImpl listener) {
		this.adUnitBuilder = adUnitBuilder;
		TTPAppInfo appInfo = services.getService(TTPAppInfo.class);
		this.httpConnectorFactory = services.getService(TTPHttpConnectorFactory.class);
		this.adUnits = new ArrayList();
		this.fileUtils = new TTPFileUtils();
		this.cacheDir = appInfo.getCacheDir() + "/ttpsdk" + "/promoPage" + "/";
		this.minMaxAdUnits = new HashMap<>();
		this.loaded = false;
		this.listener = listener;
	}

	public final boolean parseConfig(JSONObject promotion) {
		synchronized (adUnits) {
			adUnits.clear();
		}
		minMaxAdUnits.clear();

		try {
			// Copied through toString so that later edits made by toJson do not touch the caller's
			// object.
			json = new JSONObject(promotion.toString());
			JSONObject promo = json.optJSONObject("promotionPage");
			if (promo == null) {
				Log.e(LOG_TAG, "a promotion page was set without a valid json - missing the promotionPage json " +
						"object. Will not load promotion page for this location");
				return false;
			}

			type = promo.optString("type");
			if (type == null || type.isEmpty()) {
				type = "campaign";
			}

			skinUrl = promo.optString("skinUrl");
			if (skinUrl == null || skinUrl.isEmpty()) {
				Log.e(LOG_TAG, "skin url is empty");
				return false;
			}

			JSONArray minMaxArray = promo.optJSONArray("minMaxAdUnitToDownload");
			if (minMaxArray == null || minMaxArray.length() == 0) {
				// With no minMax list, only "campaign" is required: at least 1 and at most 2
				// units.
				minMaxAdUnits.put("campaign", new Pair<>(1, 2));
			} else {
				for (int i = 0; i < minMaxArray.length(); i++) {
					JSONObject minMaxItem = minMaxArray.getJSONObject(i);
					String type = minMaxItem.getString("type");
					int min = minMaxItem.getInt("min");
					int max = minMaxItem.getInt("max");
					minMaxAdUnits.put(type, new Pair<>(min, max));
				}
			}

			JSONArray adUnitArray = promo.optJSONArray("adUnits");
			if (adUnitArray == null || adUnitArray.length() <= 0) {
				Log.e(LOG_TAG, "adUnits component null or empty in server response. Will not continue to handle promotion " +
						"page for promotion type - " + this.location);
				return false;
			}

			synchronized (adUnits) {
				for (int i = 0; i < adUnitArray.length(); i++) {
					// Entries for which the builder returns null are dropped without failing the
					// parse.
					AdUnit adUnit = adUnitBuilder.getOrCreateAdUnit(adUnitArray.getJSONObject(i));
					if (adUnit != null) {
						adUnits.add(adUnit);
					}
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "faild to read AdUnit from json object, exception: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * True only when every configured type has at least its min of selected, eligible units. A
	 * type with none counts as zero and fails.
	 */
	public final boolean isReady() {
		if (adUnits.isEmpty()) {
			return false;
		}

		// May remove units and rewrite the cache file before counting.
		removeInstalledAdUnits();
		Integer count;
		HashMap<String, Integer> categoryCount = new HashMap<>();
		synchronized (adUnits) {
			for (AdUnit adUnit : adUnits) {
				if (adUnit.selected && adUnit.isEligible()) {
					count = categoryCount.get(adUnit.adType) != null ? categoryCount.get(adUnit.adType) : 0;
					categoryCount.put(adUnit.adType, count + 1);
				}
			}
		}

		for (String minMaxType : minMaxAdUnits.keySet()) {
			if (categoryCount.containsKey(minMaxType)) {
				if (categoryCount.get(minMaxType) < minMaxAdUnits.get(minMaxType).first) {
					Log.e("JohnDoe","isAdUnitReady return false 3");
					return false;
				}
			} else {
				Log.e("JohnDoe","isAdUnitReady return false 2 minMaxType: " + minMaxType);

				return false;
			}
		}
		return true;
	}

	/**
	 * Writes the current fields back into the stored json in place and returns that same object.
	 * Gives an empty object if nothing was parsed, and null on a JSON error.
	 */
	public final JSONObject toJson() {
		if (json == null) {
			return new JSONObject();
		}
		try {
			JSONObject promo = json.getJSONObject("promotionPage");

			promo.put("skinUrl", skinUrl);
			promo.put("type", type);

			JSONArray minMaxArray = new JSONArray();
			for (Map.Entry<String, Pair<Integer, Integer>> pair : minMaxAdUnits.entrySet()) {
				JSONObject minMaxItem = new JSONObject();
				minMaxItem.put("type", pair.getKey());
				minMaxItem.put("min", pair.getValue().first);
				minMaxItem.put("max", pair.getValue().second);
				minMaxArray.put(minMaxItem);
			}

			promo.put("minMaxAdUnitToDownload", minMaxArray);

			JSONArray adUnitJsonArray = new JSONArray();
			synchronized (adUnits) {
				Iterator<AdUnit> itAdUnit = adUnits.iterator();
				while (itAdUnit.hasNext()) {
					AdUnit adUnit = itAdUnit.next();
					JSONObject adUnitjson = adUnit.toJson();
					if (adUnitjson != null) {
						adUnitJsonArray.put(adUnitjson);
					}
				}
			}

			promo.put("adUnits", adUnitJsonArray);

			return json;
		} catch (JSONException e) {
			Log.e(LOG_TAG,
					"failed to build json object, exception: " + e.getMessage());
		}
		return null;
	}

	public final synchronized void loadPromotion(String location, boolean ignoreGroup, HashMap<String, Integer> initialLoadedMap) {
		// Only a rule-based pass clears previous selections; the fallback pass keeps them and
		// skips units already selected.
		if (!ignoreGroup) {
			synchronized (adUnits) {
				for (Iterator<AdUnit> it = adUnits.iterator(); it.hasNext(); ) {
					AdUnit adUnit = it.next();
					adUnit.selected = false;
				}
			}
		}

		// Units are bucketed by priority. Buckets are tried in ascending key order, and within a
		// bucket in random order.
		HashMap<Integer, List<AdUnit>> groupedAdUnitMap = new HashMap<Integer, List<AdUnit>>();
		for (Iterator<AdUnit> it = adUnits.iterator(); it.hasNext(); ) {
			AdUnit adUnit = it.next();

			// we only want to check the logic below if we are trying to load ad units according to rules
			if (!ignoreGroup) {
				if (adUnit.bundleId != null && adUnit.elephant != null && adUnit.elephant.isLocalApp(adUnit.bundleId)) {
					adUnit.installed = true;
				} else {
					adUnit.installed = false;
				}

				if (!adUnit.isEligible()) {
					continue;
				}
			} else  { // if this adUnit belong to the app then no point trying to download it when we are ignoring other adUnits
				if (adUnit.bundleId != null && adUnit.bundleId.equals(adUnit.appInfo.getAppId())) {
					continue;
				}
			}

			int linePriority = adUnit.priority;
			List<AdUnit> groupedAdUnits = groupedAdUnitMap.get(linePriority);
			if (groupedAdUnits == null) {
				groupedAdUnits = new ArrayList<AdUnit>();
			}
			groupedAdUnits.add(adUnit);
			groupedAdUnitMap.put(linePriority, groupedAdUnits);
		}

		HashMap<String, Integer> categoryCount;
		if (initialLoadedMap == null) {
			categoryCount = new HashMap<String, Integer>();
		} else {
			// The caller's map is updated in place, so counts from the first pass carry into the
			// fallback pass.
			categoryCount = initialLoadedMap;
		}

		// sort all the keys of grouped ad units by their priorities
		List<Integer> groupedAdUnitKeys = new ArrayList<Integer>(groupedAdUnitMap.keySet());
		Collections.sort(groupedAdUnitKeys);

		for (Integer groupedAdUnitKey : groupedAdUnitKeys) {

			List<AdUnit> groupedAdUnits = groupedAdUnitMap.get(groupedAdUnitKey);
			assert (groupedAdUnits != null);

			// we want to shuffle the lines left to try and load from for every load attempt.
			while (!groupedAdUnits.isEmpty()) {
				int index = 0;
				if (groupedAdUnits.size() > 1) {
					// no need to create a pseudo-random variable if we only have one
					index = new Random().nextInt(groupedAdUnits.size());
				}

				AdUnit adUnit = groupedAdUnits.remove(index);

				// check that we have any minMax definitions in the location. We should, unless we got null in the first place
				Pair<Integer, Integer> minMaxPair = minMaxAdUnits.get(adUnit.adType);
				// Types without a minMax entry are never downloaded.
				if (minMaxPair == null) {
					continue;
				}

				// check that we haven't reached the max of lines of this type.
				// When ignoring group settings, also skip once the min amount is reached
				Integer loadedCount = categoryCount.get(adUnit.adType);
				if (loadedCount == null) {
					loadedCount = 0;
				}
				// A type stops taking units at its max; in the fallback pass it already stops at
				// its min.
				if (minMaxPair.second <= loadedCount ||
					(ignoreGroup && minMaxPair.first <= loadedCount)) {
					continue;
				}

				if (ignoreGroup && adUnit.selected) {
					continue;
				}
				// Starts as FAILED so a skipped unit (ineligible, or minOS above the device SDK)
				// is not counted.
				TTPEnums.DownloadStatus status = TTPEnums.DownloadStatus.FAILED;

				// when ignoring group settings, ad units of other apps are downloaded without the eligibility check
				if ((ignoreGroup && !(adUnit.bundleId != null && adUnit.bundleId.equals(adUnit.appInfo.getAppId())))
						|| adUnit.isEligible()) {
					if (Build.VERSION.SDK_INT < adUnit.minOS) {
						Log.e("AdUnit", "Do not download, the device sdk is " + Build.VERSION.SDK_INT +
								", but the minimum required sdk is " + adUnit.minOS);
					} else {
						for (CreativeSet creativeSet : adUnit.creativeSets) {
							creativeSet.selected = false;
						}

						final HashSet<CreativeSet> creativeSetsLeftToSelect = new HashSet<CreativeSet>(adUnit.creativeSets);

						// find a creative set for download
						while (!creativeSetsLeftToSelect.isEmpty()) {
							CreativeSet selectedCreativeSet = null;
							if (creativeSetsLeftToSelect.size() == 1) {
								selectedCreativeSet = creativeSetsLeftToSelect.iterator().next();
							} else {
								// the plan here:
								// find the "active" cs index - the first index in the switchPriorities at which the sum of
								// the priorities up to and including it exceeds the current impression count
								int currentCsIndex = 1;
								// With no switchPriorities the first priority slot is used.
								// Otherwise a running sum picks the slot: switchPriorities [3, 5]
								// with 4 impressions gives sums 3 (not above 4) then 8, so index
								// 2; with 10 impressions no sum exceeds it, so index 3 (length +
								// 1).
								if (adUnit.switchPriorities.length > 0) {
									int prioritySum = 0;
									// if every sum stays within the impression count, the index after the last one is active
									currentCsIndex = adUnit.switchPriorities.length + 1;
									for (int i = 0; i < adUnit.switchPriorities.length; ++i) {
										prioritySum += adUnit.switchPriorities[i];
										if (prioritySum <= adUnit.impressions) {
											continue;
										}

										// if we got here, it means that the we now have the "current" cs to try to select from.
										currentCsIndex = i + 1;
										break;
									}
								}

								// We want to create a random number between 1-100, then going over
								// the creative sets filtered to the ones that are relevant for the impression count,
								// and see where the random number falls.
								// we first sum the priorities of all the creative sets for the current index, then keep the ones
								// that have a priority greater than 0 and map each to a rounded percentage of that sum
								// ((current cs priority/sum)*100). These go into a list of pairs with the cs and its percentage,
								// and the selected cs is the first one at which the running sum of percentages reaches the random value
								float prioritiesSumForCurrentCs = 0;
								for (CreativeSet cs : creativeSetsLeftToSelect) {
									prioritiesSumForCurrentCs += cs.priorities.keySet().contains(currentCsIndex) ? cs.priorities.get(currentCsIndex) : 0;
								}

								if (prioritiesSumForCurrentCs == 0) {
									// this is weird. This means that we didn't have any cs with a priority above 0 for this section -
									// this is practically an invalid ad unit. We can't do anything about this scenario
									Log.e("AdUnit", "there are no creative sets for cs priority " + currentCsIndex + "will not show.");
								} else {
									List<Pair<CreativeSet, Integer>> filteredCsList = new ArrayList<Pair<CreativeSet, Integer>>();
									for (CreativeSet cs : creativeSetsLeftToSelect) {
										int priority = cs.priorities.keySet().contains(currentCsIndex) ? cs.priorities.get(currentCsIndex) : 0;
										if (priority > 0) {
											// Rounded share of the slot total, e.g. priorities 1
											// and 2 (sum 3) give 33 and 67. A set with no entry
											// for this slot counts as 0 and is left out.
											int percentage = (int) (priority / prioritiesSumForCurrentCs * 100 + 0.5);
											filteredCsList.add(new Pair<CreativeSet, Integer>(cs, percentage));
										}
									}

									if (filteredCsList.size() == 0) {
										// this is kind of weird, we got here but still don't have any filtered cs.
									} else if (filteredCsList.size() == 1) {
										selectedCreativeSet = filteredCsList.get(0).first;
									} else {
										// The draw is in 1..100 and lands on the first set whose
										// cumulative percentage reaches it. Rounding can leave the
										// total below 100 (three equal priorities give 33 each,
										// 99), so a draw of 100 can match none.
										int randomValue = new Random().nextInt(100) + 1;
										int offset = 0;
										for (Pair<CreativeSet, Integer> csPair : filteredCsList) {
											offset += csPair.second;
											if (offset >= randomValue) {
												selectedCreativeSet = csPair.first;
												break;
											}
										}
										// this isn't really supposed to happen, but just in case...
										if (selectedCreativeSet == null) {
											Object[] creativeSets = creativeSetsLeftToSelect.toArray();
											assert (creativeSets != null);
											// Falls back to the last element of the remaining sets
											// in HashSet iteration order, not the last entry of
											// the filtered list.
											selectedCreativeSet = (CreativeSet) creativeSets[creativeSets.length - 1];
										}
									}
								}
							}

							if (selectedCreativeSet == null) {
								status = TTPEnums.DownloadStatus.FAILED;
								break;
							} else {
								status = selectedCreativeSet.download(adUnit.adUnitId);

								if (status == TTPEnums.DownloadStatus.SUCCEEDED || status == TTPEnums.DownloadStatus.ALREADY_EXISTS) {
									selectedCreativeSet.selected = true;
									break;
								} else {
									// A set that failed to download is dropped and another is
									// drawn; when none are left, status keeps the last failure.
									creativeSetsLeftToSelect.remove(selectedCreativeSet);
								}
							}
						}
					}
				}

				if (status == TTPEnums.DownloadStatus.ALREADY_EXISTS || status == TTPEnums.DownloadStatus.SUCCEEDED) {
					adUnit.selected = true;
					categoryCount.put(adUnit.adType, loadedCount + 1);
				}

				// loaded is set at most once per loader. An ALREADY_EXISTS result does not set it,
				// so the listener is not notified from here for content that was already cached.
				if (hasMinAdUnits(categoryCount) && !loaded) {
					// Adjust loaded flag and notify listener if status is not ALREADY_EXISTS
					if (status != TTPEnums.DownloadStatus.ALREADY_EXISTS) {
						loaded = true;
						listener.onPromotionLoaded(location);
						// when ignoring group settings, stop as soon as the page is loaded
						if (ignoreGroup) {
							return;
						}
					}
				}
			}
		}
		// Reached only after every bucket is drained, so the listener can be notified here even
		// when it was already notified inside the loop.
		if (hasMinAdUnits(categoryCount)) {
			listener.onPromotionLoaded(location);
		} else if (!ignoreGroup && !this.type.equalsIgnoreCase("campaign")) {
			Log.v(LOG_TAG, "could not load ad units that apply to " + location + " rules. Will now select any adUnit according to priority.");
			// Runs at most once per load: the nested call has ignoreGroup true and cannot recurse
			// again. Types equal to "campaign" (any case) never get this fallback.
			loadPromotion(location, true, categoryCount);
		} else {
			Log.e(LOG_TAG, "failed to load PromotionPage for location: " + location + ", because the minimum adunits of all types wasn't reached");
			listener.onPromotionLoadFailed(location);
		}
	}

	/**
	 * A type missing from the map counts as 0. Types in the map without a minMax entry are
	 * ignored.
	 */
	public final boolean hasMinAdUnits(HashMap<String, Integer> adUnitsCount) {
		for (Map.Entry<String, Pair<Integer, Integer>> pair : minMaxAdUnits.entrySet()) {
			Integer sum = adUnitsCount.get(pair.getKey());
			if (sum == null) {
				sum = 0;
			}
			if (sum < pair.getValue().first) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every unit whose id matches gets an impression, once per occurrence of the id. Impressions
	 * shift which creative set priority slot is used on later loads.
	 */
	public final void refreshAdUnits(ArrayList impressedAdUnitsId) {
		for (String id : (Iterable<String>) impressedAdUnitsId) {
			synchronized (adUnits) {
				for (Iterator<AdUnit> it = adUnits.iterator(); it.hasNext(); ) {
					AdUnit adUnit = it.next();

					if (id.compareTo(adUnit.adUnitId) == 0) {
						adUnit.recordImpression();
					}
				}
			}
		}
	}

	public final void removeInstalledAdUnits() {
		if (!adUnits.isEmpty()) {
			ArrayList adUnitsToRemove = new ArrayList();
			synchronized (adUnits) {
				for (Iterator<AdUnit> it = adUnits.iterator(); it.hasNext(); ) {
					AdUnit adUnit = it.next();

					// Only selected units are re-checked. installed is refreshed before isEligible
					// is asked.
					if (adUnit.selected) {
						if (adUnit.bundleId != null && adUnit.elephant != null && adUnit.elephant.isLocalApp(adUnit.bundleId)) {
							adUnit.installed = true;
						} else {
							adUnit.installed = false;
						}

						if (!adUnit.isEligible()) {
							adUnitsToRemove.add(adUnit);
						}
					}
				}
			}

			if (adUnitsToRemove.size() > 0) {
				Log.v(LOG_TAG, "filterInstalledAdUnits: remove " + adUnitsToRemove.size() + " AdUnit[s].");
				synchronized (adUnits) {
					adUnits.removeAll(adUnitsToRemove);
				}
				// The cache is rewritten only when at least one unit was removed, under
				// cacheDir/location/content.json.
				String toSave = toJson().toString();
				fileUtils.saveStringToFile(cacheDir + this.location + "/content.json", toSave);
			}
		}
	}
}
