/*
 * Static helpers with no state of their own, each doing what the system or the user would do for
 * the app. prepare must run before the first activity is created, because it sets up the
 * signature, the grants and the device id that the app reads. run and deliver move the main looper
 * forward, and pick and answer build on deliver and on onRequestPermissionsResult. floating reads
 * back the overlay windows the app has added.
 */
package com.nornevan.chengmainews;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part, which an installed app finds in place: the package's signing certificate,
 * the permissions the user granted, the phone's device id; and what the system does for an app:
 * running its main looper and delivering results to it.
 */
public class Host {
    /**
     * Set as the phone's device id only when prepare grants permissions.
     */
    public static final String DEVICE_ID = "860000000000001";

    public static void prepare(boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Re-installing the fetched info with one fixed signature makes the package manager report
        // exactly that signature to code that reads the package's signatures.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[]{new Signature("3082chengmainews-release-certificate".getBytes())};
        shadowOf(app.getPackageManager()).installPackage(info);
        // With grant false, none of the three permissions is granted and no device id is set.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
        }
    }

    /** Runs the main looper in real time, in steps of 100 ms, so that background work lands on it. */
    public static void run(long millis) throws InterruptedException {
        // Each slice sleeps 100 ms of real time, then advances the paused looper clock by the same
        // amount and runs what fell due. millis is rounded up to whole slices, so 150 runs two
        // slices and 0 runs none.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Delivers a result to the activity as the system does after an activity it started ends. */
    public static void deliver(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // onActivityResult is protected, hence the reflection; the idle that follows runs whatever
        // the activity posted in answer.
        Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(activity, requestCode, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker's answer: these files, each with the mime type the picker reads; none when the user left it. */
    public static void pick(Activity activity, File... files) throws Exception {
        List<LocalMedia> picked = new ArrayList<>();
        for (File file : files) {
            LocalMedia media = new LocalMedia();
            media.setPath(file.getAbsolutePath());
            // Guessed from the extension: "a.jpg" gives image/jpeg, and an unknown extension gives
            // null.
            media.setMimeType(URLConnection.guessContentTypeFromName(file.getName()));
            picked.add(media);
        }
        // An empty selection still sends the picker's result intent, but with RESULT_CANCELED.
        deliver(activity, PictureConfig.CHOOSE_REQUEST, picked.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                PictureSelector.putIntentResult(picked));
    }

    /** The user's answer to a permission request. */
    public static void answer(Activity activity, String permission, boolean granted) {
        // The grant changes before the callback, so a permission check made inside the callback
        // agrees with the answer.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permission);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permission);
        }
        // Always uses request code 1 with a single permission.
        activity.onRequestPermissionsResult(1, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The floating windows shown over other apps. */
    public static List<View> floating() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        List<View> views = new ArrayList<>();
        for (View view : windows.getViews()) {
            // Only overlay windows count; a FloatWindow built without desktop show is
            // TYPE_APPLICATION and is left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                views.add(view);
            }
        }
        return views;
    }
}
