package com.nornevan.chengmainews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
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
    private int logsSeen, dialogsSeen;

    @Test
    public void start() throws Exception {
        File file = new File("target/start-args");
        List<String> args = new ArrayList<>(file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList());
        args.removeIf(String::isEmpty);
        Backend.start();
        Host.prepare(!args.contains("--no-grant"));
        String name = args.isEmpty() || args.get(0).startsWith("--") ? "MyPandoraEntryActivity" : args.remove(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                Class.forName(name.contains(".") ? name : "com.nornevan.chengmainews.activity." + name));
        int i = 0;
        for (; i + 2 < args.size() && (args.get(i).equals("--es") || args.get(i).equals("--ei")); i += 3) {
            if (args.get(i).equals("--ei")) {
                intent.putExtra(args.get(i + 1), Integer.parseInt(args.get(i + 2)));
            } else {
                intent.putExtra(args.get(i + 1), args.get(i + 2));
            }
        }
        System.out.println("start: " + intent.getComponent().getClassName() + " " + intent.getExtras());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        Activity activity = controller.get();
        long seconds = 9;
        for (; i < args.size(); i++) {
            String step = args.get(i);
            String arg = i + 1 < args.size() ? args.get(i + 1) : "";
            System.out.println("start: " + step + (step.equals("--button") ? "" : " " + arg));
            switch (step) {
                case "--wait": watch(activity, (long) (Double.parseDouble(arg) * 1000)); i++; break;
                case "--seconds": seconds = Long.parseLong(arg); i++; break;
                case "--call": {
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
                    Field field = activity.getClass().getField(arg);
                    field.set(activity, Boolean.valueOf(args.get(i + 2)));
                    i += 2;
                    break;
                }
                case "--away":
                    controller.pause();
                    watch(activity, (long) (Double.parseDouble(arg) * 1000));
                    controller.resume();
                    i++;
                    break;
                case "--result":
                    Host.deliver(activity, 200, 150, new Intent().putExtra("data", arg));
                    i++;
                    break;
                case "--permission":
                    Host.answer(activity, "android.permission." + arg, "granted".equals(args.get(i + 2)));
                    i += 2;
                    break;
                case "--fix": {
                    String[] f = arg.split(",");
                    AMapLocation location = new AMapLocation("gps");
                    location.setLatitude(Double.parseDouble(f[0]));
                    location.setLongitude(Double.parseDouble(f[1]));
                    location.setCountry(f[2]);
                    location.setProvince(f[3]);
                    location.setCity(f[4]);
                    activity.getClass().getMethod("onLocationChanged", AMapLocation.class).invoke(activity, location);
                    i++;
                    break;
                }
                case "--pick": {
                    List<LocalMedia> picked = new ArrayList<>();
                    for (String path : arg.isEmpty() || arg.startsWith("--") ? new String[0] : arg.split(",")) {
                        LocalMedia media = new LocalMedia();
                        media.setPath(Paths.get(path).toAbsolutePath().toString());
                        picked.add(media);
                    }
                    if (!picked.isEmpty()) {
                        i++;
                    }
                    Host.deliver(activity, 188, picked.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                            PictureSelector.putIntentResult(picked));
                    break;
                }
                case "--button": {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog instanceof AlertDialog && dialog.isShowing()) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            watch(activity, 0);
        }
        watch(activity, seconds * 1000);
        System.out.println("screen: " + (activity.isFinishing() ? "finished" : texts(activity.getWindow().getDecorView())));
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            ViewGroup.LayoutParams p = view.getLayoutParams();
            if (p instanceof WindowManager.LayoutParams && p.width > 0) {
                WindowManager.LayoutParams w = (WindowManager.LayoutParams) p;
                System.out.println("floating window: " + w.width + "x" + w.height + " at " + w.x + "," + w.y);
            }
        }
    }

    /** Runs the main looper for millis, printing the page's scripts, dialogs, logs and intents. */
    private void watch(Activity activity, long millis) throws InterruptedException {
        long t = 0;
        do {
            Host.run(Math.min(100, millis));
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logsSeen < logs.size(); logsSeen++) {
                ShadowLog.LogItem item = logs.get(logsSeen);
                if (item.tag.equals("WebView")) {
                    System.out.println("page script: " + item.msg);
                } else if (item.type >= Log.ERROR) {
                    System.out.println("log: " + item.tag + ": " + item.msg);
                }
            }
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
                Dialog dialog = dialogs.get(dialogsSeen);
                if (dialog instanceof AlertDialog) {
                    System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | "
                            + shadowOf((AlertDialog) dialog).getMessage() + " | " + texts(dialog.getWindow().getDecorView()));
                }
            }
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + started);
            }
            t += 100;
        } while (t < millis);
    }

    private static List<String> texts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            return Collections.singletonList(((TextView) view).getText().toString());
        }
        List<String> texts = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
