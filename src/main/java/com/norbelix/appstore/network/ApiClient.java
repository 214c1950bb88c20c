/*
 * Wraps the store's HTTP API in one shared instance whose four calls each run asynchronously on a
 * single OkHttpClient. Each call reports back through a callback posted to the main thread, so UI
 * code can touch views directly. Responses are expected as an envelope with a numeric code, a msg
 * and a data field. A transport failure, a non-2xx status, a missing body, a code other than 0,
 * unparseable JSON, or absent data where a call requires it ends in onError with a message; only a
 * parsed result reaches onSuccess.
 */
package com.norbelix.appstore.network;

import android.os.Handler;
import android.os.Looper;

import com.norbelix.appstore.model.AppInfo;
import com.norbelix.appstore.model.UpdateInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * Every endpoint path below is appended to this base. The system property norbelix.server
     * points it at another server, such as the stand-in in stubs/.
     */
    public static final String BASE_URL =
            System.getProperty("norbelix.server", "https://app.store-server.example");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Created lazily by getInstance and never replaced, so every caller shares one connection pool
     * and one main-thread handler.
     */
    private static ApiClient instance;
    /**
     * Connecting times out after 15 s and reading after 30 s; a connect timeout arrives in
     * onFailure, while one during the body read lands in the IOException branch.
     */
    private final OkHttpClient client;
    /**
     * Bound to the main looper; every callback below is delivered through it rather than on
     * OkHttp's worker thread.
     */
    private final Handler mainHandler;

    public interface AppsCallback {
        void onSuccess(List<AppInfo> apps);
        void onError(String message);
    }

    public interface AppDetailCallback {
        void onSuccess(AppInfo app);
        void onError(String message);
    }

    public interface UpdateCallback {
        void onSuccess(UpdateInfo info);
        void onError(String message);
    }

    public interface HealthCallback {
        void onSuccess(long time, String version, String status);
        void onError(String message);
    }

    private ApiClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized so two threads calling at the same moment cannot build two clients.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void getApps(AppsCallback callback) {
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/apps")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers requests that got no response at all, such as no connection or a timeout;
                // the callback receives the exception text.
                mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body on every path, including the early returns.
                try (ResponseBody body = response.body()) {
                    // Checked before any parsing, so an error page is never read as JSON; the
                    // caller sees only the status, for example HTTP 500.
                    if (!response.isSuccessful() || body == null) {
                        mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        return;
                    }
                    // string() reads the whole body into memory, and the body cannot be read a
                    // second time.
                    String json = body.string();
                    JSONObject obj = new JSONObject(json);
                    // A missing code reads as -1 and is treated as an error, so only an explicit 0
                    // means success.
                    if (obj.optInt("code", -1) != 0) {
                        // Falls back to a fixed text when the server sends no msg.
                        String msg = obj.optString("msg", "unknown error");
                        mainHandler.post(() -> callback.onError(msg));
                        return;
                    }
                    JSONArray dataArr = obj.optJSONArray("data");
                    List<AppInfo> apps = new ArrayList<>();
                    // A missing data array yields an empty list rather than an error, so the
                    // caller simply sees an empty catalogue.
                    if (dataArr != null) {
                        for (int i = 0; i < dataArr.length(); i++) {
                            // getJSONObject throws if an element is not an object, which aborts
                            // the whole list through the JSONException branch; no partial list is
                            // delivered.
                            apps.add(AppInfo.fromJson(dataArr.getJSONObject(i)));
                        }
                    }
                    // The list is fully built on the worker thread before it is posted and is not
                    // touched here afterwards.
                    mainHandler.post(() -> callback.onSuccess(apps));
                } catch (JSONException e) {
                    mainHandler.post(() -> callback.onError("数据解析失败: " + e.getMessage()));
                } catch (IOException e) {
                    // A connection lost while reading the body is a network failure.
                    mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * appId is appended to the path as given, without any encoding.
     */
    public void getAppDetail(String appId, AppDetailCallback callback) {
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/apps/" + appId)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        return;
                    }
                    String json = body.string();
                    JSONObject obj = new JSONObject(json);
                    if (obj.optInt("code", -1) != 0) {
                        String msg = obj.optString("msg", "unknown error");
                        mainHandler.post(() -> callback.onError(msg));
                        return;
                    }
                    JSONObject dataObj = obj.optJSONObject("data");
                    // Unlike the list call, a missing data object is an error here, reported as
                    // the app not existing.
                    if (dataObj == null) {
                        mainHandler.post(() -> callback.onError("应用不存在"));
                        return;
                    }
                    AppInfo app = AppInfo.fromJson(dataObj);
                    mainHandler.post(() -> callback.onSuccess(app));
                } catch (JSONException e) {
                    mainHandler.post(() -> callback.onError("数据解析失败: " + e.getMessage()));
                } catch (IOException e) {
                    mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Sends packageName, versionCode and platform as a JSON POST body; the server decides whether
     * an update exists, and its reply is copied into an UpdateInfo.
     */
    public void checkUpdate(String packageName, int versionCode, String platform, UpdateCallback callback) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("packageName", packageName);
            payload.put("versionCode", versionCode);
            payload.put("platform", platform);
        } catch (JSONException e) {
            // Even this local failure goes through the handler, so onError still arrives
            // asynchronously on the main thread, like every other outcome.
            mainHandler.post(() -> callback.onError("参数错误"));
            return;
        }
        // Serialised once and sent with the JSON media type, which declares UTF-8.
        RequestBody requestBody = RequestBody.create(payload.toString(), JSON);
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/check-update")
                .post(requestBody)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        return;
                    }
                    String json = body.string();
                    JSONObject obj = new JSONObject(json);
                    if (obj.optInt("code", -1) != 0) {
                        String msg = obj.optString("msg", "unknown error");
                        mainHandler.post(() -> callback.onError(msg));
                        return;
                    }
                    JSONObject dataObj = obj.optJSONObject("data");
                    if (dataObj == null) {
                        mainHandler.post(() -> callback.onError("返回数据为空"));
                        return;
                    }
                    UpdateInfo info = new UpdateInfo();
                    // Each missing field takes a neutral default: no update, version 0, empty
                    // strings and no forced update.
                    info.hasUpdate = dataObj.optBoolean("hasUpdate", false);
                    info.latestVersionCode = dataObj.optInt("latestVersionCode", 0);
                    info.latestVersionName = dataObj.optString("latestVersionName");
                    info.url = dataObj.optString("url");
                    info.changelog = dataObj.optString("changelog");
                    info.forceUpdate = dataObj.optBoolean("forceUpdate", false);
                    mainHandler.post(() -> callback.onSuccess(info));
                } catch (JSONException e) {
                    mainHandler.post(() -> callback.onError("数据解析失败: " + e.getMessage()));
                } catch (IOException e) {
                    mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Asks the server for its status and passes on its time, version and status, with 0 and
     * unknown standing in for missing values.
     */
    public void getHealth(HealthCallback callback) {
        Request request = new Request.Builder()
                .url(BASE_URL + "/api/health")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        mainHandler.post(() -> callback.onError("HTTP " + response.code()));
                        return;
                    }
                    String json = body.string();
                    JSONObject obj = new JSONObject(json);
                    if (obj.optInt("code", -1) != 0) {
                        String msg = obj.optString("msg", "unknown error");
                        mainHandler.post(() -> callback.onError(msg));
                        return;
                    }
                    JSONObject dataObj = obj.optJSONObject("data");
                    if (dataObj == null) {
                        mainHandler.post(() -> callback.onError("返回数据为空"));
                        return;
                    }
                    long time = dataObj.optLong("time", 0);
                    String version = dataObj.optString("version", "unknown");
                    String status = dataObj.optString("status", "unknown");
                    mainHandler.post(() -> callback.onSuccess(time, version, status));
                } catch (JSONException e) {
                    mainHandler.post(() -> callback.onError("数据解析失败: " + e.getMessage()));
                } catch (IOException e) {
                    mainHandler.post(() -> callback.onError("网络请求失败: " + e.getMessage()));
                }
            }
        });
    }
}
