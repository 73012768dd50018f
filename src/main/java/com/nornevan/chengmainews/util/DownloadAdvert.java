/*
 * Copies an advert image from its web address into the app's private files and points the advert's
 * JSON at the local copy. The connection is opened and read on the calling thread. Callers learn
 * of any failure only through a null result, and on failure the ad is left unchanged.
 */
package com.nornevan.chengmainews.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 下载广告图片
 */
public class DownloadAdvert {
    /**
     * Fetches the image at imgPath into the app's files/advert folder and returns ad with the saved
     * file's path under "imgPath", or null when the fetch fails. Runs on a worker thread.
     */
    public static JSONObject downloadAdvert(Context context, JSONObject ad, String imgPath) {
        File dir = new File(context.getFilesDir(), "advert");
        dir.mkdirs();
        // The local name is the text after the last '/', so .../img/a.png is saved as advert/a.png
        // and overwrites any earlier copy with that name. With no '/', lastIndexOf gives -1 and
        // the whole string is used.
        File file = new File(dir, imgPath.substring(imgPath.lastIndexOf('/') + 1));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imgPath).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // The caller's JSONObject is changed in place and then returned, so its remote address
            // is replaced by the local path.
            ad.put("imgPath", file.getAbsolutePath());
            return ad;
        } catch (Exception e) {
            Log.e("DownloadAdvert", imgPath, e);
            // Removes a partly written file so that a later read never finds a cut-off image.
            file.delete();
            return null;
        }
    }
}
