/*
 * Plain holder for an update check result, filled by ApiClient.checkUpdate.
 */
package com.norbelix.appstore.model;

public class UpdateInfo {
    public boolean hasUpdate;
    public int latestVersionCode;
    public String latestVersionName;
    public String url;
    public String changelog;
    public boolean forceUpdate;
}
