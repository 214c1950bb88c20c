/*
 * Turns one catalogue JSON object into an AppInfo without throwing on missing fields: absent
 * strings become empty strings, and rating and downloads become 0. tags is always a list, possibly
 * empty. android stays null unless platforms.android is an object, so callers must check it before
 * reading version data.
 */
package com.norbelix.appstore.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfo {
    public String id;
    public String name;
    public String packageName;
    public String category;
    public String summary;
    public String description;
    public String icon;
    public PlatformInfo android;
    public String developer;
    public double rating;
    public int downloads;
    public List<String> tags;

    public static AppInfo fromJson(JSONObject json) {
        AppInfo app = new AppInfo();
        app.id = json.optString("id");
        app.name = json.optString("name");
        app.packageName = json.optString("packageName");
        app.category = json.optString("category");
        app.summary = json.optString("summary");
        app.description = json.optString("description");
        app.icon = json.optString("icon");
        app.developer = json.optString("developer");
        app.rating = json.optDouble("rating", 0);
        app.downloads = json.optInt("downloads", 0);
        app.tags = new ArrayList<>();

        // A missing or non-array tags value leaves the list empty.
        JSONArray tagsArr = json.optJSONArray("tags");
        if (tagsArr != null) {
            for (int i = 0; i < tagsArr.length(); i++) {
                app.tags.add(tagsArr.optString(i));
            }
        }

        // Only the android entry of platforms is read; any other platform keys are ignored.
        JSONObject platforms = json.optJSONObject("platforms");
        if (platforms != null) {
            JSONObject androidJson = platforms.optJSONObject("android");
            if (androidJson != null) {
                app.android = PlatformInfo.fromJson(androidJson);
            }
        }
        return app;
    }
}
