/*
 * Assigns RadioBroadcastActivity's eight bound view fields by looking up each id under a root
 * view, and clears them again on unbind. A lookup throws when the id is missing or the view isn't
 * of the declared class, and the error names the field.
 */
package com.nornevan.chengmainews.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.nornevan.chengmainews.R;

public class RadioBroadcastActivity_ViewBinding implements Unbinder {
  private RadioBroadcastActivity target;

  public RadioBroadcastActivity_ViewBinding(RadioBroadcastActivity target) {
    // Uses the window's decor view as the root, so the activity's layout must be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public RadioBroadcastActivity_ViewBinding(RadioBroadcastActivity target, View source) {
    this.target = target;

    target.radioTodayTv = Utils.findRequiredViewAsType(source, R.id.radio_today_tv, "field 'radioTodayTv'", TextView.class);
    target.radioTodayLine = Utils.findRequiredViewAsType(source, R.id.radio_today_line, "field 'radioTodayLine'", TextView.class);
    target.radioTodayLayout = Utils.findRequiredViewAsType(source, R.id.radio_today_layout, "field 'radioTodayLayout'", RelativeLayout.class);
    target.tomorrowTv = Utils.findRequiredViewAsType(source, R.id.radio_tomorrow_tv, "field 'tomorrowTv'", TextView.class);
    target.tomorrowLine = Utils.findRequiredViewAsType(source, R.id.tomorrow_today_line, "field 'tomorrowLine'", TextView.class);
    target.tomorrowLayout = Utils.findRequiredViewAsType(source, R.id.tomorrow_layout, "field 'tomorrowLayout'", RelativeLayout.class);
    target.radioRv = Utils.findRequiredViewAsType(source, R.id.radio_rv, "field 'radioRv'", RecyclerView.class);
    target.radioPlay = Utils.findRequiredViewAsType(source, R.id.radio_play, "field 'radioPlay'", ImageView.class);
  }

  @Override
  public void unbind() {
    RadioBroadcastActivity target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.radioTodayTv = null;
    target.radioTodayLine = null;
    target.radioTodayLayout = null;
    target.tomorrowTv = null;
    target.tomorrowLine = null;
    target.tomorrowLayout = null;
    target.radioRv = null;
    target.radioPlay = null;
  }
}
