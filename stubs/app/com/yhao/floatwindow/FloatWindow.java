// Stand-in for the FloatWindow library: builds floating windows sized and placed by fractions of
// the screen and keeps them by tag.
package com.yhao.floatwindow;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.yhao.floatwindow.enums.EMoveType;
import com.yhao.floatwindow.enums.EScreen;
import com.yhao.floatwindow.interfaces.BaseFloatWindow;

import java.util.HashMap;
import java.util.Map;

public class FloatWindow {
    private static final Map<String, BaseFloatWindow> windows = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static BaseFloatWindow get(String tag) {
        return windows.get(tag);
    }

    public static class Builder {
        private final Context context;
        private final DisplayMetrics screen;
        private View view;
        private int width, height, x, y;
        private EMoveType moveType = EMoveType.INACTIVE;
        private long duration;
        private TimeInterpolator interpolator;
        private boolean desktopShow;
        private String tag = "default";

        Builder(Context context) {
            this.context = context;
            this.screen = context.getResources().getDisplayMetrics();
        }

        private int of(EScreen side, float fraction) {
            return (int) ((side == EScreen.WIDTH ? screen.widthPixels : screen.heightPixels) * fraction);
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setWidth(EScreen side, float fraction) {
            width = of(side, fraction);
            return this;
        }

        public Builder setHeight(EScreen side, float fraction) {
            height = of(side, fraction);
            return this;
        }

        public Builder setX(EScreen side, float fraction) {
            x = of(side, fraction);
            return this;
        }

        public Builder setY(EScreen side, float fraction) {
            y = of(side, fraction);
            return this;
        }

        public Builder setMoveType(EMoveType moveType) {
            this.moveType = moveType;
            return this;
        }

        public Builder setMoveStyle(long duration, TimeInterpolator interpolator) {
            this.duration = duration;
            this.interpolator = interpolator;
            return this;
        }

        public Builder setDesktopShow(boolean desktopShow) {
            this.desktopShow = desktopShow;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public void build() {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                    desktopShow ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
            params.gravity = Gravity.START | Gravity.TOP;
            params.x = x;
            params.y = y;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Here a tag already in the map is silently replaced and a missing view goes
            // unchecked, whereas FloatWindow's own build throws IllegalArgumentException for a tag
            // already added and for a view that was never set.
            windows.put(tag, new BaseFloatWindow(windowManager, view, params, moveType, duration,
                    interpolator, screen.widthPixels));
        }
    }
}
