/*
 * Drives the app through a scripted run. start reads the argument list, brings the backend up, has
 * Host prepare the package, and launches the first activity through launch, which reads the
 * --es/--ei extras that skipExtras then steps over. Each later argument is a step acted on the
 * current activity and controller, and every step is followed by watch, so its effects print
 * before the next step runs. watch keeps logsSeen and dialogsSeen across calls, so each log line
 * and dialog prints once in the whole run. The run ends with a final watch and a dump of the
 * screen's texts and floating windows.
 */
package com.nornevan.chengmainews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.Backend;

/**
 * The start (README): brings up the backend stand-in, launches an activity under Robolectric as
 * the device would, plays the host's and the page's part as the arguments in target/start-args
 * say (one a line, written by ./start), runs the main looper and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Counts of ShadowLog entries and shown dialogs that watch has already reported; they only
     * grow, so each watch call resumes where the last one stopped.
     */
    private int logsSeen, dialogsSeen;

    @Test
    public void start() throws Exception {
        File file = new File("target/start-args");
        // Copied into an ArrayList because later steps remove entries, which Collections.emptyList
        // does not allow.
        List<String> args = new ArrayList<>(file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList());
        // Blank lines are dropped so that an empty line is never taken as a step or a value.
        args.removeIf(String::isEmpty);
        // Started before any activity exists so that the app's first requests find the server;
        // later calls return at once.
        Backend.start();
        // i is 0 when the first entry names an activity and -1 otherwise, so extras always start
        // at i + 1: index 1 for "Main --es k v --wait 1", index 0 for "--wait 1".
        int i = args.isEmpty() || args.get(0).startsWith("--") ? -1 : 0;
        // With no name, the launcher activity from the manifest is used, as a tap on the app icon
        // would start it.
        String name = i >= 0 ? args.get(0) : RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName();
        // --no-grant is removed wherever it stands, because the step loop would reject it as an
        // unknown step; without the flag the permissions are granted up front.
        Host.prepare(!args.remove("--no-grant"));
        ActivityController<? extends Activity> controller = launch(name, args, i + 1);
        Activity activity = controller.get();
        // i now points at the first step: for "Main --es k v --wait 1", skipExtras(args, 1)
        // returns 4.
        i = skipExtras(args, i + 1);
        long seconds = 9;
        for (; i < args.size(); i++) {
            String step = args.get(i);
            // This is the entry after the step, or "" at the end; steps that take no value leave i
            // alone, so this entry is read next as a step.
            String arg = i + 1 < args.size() ? args.get(i + 1) : "";
            System.out.println("start: " + step + (arg.startsWith("--") ? "" : " " + arg));
            switch (step) {
                // Seconds may be fractional: "--wait 1.5" watches for 1500 ms.
                case "--wait": watch(activity, (long) (Double.parseDouble(arg) * 1000)); i++; break;
                case "--seconds": seconds = Long.parseLong(arg); i++; break;
                case "--open":
                    // Reports what the current activity did before the next one launches; the old
                    // activity is neither paused nor destroyed here.
                    watch(activity, 0);
                    controller = launch(arg, args, i + 2);
                    activity = controller.get();
                    // Minus one because the loop's i++ follows: for "--open Foo --es k v --wait 1"
                    // at i = 0, skipExtras(args, 2) is 5, i becomes 4, and --wait at index 5 is
                    // read next.
                    i = skipExtras(args, i + 2) - 1;
                    break;
                case "--call": {
                    // A value is taken only when a third entry exists and is not a step;
                    // args.get(i += 2) moves i onto it and the loop's i++ passes it. For example,
                    // "--call refresh" calls refresh() and "--call search tea" calls
                    // search("tea"); getMethod finds public methods only.
                    String value = i + 2 < args.size() && !args.get(i + 2).startsWith("--") ? args.get(i += 2) : null;
                    if (value == null) {
                        i++;
                        activity.getClass().getMethod(arg).invoke(activity);
                    } else {
                        activity.getClass().getMethod(arg, String.class).invoke(activity, value);
                    }
                    break;
                }
                case "--set": {
                    // getField finds only public fields; Boolean.valueOf makes any value other
                    // than "true" (in any case) false.
                    Field field = activity.getClass().getField(arg);
                    field.set(activity, Boolean.valueOf(args.get(i + 2)));
                    i += 2;
                    break;
                }
                case "--away":
                    // Pausing, then letting time pass, then resuming plays the user leaving the
                    // app and returning after the given seconds; the activity is never stopped in
                    // between.
                    controller.pause();
                    watch(activity, (long) (Double.parseDouble(arg) * 1000));
                    controller.resume();
                    i++;
                    break;
                case "--result":
                    // Always sends request code 200 and result code 150, with the value as the
                    // "data" string extra.
                    Host.deliver(activity, 200, 150, new Intent().putExtra("data", arg));
                    i++;
                    break;
                case "--permission":
                    // The permission name is given without its prefix, as in "--permission CAMERA
                    // granted"; any word other than "granted" denies.
                    Host.answer(activity, "android.permission." + arg, "granted".equals(args.get(i + 2)));
                    i += 2;
                    break;
                case "--fix": {
                    // The value reads latitude,longitude,country,province,city; limit -1 keeps
                    // trailing empty fields, so "30.6,104.0,,," still yields five entries instead
                    // of two, and f[2] exists.
                    String[] f = arg.split(",", -1);
                    AMapLocation location = new AMapLocation("gps");
                    location.setLatitude(Double.parseDouble(f[0]));
                    location.setLongitude(Double.parseDouble(f[1]));
                    location.setCountry(f[2]);
                    location.setProvince(f[3]);
                    location.setCity(f[4]);
                    // The activity must declare a public onLocationChanged(AMapLocation), which
                    // receives the fix directly.
                    activity.getClass().getMethod("onLocationChanged", AMapLocation.class).invoke(activity, location);
                    i++;
                    break;
                }
                case "--pick": {
                    List<File> picked = new ArrayList<>();
                    // "--pick a.jpg,b.jpg" picks two files; at the end of the list or before
                    // another step nothing is picked, the entry is not consumed, and Host.pick
                    // answers as a cancelled picker.
                    for (String path : arg.isEmpty() || arg.startsWith("--") ? new String[0] : arg.split(",")) {
                        picked.add(new File(path));
                    }
                    if (!picked.isEmpty()) {
                        i++;
                    }
                    Host.pick(activity, picked.toArray(new File[0]));
                    break;
                }
                case "--click":
                    // The value is a view id's resource name in the app's package, such as
                    // "--click btn_share"; the view must be in the current activity.
                    activity.findViewById(activity.getResources().getIdentifier(arg, "id", activity.getPackageName())).performClick();
                    i++;
                    break;
                case "--drag": {
                    String[] d = arg.split(",");
                    // Acts on the first overlay window; one must already be showing.
                    View view = Host.floating().get(0);
                    long now = android.os.SystemClock.uptimeMillis();
                    // All three events carry the same time and start at 0,0, so "dx,dy" is an
                    // offset from where the window stood: "--drag 300,-50" shifts it 300 right and
                    // 50 up.
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, Float.parseFloat(d[0]), Float.parseFloat(d[1]), 0));
                    System.out.println("floating window dragged to " + position(view));
                    view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, Float.parseFloat(d[0]), Float.parseFloat(d[1]), 0));
                    // One second after the release lets any animation the release started run, so
                    // the second line shows where the window came to rest.
                    watch(activity, 1000);
                    System.out.println("floating window slid to " + position(view));
                    i++;
                    break;
                }
                case "--button": {
                    // Takes no value: taps the positive button of the newest dialog, and does
                    // nothing unless that dialog is a showing AlertDialog.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog instanceof AlertDialog && dialog.isShowing()) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    break;
                }
                default:
                    // A mistyped step, or a value that a step did not consume, stops the run here.
                    throw new IllegalArgumentException("unknown step " + step);
            }
            // watch with 0 still makes one pass, so each step's immediate effects print before the
            // next step.
            watch(activity, 0);
        }
        watch(activity, seconds * 1000);
        System.out.println("screen: " + (activity.isFinishing() ? "finished" : texts(activity.getWindow().getDecorView(), true)));
        for (View view : Host.floating()) {
            System.out.println("floating window: " + position(view));
        }
    }

    /**
     * Prints the size and offset the window was added with, such as "540x300 at 0,120"; the view's
     * params must be WindowManager.LayoutParams.
     */
    private static String position(View view) {
        WindowManager.LayoutParams w = (WindowManager.LayoutParams) view.getLayoutParams();
        return w.width + "x" + w.height + " at " + w.x + "," + w.y;
    }

    /** Launches the activity with the extras that follow at args[i] (--es/--ei NAME VALUE). */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(String name, List<String> args, int i) throws Exception {
        // A bare name is looked up in the activity package, so "Main" becomes
        // com.nornevan.chengmainews.activity.Main; a name containing a dot is used as given.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                name.contains(".") ? name : "com.nornevan.chengmainews.activity." + name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Reads triplets up to the index skipExtras returns: "--ei page 2" puts the int 2, and
        // "--es url x" puts the string "x".
        for (; i < skipExtras(args, i); i += 3) {
            if (args.get(i).equals("--ei")) {
                intent.putExtra(args.get(i + 1), Integer.parseInt(args.get(i + 2)));
            } else {
                intent.putExtra(args.get(i + 1), args.get(i + 2));
            }
        }
        System.out.println("start: " + type.getName() + " " + intent.getExtras());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static int skipExtras(List<String> args, int i) {
        // Only a complete triplet counts; a trailing "--es k" is left behind, and the step loop
        // then rejects --es as unknown.
        while (i + 2 < args.size() && (args.get(i).equals("--es") || args.get(i).equals("--ei"))) {
            i += 3;
        }
        return i;
    }

    /** Runs the main looper for millis, printing the page's scripts, dialogs, logs and intents. */
    private void watch(Activity activity, long millis) throws InterruptedException {
        // t counts 100 ms slices and the body always runs once: 0 ms gives one pass without
        // sleeping, and 250 ms gives three passes.
        long t = 0;
        do {
            Host.run(Math.min(100, millis));
            // Runs the tasks due at the current time; when millis is 0, this is the only work
            // done.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem item = logs.get(logsSeen);
                // Page script lines print at any level, while other tags print only at ERROR or
                // above.
                if (item.tag.equals("WebView")) {
                    System.out.println("page script: " + item.msg);
                } else if (item.type >= Log.ERROR) {
                    System.out.println("log: " + item.tag + ": " + item.msg);
                }
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
                Dialog dialog = dialogs.get(dialogsSeen);
                // Dialogs that are not AlertDialogs are counted but never printed.
                if (dialog instanceof AlertDialog) {
                    System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | "
                            + shadowOf((AlertDialog) dialog).getMessage() + " | " + texts(dialog.getWindow().getDecorView(), false));
                }
            }
            // getNextStartedActivity removes each intent from Robolectric's queue, so each started
            // activity prints once.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started);
            }
            t += 100;
        } while (t < millis);
    }

    private static List<String> texts(View view, boolean colours) {
        // A visible TextView with text is a leaf, and nothing under it is visited; isShown also
        // requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            return Collections.singletonList(text.getText()
                    + (colours ? String.format("(#%06X)", text.getCurrentTextColor() & 0xFFFFFF) : ""));
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i), colours));
            }
        }
        return texts;
    }
}
