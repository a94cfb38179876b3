/*
 * Reads a component's name, version and download URLs from JSON and groups the URLs into
 * subcomponents, then records download progress for that component. getAllUrls flattens the URLs
 * of every subcomponent in list order. As files arrive, putFile maps each URL to its downloaded
 * File and addDownloadedBytes keeps a running byte count. SubcomponentInfo is a non-static inner
 * class, so it reads the key names from its enclosing ComponentInfo.
 */
package com.paypal.merchant.sdk.readers.device;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON representations of components to extract component info
 */
public class ComponentInfo {

    private final String nameKey = "name";
    private final String versionKey = "version";
    private final String urlsKey = "urls";
    private final String subcomponentsKey = "subcomponents";

    private ArrayList<SubcomponentInfo> subcomponents;
    private ArrayList<String> urls;
    private String name;
    private String version;
    /**
     * Running total of bytes; as an int sum it wraps to negative past Integer.MAX_VALUE.
     */
    private int downloadedBytes;
    /**
     * Null until the first putFile call, so getFiles may return null, while getFileCount reports
     * 0.
     */
    private HashMap<String, File> files;


    /**
     * A component lists either "urls" or "subcomponents". Direct URLs become one unnamed
     * subcomponent, so getAllUrls reads both shapes alike; a component with neither has no URLs.
     * A JSONException stops parsing and keeps the subcomponents added so far.
     */
    public ComponentInfo(JSONObject jsonComponent) {

        subcomponents = new ArrayList<>();

        try {

            // optString returns an empty string, not null, when the key is absent.
            name = jsonComponent.optString(nameKey);
            version = jsonComponent.optString(versionKey);
            JSONArray urls = jsonComponent.optJSONArray(urlsKey);
            JSONArray subcomponents = null;
            // The subcomponents array is read only when urls is absent, so urls wins if the JSON
            // has both.
            if (null == urls) {
                subcomponents = jsonComponent.optJSONArray(subcomponentsKey);
            }

            if (null == urls && null != subcomponents) {
                for (int i = 0; i < subcomponents.length(); i++) {
                    this.subcomponents.add(new SubcomponentInfo(subcomponents.getJSONObject(i)));
                }

            } else if (null != urls) {
                this.urls = new ArrayList<>();
                for (int i = 0; i < urls.length(); i++) {
                    this.urls.add(urls.get(i).toString());
                }
                // The same list object is held by this.urls and by the unnamed subcomponent.
                this.subcomponents.add(new SubcomponentInfo(null, null, this.urls));
            }

        } catch (JSONException e) {
        }

    }

    /**
     * The given list is stored, not copied, both in urls and in the single unnamed subcomponent,
     * so later changes by the caller show up in getAllUrls.
     */
    public ComponentInfo(String name, String version, ArrayList<String> urls) {
        this.name = name;
        this.version = version;
        this.urls = urls;
        subcomponents = new ArrayList<>();
        subcomponents.add(new SubcomponentInfo(null, null, urls));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public ArrayList<String> getAllUrls() {

        ArrayList<String> allUrls = new ArrayList<>();
        for (int compNdx = 0; compNdx < subcomponents.size(); compNdx++) {

            // Reads the inner class's field directly; a subcomponent built from a null list would
            // throw here.
            ArrayList<String> compUrls = subcomponents.get(compNdx).urls;
            for (int urlNdx = 0; urlNdx < compUrls.size(); urlNdx++) {
                allUrls.add(compUrls.get(urlNdx));
            }
        }
        return allUrls;
    }

    public int getUrlCount() {
        return getAllUrls().size();
    }

    public int getFileCount() {
        int count = 0;
        if (null != files) {
            count = files.size();
        }
        return count;
    }

    public String getFileName(String url) {
        // Returns the text after the last slash, so "a/b/file.bin" gives "file.bin". A URL ending
        // in a slash gives the segment before it, since split drops trailing empty strings.
        String names[] = url.split("/");
        return names[names.length - 1];
    }

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public void addDownloadedBytes(int byteCount) {
        downloadedBytes += byteCount;
    }

    /**
     * The map is created on first use. A repeated URL replaces the earlier file.
     */
    public void putFile(String url, File file) {
        if (null == files) {
            files = new HashMap<>();
        }
        files.put(url, file);
    }

    public HashMap<String, File> getFiles() {
        return files;
    }

    /**
     * Managed JSON info for subcomponent
     */
    private class SubcomponentInfo {
        private String name;
        private String version;
        private ArrayList<String> urls;

        public SubcomponentInfo(String name, String version, ArrayList<String> urls) {
            this.urls = urls;
            this.name = name;
            this.version = version;
        }

        /**
         * A missing name or version becomes an empty string, and a missing urls array gives an
         * empty list.
         */
        public SubcomponentInfo(JSONObject json) {

            this.urls = parseUrls(json);
            name = json.optString(nameKey);
            version = json.optString(versionKey);

        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        public boolean hasName() {
            // Names read from JSON are never null, since optString returns empty text, so this is
            // false only for the unnamed subcomponents built from plain URL lists.
            return name != null;
        }

        private ArrayList<String> parseUrls(JSONObject jsonComponent) {

            ArrayList<String> urls = new ArrayList<>();

            try {
                // getJSONArray throws when the key is missing or not an array; the catch then
                // returns the URLs read so far, possibly none.
                JSONArray jsonUrls = jsonComponent.getJSONArray(urlsKey);
                for (int i = 0; i < jsonUrls.length(); i++) {
                    urls.add(jsonUrls.get(i).toString());
                }
            } catch (JSONException e) {
            }

            return urls;


        }

    }
}
