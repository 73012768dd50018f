/*
 * Opens a modal horizontal progress dialog for video processing and returns it, so the caller can
 * move its bar and dismiss it.
 */
package com.nornevan.chengmainews.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class VideoUtils {
    /**
     * Shows a horizontal progress dialog running from 0 to 100.
     */
    public static ProgressDialog openProgressDialog(Activity activity) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog is not cancelable, so the back key or a tap outside cannot close it while the
        // work runs.
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage("正在处理视频...");
        progressDialog.show();
        return progressDialog;
    }
}
