/*
 * Drives PictureSelectActivity under Robolectric. Each test opens it with a media type and a
 * select type, checks that it launches PictureSelector's picker, hands it chosen files through
 * Host.pick, and waits for the upload outcome. A successful upload ends with a script for the page
 * or a result for the caller. A failed one must leave a retry dialog that reopens the picker. The
 * video tests need an ffmpeg executable on the PATH to make their input clip.
 */
package com.nornevan.chengmainews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.tools.DoubleUtils;
import com.nornevan.chengmainews.activity.MyPandoraEntryActivity;
import com.nornevan.chengmainews.activity.PictureSelectActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PictureSelectActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void openEntryPage() throws Exception {
        // PictureSelector's double-click guard (800 ms) is static and outlives a test
        Field lastClick = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Passing a null target sets the static field, so the first click in this test is never
        // treated as a double click.
        lastClick.setLong(null, 0);
        Host.prepare(true);
        // The entry activity is opened first, because the uploaded addresses are handed to its
        // page as scripts.
        Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PictureSelectActivity open(int type, int selectType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureSelectActivity.class)
                .putExtra("number", 2).putExtra("type", type).putExtra("selectType", selectType);
        PictureSelectActivity activity = Robolectric.buildActivity(PictureSelectActivity.class, intent).setup().get();
        assertPickerOpened(activity);
        return activity;
    }

    private static void assertPickerOpened(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity takes the intent off the queue, so each call checks a new launch
        // of the picker.
        Intent picker = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.luck.picture.lib.PictureSelectorActivity", picker.getComponent().getClassName());
    }

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void imagesAreUploadedAndHandedToThePageInOrder() throws Exception {
        PictureSelectActivity activity = open(0, 1);
        Host.pick(activity, file("a.jpg", "first"), file("b.jpg", "second"));
        until(activity::isFinishing);
        String script = scripts().get(scripts().size() - 1);
        assertTrue(script, script.startsWith("getImgs({\"status\":true,") && script.endsWith(",1)"));
        // "getImgs(" is 8 characters and the last comma comes just before the trailing 1. The
        // substring is therefore the JSON reply, whose data lists the addresses in pick order.
        JSONObject reply = new JSONObject(script.substring(8, script.lastIndexOf(',')));
        assertTrue(reply.getJSONArray("data").getString(0).endsWith("-a.jpg"));
        assertTrue(reply.getJSONArray("data").getString(1).endsWith("-b.jpg"));
        // The upload dialog's last message counts the second of two uploads.
        assertEquals("上传中...2/2", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void typeTwoReturnsTheAddressToTheCaller() throws Exception {
        PictureSelectActivity activity = open(2, 0);
        Host.pick(activity, file("c.png", "image"));
        until(activity::isFinishing);
        // With type 2 the address comes back as the activity result, with code 200 and an imgPath
        // extra, rather than as a page script.
        assertEquals(200, shadowOf(activity).getResultCode());
        String address = shadowOf(activity).getResultIntent().getStringExtra("imgPath");
        assertTrue(address, address.startsWith("https://upload.example:9001/files/") && address.endsWith("-c.png"));
    }

    private File video() throws Exception {
        File video = new File(folder.getRoot(), "clip.MP4");
        // Makes a 2-second, 160x120 test-pattern MP4 with ffmpeg; a non-zero exit code fails the
        // test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=160x120:rate=10", "-pix_fmt", "yuv420p", "-f", "mp4", video.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return video;
    }

    @Test
    public void videoIsCompressedThenUploaded() throws Exception {
        File video = video();
        PictureSelectActivity activity = open(1, 0);
        assertEquals("one video, as one output file holds it", 1, PictureSelectionConfig.getInstance().maxSelectNum);
        // getBoxblur builds ffmpeg arguments that blur the input and always write to the same
        // result.mp4 path.
        assertArrayEquals(new String[]{"ffmpeg", "-y", "-i", "in.mp4", "-vf", "boxblur=5:1", "-preset", "superfast",
                "/storage/emulated/0/1/result.mp4"}, activity.getBoxblur("in.mp4"));
        Host.pick(activity, video);
        until(activity::isFinishing);
        String script = scripts().get(scripts().size() - 1);
        // The page gets WZImgBoxs with one uploaded address ending in -result.mp4, which is the
        // compressed output, and 0 as the second argument.
        assertTrue(script, script.matches("WZImgBoxs\\(\\{\"data\":\\[\"https:.*-result\\.mp4\"]},0\\)"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        // The progress dialog must have moved past 50 of its 100.
        assertTrue(progress.getProgress() > 50);
    }

    private static AlertDialog failDialog() {
        // Finds the showing AlertDialog whose message asks to retry the upload, or null if none is
        // showing yet.
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && "上传失败,请重试".equals(shadowOf((AlertDialog) d).getMessage())).findFirst().orElse(null);
    }

    @Test
    public void failedUploadOffersRetryAndLeavingThePickerCloses() throws Exception {
        PictureSelectActivity activity = open(0, 1);
        // A file that does not exist makes the upload fail.
        Host.pick(activity, new File(folder.getRoot(), "missing.jpg"));
        until(() -> failDialog() != null);
        AlertDialog fail = failDialog();
        assertTrue("no success payload after a failure", scripts().isEmpty() && !activity.isFinishing());
        assertFalse("upload dialog closed", ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && shadowOf((AlertDialog) d).getMessage().toString().startsWith("上传中")));
        Host.run(800); // past PictureSelector's double-click guard, which reads the real clock
        fail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPickerOpened(activity);
        // Cancelling the reopened picker must close the activity instead of leaving an empty
        // screen.
        Host.deliver(activity, PictureConfig.CHOOSE_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedVideoUploadOffersRetryOnTheOpenScreen() throws Exception {
        File video = video();
        PictureSelectActivity activity = open(1, 0);
        Host.pick(activity, video);
        // the compression ends, then its output is gone before the upload reads it
        File result = new File("/storage/emulated/0/1/result.mp4");
        // Waits up to 20 s for the output to exist and for no thread named ffmpeg to remain. The
        // delete then happens after compression and before the upload reads the file.
        for (int i = 0; i < 200 && (!result.exists() || Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("ffmpeg"))); i++) {
            Thread.sleep(100);
        }
        assertTrue(result.delete());
        until(() -> failDialog() != null);
        // The failure must keep the activity open so the retry dialog has a screen to sit on.
        assertFalse(activity.isFinishing());
        Host.run(800);
        failDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertPickerOpened(activity);
    }
}
