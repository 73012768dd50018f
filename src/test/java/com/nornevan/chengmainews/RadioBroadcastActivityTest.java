/*
 * Opens RadioBroadcastActivity under Robolectric and checks its channel list, the today and
 * tomorrow tabs, and its floating icon window. A second launch must reuse that icon rather than
 * add another.
 */
package com.nornevan.chengmainews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornevan.chengmainews.activity.RadioBroadcastActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioBroadcastActivityTest {
    @Test
    public void channelsTabsAndFloatingIcon() {
        RadioBroadcastActivity activity = Robolectric.buildActivity(RadioBroadcastActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.radio_rv);
        // The list holds ten channels, and the first row reads 频道0.
        assertEquals(10, list.getAdapter().getItemCount());
        TextView first = list.getChildAt(0).findViewById(R.id.item_radio_name);
        assertEquals("频道0", first.getText().toString());

        TextView today = activity.findViewById(R.id.radio_today_tv);
        TextView tomorrow = activity.findViewById(R.id.radio_tomorrow_tv);
        int radio = activity.getColor(R.color.radioColor), time = activity.getColor(R.color.timeText);
        // The tapped tab takes radioColor and the other falls back to timeText, in either
        // direction.
        tomorrow.performClick();
        assertEquals(time, today.getCurrentTextColor());
        assertEquals(radio, tomorrow.getCurrentTextColor());
        today.performClick();
        assertEquals(radio, today.getCurrentTextColor());
        assertEquals(time, tomorrow.getCurrentTextColor());

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams icon = (WindowManager.LayoutParams) Host.floating().get(0).getLayoutParams();
        // The icon is a square one fifth of the screen width, placed four fifths of the way
        // across: on a 1080-pixel screen that is 216 by 216 at x 864.
        assertEquals((int) (width * 0.2f), icon.width);
        assertEquals(icon.width, icon.height);
        assertEquals((int) (width * 0.8f), icon.x);

        View window = Host.floating().get(0);
        // A second launch must keep the single floating view and leave it visible rather than
        // adding another.
        Robolectric.buildActivity(RadioBroadcastActivity.class).setup();
        assertEquals(1, Host.floating().size());
        assertSame(window, Host.floating().get(0));
        assertEquals(View.VISIBLE, window.getVisibility());
    }
}
