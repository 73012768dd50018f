/*
 * Checks the backend for a newer release of the app and, when one exists, offers it in a dialog.
 * The single instance from getIns keeps one Volley queue, made on the first check. Each call posts
 * the app's appInfoId. Volley delivers the reply on the main thread, where the served versionCode
 * is compared with the installed one.
 */
package com.nornevan.chengmainews.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nornevan.chengmainews.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新
 */
public class UploadApk {
    private static UploadApk ins;
    // one queue for every check, made on the first
    private RequestQueue queue;

    /**
     * Created on first use and kept for the life of the process.
     */
    public static UploadApk getIns() {
        if (ins == null) {
            ins = new UploadApk();
        }
        return ins;
    }

    /**
     * Asks the backend for the newest version of this app. When its versionCode is above the
     * installed one a dialog offers it, and its button opens the APK's address.
     */
    public void uploadVersion(final Activity activity) {
        JSONObject body = new JSONObject();
        try {
            body.put("appInfoId", activity.getString(R.string.app_info_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks run on the main thread. Network and server errors only go to the log, so
        // the user sees nothing when the check fails.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://news-backend.example:9001/version/selectVersion", body, response -> {
            try {
                // Any errorCode other than "0", or an activity that is already closing, ends the
                // check silently, because a dialog needs a live activity window.
                if (!"0".equals(response.optString("errorCode")) || activity.isFinishing()) {
                    return;
                }
                JSONObject version = response.getJSONObject("data");
                long installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                // Only a strictly higher code is offered: installed 1 with served 2 shows the
                // dialog, while 2 with 2 shows nothing. A missing versionCode or apkUrl throws
                // JSONException, which is caught below, so no dialog appears.
                if (version.getLong("versionCode") > installed) {
                    String apkUrl = version.getString("apkUrl");
                    // The positive button only opens the APK's address with ACTION_VIEW; whichever
                    // app handles that address does the download.
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 " + version.optString("versionName"))
                            .setMessage(version.optString("content", "是否更新?"))
                            .setPositiveButton("更新", (dialog, which) ->
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))))
                            .setNegativeButton("取消", null)
                            .show();
                }
            } catch (JSONException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }, error -> Log.e("UploadApk", "version check failed", error));
        if (queue == null) {
            // Built from the application context, so the long-lived queue does not keep a
            // reference to the activity.
            queue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        queue.add(request);
    }
}
