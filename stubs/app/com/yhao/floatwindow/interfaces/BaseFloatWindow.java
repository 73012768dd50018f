// Stand-in for the FloatWindow library: one floating window, added through WindowManager on its
// first show.
package com.yhao.floatwindow.interfaces;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.yhao.floatwindow.enums.EMoveType;

public class BaseFloatWindow {
    private final WindowManager windowManager;
    private final View view;
    private final WindowManager.LayoutParams params;
    private boolean added;

    @SuppressLint("ClickableViewAccessibility")
    public BaseFloatWindow(WindowManager windowManager, View view, WindowManager.LayoutParams params,
                           EMoveType moveType, long duration, TimeInterpolator interpolator, int screenWidth) {
        this.windowManager = windowManager;
        this.view = view;
        this.params = params;
        if (moveType != EMoveType.SLIDE) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        move(startX + (int) (event.getRawX() - downX), startY + (int) (event.getRawY() - downY));
                        break;
                    case MotionEvent.ACTION_UP:
                        int side = params.x + params.width / 2 < screenWidth / 2 ? 0 : screenWidth - params.width;
                        ValueAnimator animator = ValueAnimator.ofInt(params.x, side).setDuration(duration);
                        if (interpolator != null) {
                            animator.setInterpolator(interpolator);
                        }
                        animator.addUpdateListener(a -> move((int) a.getAnimatedValue(), params.y));
                        animator.start();
                        break;
                }
                return true;
            }
        });
    }

    private void move(int x, int y) {
        params.x = x;
        params.y = y;
        if (added) {
            windowManager.updateViewLayout(view, params);
        }
    }

    public void show() {
        if (!added) {
            windowManager.addView(view, params);
            added = true;
        }
        view.setVisibility(View.VISIBLE);
    }
}
