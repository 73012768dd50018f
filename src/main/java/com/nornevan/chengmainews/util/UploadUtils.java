/*
 * Sends one file to a server as a multipart/form-data POST and returns the reply body as text. The
 * request is built by hand: a header part naming the file, the file bytes streamed in 8 KB chunks,
 * then the closing boundary. An optional Handler receives a progress message after each chunk. The
 * method blocks on the network, so it belongs off the main thread, and every failure comes back as
 * null.
 */
package com.nornevan.chengmainews.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 文件上传
 */
public class UploadUtils {
    /**
     * Built once when the class loads, so every upload in the process uses the same boundary.
     */
    private static final String BOUNDARY = "----chengmainews" + System.currentTimeMillis();

    /**
     * Posts file as the multipart field "file" and returns the reply's body on HTTP 200, else null.
     * With a handler, message 400 carries the share written so far as "NN%". path names the file
     * in the form.
     */
    public static String uploadFile(String url, String path, File file, Handler handler) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // Only the last segment of path goes into filename; for example, /sdcard/1/a.jpg is
            // sent as a.jpg. The bytes themselves still come from file.
            byte[] head = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + new File(path).getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
            long length = file.length();
            // The declared length must equal the bytes written, which is head plus file plus tail:
            // a 150-byte head, a 1000-byte file and a 40-byte tail give 1190. This lets the body
            // stream without being buffered in memory. A file that changes size while it is being
            // sent makes the write fail, which returns null.
            connection.setFixedLengthStreamingMode(head.length + length + tail.length);
            // A missing file throws here before any byte is written, and the catch returns null.
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head);
                byte[] buffer = new byte[8192];
                long sent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    if (handler != null) {
                        Message message = Message.obtain();
                        message.what = 400;
                        // Gives the share of the file sent so far, rounded down. For a 20000-byte
                        // file the chunks report 40% (8192 bytes), 81% (16384 bytes) and then
                        // 100%. An empty file sends no message because the loop never runs.
                        message.obj = (sent * 100 / Math.max(length, 1)) + "%";
                        handler.sendMessage(message);
                    }
                }
                out.write(tail);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("UploadUtils", url, e);
            return null;
        }
    }
}
