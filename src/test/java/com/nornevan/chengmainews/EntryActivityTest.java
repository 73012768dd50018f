/*
 * Drives the app's entry activity under Robolectric and checks what it hands to its web page and
 * to the backend: the startup advert, push payloads, reading records, location answers and the
 * update dialog. Each test calls Host.prepare first, starts the activity through launch, and waits
 * with until for background work. Outcomes are read from the scripts and log lines that AppTest
 * collects. Records posted to the backend show up as log lines starting with "--------".
 */
package com.nornevan.chengmainews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.nornevan.chengmainews.activity.MyPandoraEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest extends AppTest {
    /**
     * The tests pass this as submit_url, so records are posted to the reading-record endpoint.
     */
    private static final String RECORD = "http://news-backend.example:9001/news/readRecord";

    /**
     * setup runs create, start and resume; the extra idle then runs whatever those steps posted to
     * the main looper.
     */
    private ActivityController<MyPandoraEntryActivity> launch(Intent intent) {
        ActivityController<MyPandoraEntryActivity> controller =
                Robolectric.buildActivity(MyPandoraEntryActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startHandsThePageOverAndCollectsDeviceData() throws Exception {
        Host.prepare(true);
        MyPandoraEntryActivity activity = launch(null).get();
        assertNotNull(activity.web);
        assertEquals(Host.DEVICE_ID, MyPandoraEntryActivity.mobileData.get("u_cookie"));
        assertEquals("cmnews18", MyPandoraEntryActivity.mobileData.get("key"));
        // Passes only if some logged line is exactly 40 uppercase hex characters.
        assertTrue(logs("").stream().anyMatch(m -> m.matches("[0-9A-F]{40}")));
    }

    @Test
    public void advertImageIsSavedAndHandedToThePage() throws Exception {
        Host.prepare(true);
        launch(null);
        until(() -> !scripts().isEmpty());
        String script = scripts().get(0);
        assertTrue(script, script.startsWith("webStartUpImg("));
        // "webStartUpImg(" is 14 characters, so substring(14, length - 1) leaves only the JSON
        // argument, without the closing parenthesis.
        JSONObject ad = new JSONObject(script.substring(14, script.length() - 1)).getJSONArray("data").getJSONObject(0);
        assertEquals("开屏广告", ad.getString("advertName"));
        assertEquals(3, ad.getInt("residenceTime"));
        // A non-empty file at imgPath shows the image was saved locally before the page received
        // it.
        assertTrue(new File(ad.getString("imgPath")).length() > 0);
    }

    @Test
    public void pushDataReachesThePageAsLiteralOrText() throws Exception {
        Host.prepare(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyPandoraEntryActivity.class);
        launch(intent.putExtra("pushData", "{\"newsId\":12}"));
        // new Intent(intent) copies the extras, so putExtra replaces pushData for the second
        // launch only.
        launch(new Intent(intent).putExtra("pushData", "快讯\"1\""));
        until(() -> scripts().stream().filter(s -> s.startsWith("appPush")).count() == 2);
        // JSON pushData reaches the page as an object literal, while plain text becomes a quoted
        // string with its quotes escaped. Both carry 1 as the second argument.
        assertTrue(scripts().contains("appPush({\"newsId\":12},1)"));
        assertTrue(scripts().contains("appPush(\"快讯\\\"1\\\"\",1)"));
    }

    @Test
    public void readingRecordIsPostedLessTheTimeAway() throws Exception {
        Host.prepare(true);
        ActivityController<MyPandoraEntryActivity> controller = launch(null);
        MyPandoraEntryActivity.startParam("{\"news_id\":\"7\",\"submit_url\":\"" + RECORD + "\"}");
        // An end for news id 8 does not match the started 7, so nothing is sent for it.
        MyPandoraEntryActivity.endParam("8");
        MyPandoraEntryActivity.startParam("{\"news_id\":\"7\",\"submit_url\":\"" + RECORD + "\"}");
        controller.pause();
        // The 600 ms spent paused must not count toward the record, so the duration asserted below
        // stays under 300.
        Thread.sleep(600);
        controller.resume();
        MyPandoraEntryActivity.endParam("7");
        until(() -> !logs("--------").isEmpty());
        // Waits a further 300 ms so that any second post would have arrived before the records are
        // counted.
        Host.run(300);
        assertEquals("only the matching news id is sent", 1, logs("--------").size());
        JSONObject reply = new JSONObject(logs("--------").get(0));
        assertEquals("the backend checks token and key", "0", reply.getString("errorCode"));
        JSONObject record = reply.getJSONObject("data");
        assertEquals("7", record.getString("news_id"));
        assertEquals(Host.DEVICE_ID, record.getString("u_cookie"));
        assertTrue("duration " + record.getLong("duration"), record.getLong("duration") < 300);
    }

    @Test
    public void noRecordWithoutADeviceId() throws Exception {
        // prepare(false) is the case the test name calls "without a device id". The 1500 ms run
        // gives any post time to arrive.
        Host.prepare(false);
        launch(null);
        MyPandoraEntryActivity.startParam("{\"news_id\":\"7\",\"submit_url\":\"" + RECORD + "\"}");
        MyPandoraEntryActivity.endParam("7");
        Host.run(1500);
        assertTrue(logs("--------").isEmpty());
    }

    @Test
    public void vrRecordIsPostedOncePerNewsId() throws Exception {
        Host.prepare(true);
        MyPandoraEntryActivity activity = launch(null).get();
        Intent result = new Intent().putExtra("data", "{\"news_id\":\"9\",\"submit_url\":\"" + RECORD + "\",\"vr\":1}");
        // Request 188 with RESULT_OK, a null result and a repeat of the same vr result must all
        // add nothing. Exactly one record, carrying vr 1, is expected.
        Host.deliver(activity, 188, Activity.RESULT_OK, new Intent().putExtra("data", "{\"news_id\":\"10\",\"submit_url\":\"" + RECORD + "\"}"));
        Host.deliver(activity, 200, 150, null);
        Host.deliver(activity, 200, 150, result);
        Host.deliver(activity, 200, 150, result);
        until(() -> !logs("--------").isEmpty());
        Host.run(500);
        assertEquals(1, logs("--------").size());
        JSONObject record = new JSONObject(logs("--------").get(0)).getJSONObject("data");
        assertEquals(1, record.getInt("vr"));
    }

    @Test
    public void locationFixFillsDeviceDataAndAnswersThePage() throws Exception {
        Host.prepare(true);
        MyPandoraEntryActivity activity = launch(null).get();
        // Marks the page as waiting for a position, so the fix below is answered with a
        // getPosition script.
        activity.isWeb = true;
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(19.7);
        location.setLongitude(110.0);
        location.setCountry("中国");
        location.setProvince("海南省");
        location.setCity("海口市");
        activity.onLocationChanged(location);
        assertEquals("19.7", MyPandoraEntryActivity.mobileData.get("lat"));
        assertEquals("海口市", MyPandoraEntryActivity.mobileData.get("city"));
        JSONObject params = position(scripts().get(scripts().size() - 1));
        assertEquals(0, params.getInt("type"));
        assertEquals(110.0, params.getDouble("longitude"), 0);

        activity.isWeb = true; // the page asks again
        // Denying ACCESS_FINE_LOCATION answers the page with type -1 and clears isWeb, whereas the
        // earlier fix answered with type 0.
        Host.answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, false);
        assertEquals(-1, position(scripts().get(scripts().size() - 1)).getInt("type"));
        assertFalse(activity.isWeb);
    }

    private static JSONObject position(String script) throws Exception {
        assertTrue(script, script.startsWith("getPosition("));
        // "getPosition(" is 12 characters; its argument's params object holds the type and the
        // coordinates.
        return new JSONObject(script.substring(12, script.length() - 1)).getJSONObject("params");
    }

    @Test
    public void newerVersionIsOfferedAndItsButtonOpensTheApk() throws Exception {
        Host.prepare(true);
        launch(null);
        // The update check runs at launch, so waiting for any dialog means waiting for its reply.
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start an ACTION_VIEW intent whose data is the APK's address.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://news-backend.example:9001/files/chengmainews-1.1.apk", view.getDataString());
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        Host.prepare(true);
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
        // Raises the installed versionCode to 2, the case this test names as the same version, so
        // no dialog may appear.
        info.setLongVersionCode(2);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        launch(null);
        // Waits until the first page script exists before checking that no dialog has been shown.
        until(() -> !scripts().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
