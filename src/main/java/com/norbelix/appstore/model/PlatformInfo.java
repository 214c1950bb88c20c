/*
 * Holds one platform's release data parsed from JSON, where missing fields become empty strings,
 * versionCode 0 and forceUpdate false.
 */
package com.norbelix.appstore.model;

import org.json.JSONObject;

public class PlatformInfo {
    public int versionCode;
    public String versionName;
    public String size;
    public String url;
    public String minAndroid;
    public String updatedAt;
    public String changelog;
    public boolean forceUpdate;

    public static PlatformInfo fromJson(JSONObject json) {
        PlatformInfo info = new PlatformInfo();
        // A missing versionCode stays 0, which the installed-app comparison can never treat as
        // newer than a positive installed code.
        info.versionCode = json.optInt("versionCode", 0);
        info.versionName = json.optString("versionName");
        info.size = json.optString("size");
        info.url = json.optString("url");
        info.minAndroid = json.optString("minAndroid");
        info.updatedAt = json.optString("updatedAt");
        info.changelog = json.optString("changelog");
        info.forceUpdate = json.optBoolean("forceUpdate", false);
        return info;
    }
}
