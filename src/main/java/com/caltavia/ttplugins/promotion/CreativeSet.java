/*
 * Represents one downloadable bundle of creatives for an ad unit. It parses the archive URL, the
 * priorities and the resource file names from JSON, then downloads the archive and unpacks it into
 * the unit's cache directory. AdUnit.loadFromJson builds each set and passes it the unit's md5.txt
 * text; download later appends this set's URL hash to that same file, which is how the next load
 * recognises the set as already on disk. AdUnit.verifyOnDisk can also clear existsOnDisk.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPEnums;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.ZipDecompress;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreativeSet {

    public final TTPAppInfo appInfo;

    public final ArrayList<String> resourceFiles;
    /**
     * Integer keys parsed from the JSON priorities object, so {"1": 3, "2": 5} becomes {1→3, 2→5}.
     */
    public final HashMap<Integer, Integer> priorities;
    public final TTPHttpConnectorFactory connectorFactory;
    public final TTPFileUtils fileUtils;

    public String compressedResourcesUrl;
    public boolean selected;
    public boolean existsOnDisk;
    public JSONObject json;

    public CreativeSet(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        this.resourceFiles = new ArrayList<>();
        this.fileUtils = new TTPFileUtils();
        this.selected = false;
        this.priorities = new HashMap<>();
        this.connectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
    }

    /**
     * Keeps a reference to the given JSON rather than a copy, so toJson later writes into that
     * same object. Returns false when the archive URL, the priorities object or every resource is
     * missing, or when a priority does not parse. A JSONException thrown elsewhere in the block is
     * logged, and the method still continues to the md5 check and returns true.
     */
    public boolean loadFromJson(JSONObject json, String md5FilesList){
        try {
            this.resourceFiles.clear();
            this.priorities.clear();
            this.json = json;
            this.compressedResourcesUrl = json.optString("compressedResources");

            if (this.compressedResourcesUrl == null || this.compressedResourcesUrl.isEmpty()) {
                Log.e("CreativeSet", "creative set does not contain a link to resources zip. will ignore it.");
                return false;
            }

            JSONObject jsonPriorities = json.optJSONObject("priorities");

            if (jsonPriorities == null) {
                Log.e("CreativeSet", "could not parse priorities object in creative set json. will not display this creative set.");
                return false;
            }


            Iterator<String> keys = jsonPriorities.keys();
            while (keys.hasNext())
                try {
                    String key = keys.next();
                    // A non-integer value throws JSONException and a non-numeric key throws
                    // NumberFormatException from Integer.valueOf; either one rejects the whole set
                    // and leaves priorities partly filled.
                    Integer value = jsonPriorities.getInt(key);
                    this.priorities.put(Integer.valueOf(key), value);
                } catch (JSONException e) {
                    Log.e("CreativeSet", "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                } catch (NumberFormatException e) {
                    Log.e("CreativeSet", "could not parse priorities object in creative set json. will not display this creative set. Exception - " + e.getMessage());
                    return false;
                }

            // Starts from the stored flag; the md5 check below can only raise it to true.
            this.existsOnDisk = json.optBoolean("existsOnDisk", false);
            json.optString("mediaType");
            JSONObject resources = this.json.optJSONObject("resources");
            if (resources != null) {
                Iterator<String> i = resources.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    // Each entry except crc32 whose value is a non-empty string becomes a file
                    // name that AdUnit.verifyOnDisk later checks for.
                    if (!key.equals("crc32")) {
                        String name = resources.getString(key);
                        if ((name != null) && (!name.isEmpty())) {
                            this.resourceFiles.add(resources.getString(key));
                        }
                    }
                }
            }

            if (this.resourceFiles.size() == 0) {
                Log.e("CreativeSet", "creative set does not contain any resources. will not download.");
                return false;
            }
        } catch (JSONException e) {
            Log.e("CreativeSet", "failed to read CreativeSet from json object, exception: " + e.getMessage());
        }
        // A substring test on the whole comma-joined md5.txt text: the set counts as on disk when
        // the MD5 of its archive URL appears anywhere in it.
        if ((md5FilesList != null) && (md5FilesList.contains(TTPUtils.md5(compressedResourcesUrl)))) {
            this.existsOnDisk = true;
        }
        return true;
    }

    /**
     * Writes both flags into the JSON object shared with loadFromJson and returns it; returns null
     * only if a put throws.
     */
    public JSONObject toJson() {
        Log.e("CreativeSet", "robin: toJson mSelected: " + this.selected + " mExistsOnDisk: " + this.existsOnDisk + " this: " + this);

        try {
            this.json.put("selected", this.selected);
            this.json.put("existsOnDisk", this.existsOnDisk);
        } catch (JSONException e) {
            Log.e("CreativeSet", "failed to build json object, exception: " + e.getMessage());
            return null;
        }
        return this.json;
    }



    /**
     * Same canonical-path containment test as in AdUnit, with a null name treated as outside.
     */
    private static boolean isInsideDirectory(String baseDirectory, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(baseDirectory).getCanonicalPath();
            String target = new File(baseDirectory, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns ALREADY_EXISTS without any network access when the set is marked on disk. Otherwise
     * it downloads, unzips, deletes the archive and records the URL hash, and returns FAILED at
     * the first step that fails.
     */
    public TTPEnums.DownloadStatus download(String adUnitName){
        Log.e("CreativeSet", "robin: startDownload adUnitName: " + adUnitName + " mExistsOnDisk: " + existsOnDisk + " this:" +this);

        if (existsOnDisk) {
            return TTPEnums.DownloadStatus.ALREADY_EXISTS;
        }

        // The unit name becomes a directory under the cache, so names that resolve outside the
        // adUnits directory are refused before anything is created.
        if (!isInsideDirectory(appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits", adUnitName)) {
            Log.e("CreativeSet", "invalid adUnit name for download - " + adUnitName);
            return TTPEnums.DownloadStatus.FAILED;
        }

        String adUnitDirectory = appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitName;
        this.fileUtils.makeDir(adUnitDirectory);

        HttpConnector connector = connectorFactory.createHttpConnector();

        if (compressedResourcesUrl != null) {
        	
        	// The query is stripped only to derive the archive's file name; the full URL, query
        	// included, is still what gets downloaded.
        	String urlWithoutQuery = compressedResourcesUrl;
        	
        	if( compressedResourcesUrl.contains("?") ) {
        		urlWithoutQuery = compressedResourcesUrl.substring(0, compressedResourcesUrl.indexOf('?'));
        	}

            // Download and check status
            if (!connector.startDownload(compressedResourcesUrl, adUnitDirectory)) {
                Log.e("CreativeSet", "failed to download zip file for adUnit - " + adUnitName);
                Log.e("CreativeSet", "robin: startDownload 1 adUnitName: " + adUnitName + " mExistsOnDisk: " + existsOnDisk);

                return TTPEnums.DownloadStatus.FAILED;
            }
            // Expects the archive under the last path segment of the URL, so …/packs/set1.zip?v=2
            // gives <unit dir>/set1.zip.
            String archiveFullPath = adUnitDirectory + "/" + urlWithoutQuery.substring(urlWithoutQuery.lastIndexOf('/') + 1);

            // Unpack process
            ZipDecompress zipDecompress = new ZipDecompress(archiveFullPath, adUnitDirectory);
            if (!zipDecompress.unzip()) {
                Log.e("CreativeSet", "failed to create resources for adUnit - " + adUnitName + " - from zip file.");
                // The archive is deleted after both a failed and a successful unzip, so it does
                // not stay in the unit directory.
                this.fileUtils.removeFile(archiveFullPath);
                Log.e("CreativeSet", "robin: startDownload 2 adUnitName: " + adUnitName + " mExistsOnDisk: " + existsOnDisk);

                return TTPEnums.DownloadStatus.FAILED;
            }

            this.fileUtils.removeFile(archiveFullPath);

            String md5FilePath = adUnitDirectory + "/md5.txt";
            String md5sInFile = null;
            if (this.fileUtils.isFileExist(md5FilePath))
                md5sInFile = this.fileUtils.getStringFromFile(md5FilePath);
            // Appends with a comma when the file already has content, so several sets of one unit
            // share one md5.txt; "h1" becomes "h1,h2".
            if ((md5sInFile != null) && (!md5sInFile.isEmpty())) {
                this.fileUtils.saveStringToFile(md5FilePath, md5sInFile + "," + TTPUtils.md5(compressedResourcesUrl));
            } else {
                this.fileUtils.saveStringToFile(md5FilePath, TTPUtils.md5(compressedResourcesUrl));
            }
            // Set only after every step has succeeded; a fresh AdUnit.loadFromJson reaches the
            // same flag through the md5 check.
            this.existsOnDisk = true;
            Log.e("CreativeSet", "robin: startDownload 4 adUnitName: " + adUnitName + " mExistsOnDisk: " + existsOnDisk);

            return TTPEnums.DownloadStatus.SUCCEEDED;
        }
        Log.e("CreativeSet", "internal error - got to download process although there is no link to resources zip. adUnitId - " + adUnitName);
        Log.e("CreativeSet", "robin: startDownload 3 adUnitName: " + adUnitName + " mExistsOnDisk: " + existsOnDisk);

        return TTPEnums.DownloadStatus.FAILED;
    }

}
