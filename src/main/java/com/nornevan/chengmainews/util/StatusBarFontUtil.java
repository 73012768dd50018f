/*
 * Colours an activity's status bar and chooses dark or light icons by setting or clearing one bit
 * in the decor view's system UI flags.
 */
package com.nornevan.chengmainews.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

public class StatusBarFontUtil {
    /**
     * Paints the status bar in colorRes, with dark icons when dark is true and light ones otherwise.
     */
    public static void setStatusBarMode(Activity activity, boolean dark, int colorRes) {
        Window window = activity.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        View decor = window.getDecorView();
        // Starting from the current flags keeps every other bit, such as fullscreen or layout
        // flags, as it was; only the light-status-bar bit changes.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            // This flag means the bar has a light background, so the system draws dark icons on
            // it.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
