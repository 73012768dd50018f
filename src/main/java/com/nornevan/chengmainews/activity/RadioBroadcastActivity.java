/*
 * Shows a vertical list of radio channels under two tabs and puts the app icon on screen as a
 * floating window. onCreate binds the views through ButterKnife before initView touches them.
 * initView then fills the list with ten placeholder channels and calls initUI for the floating
 * window. Clicking a tab swaps the highlight colour between the two tab texts and their
 * underlines.
 */
package com.nornevan.chengmainews.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.nornevan.chengmainews.R;
import com.nornevan.chengmainews.adapter.RadioRvAdapter;
import com.nornevan.chengmainews.bean.RadioBean;
import com.nornevan.chengmainews.util.StatusBarFontUtil;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.enums.EMoveType;
import com.yhao.floatwindow.enums.EScreen;
import com.yhao.floatwindow.interfaces.BaseFloatWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 收音机广播
 */
public class RadioBroadcastActivity extends Activity implements View.OnClickListener {
    /**
     * These fields are filled by ButterKnife.bind in onCreate, and each id must exist in the
     * activity_radio_broadcast layout.
     */
    @BindView(R.id.radio_today_tv)
    TextView radioTodayTv;
    @BindView(R.id.radio_today_line)
    TextView radioTodayLine;
    @BindView(R.id.radio_today_layout)
    RelativeLayout radioTodayLayout;
    @BindView(R.id.radio_tomorrow_tv)
    TextView tomorrowTv;
    @BindView(R.id.tomorrow_today_line)
    TextView tomorrowLine;
    @BindView(R.id.tomorrow_layout)
    RelativeLayout tomorrowLayout;
    @BindView(R.id.radio_rv)
    RecyclerView radioRv;
    @BindView(R.id.radio_play)
    ImageView radioPlay;
    private RadioRvAdapter adapter;
    /**
     * The list handed to the adapter, then filled with placeholder rows.
     */
    private List<RadioBean>data=new ArrayList<>();
    /**
     * Configured on every initUI call, but built only when no window carries its tag.
     */
    private FloatWindow.Builder mBuilderA =null;
    /**
     * The window looked up by the tag mFirstWindow; null means none has been built yet.
     */
    private BaseFloatWindow mFirstWindow =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_broadcast);
        // Binding comes after setContentView, because it searches the inflated layout.
        ButterKnife.bind(this);
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.hide();
        }
        StatusBarFontUtil.setStatusBarMode(this, true, R.color.colorWhite);
        initView();
    }

    @SuppressLint("WrongConstant")
    private void initView() {
        LinearLayoutManager manager=new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        radioRv.setLayoutManager(manager);

        radioPlay.setOnClickListener(this);
        radioTodayTv.setOnClickListener(this);
        tomorrowTv.setOnClickListener(this);
        adapter=new RadioRvAdapter(this,data);
        radioRv.setAdapter(adapter);
        // Ten rows named with their index 0 to 9, all with the same fixed time text.
        for(int i=0;i<10;i++){
            RadioBean radioBean=new RadioBean();
            radioBean.setChannelName("频道"+i);
            radioBean.setChannelTime("2020-04-21 00:00:00");
            data.add(radioBean);
        }
        adapter.addData(data);
        initUI();

    }
    //悬浮展示
    private void initUI() {
        // The view is made from the application context, so the floating window does not hold this
        // activity.
        ImageView view =new ImageView(getApplicationContext());
        view.setImageResource(R.drawable.app_icon);
        // Width and height are both 20% of the screen width, which gives a square, and the start
        // point is 80% across and 30% down. On a 1080 by 1920 screen that is a 216 square at 864,
        // 576.
        mBuilderA = FloatWindow
                .with(getApplicationContext())
                .setView(view)
                .setWidth(EScreen.WIDTH, 0.2f)//设置悬浮控件宽高
                .setHeight(EScreen.WIDTH, 0.2f)
                .setX(EScreen.WIDTH, 0.8f)//设置悬浮控件起点
                .setY(EScreen.HEIGHT, 0.3f)
                .setMoveType(EMoveType.SLIDE)//滑动
                .setMoveStyle(500, new BounceInterpolator())//滑动效果Ui
                .setDesktopShow(true)
                .setTag("mFirstWindow");
        // Looking up the tag first means that coming back to this screen shows the existing window
        // instead of building a second one with the same tag.
        mFirstWindow = FloatWindow.get("mFirstWindow");
        if (mFirstWindow !=null){
            FloatWindow.get("mFirstWindow").show();
        }else {
            mBuilderA.build();
            FloatWindow.get("mFirstWindow").show();
        }

    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v) {
        // The chosen tab paints its text and underline in the radio colour and the other tab's in
        // the time-text colour.
        switch (v.getId()){
            case R.id.radio_today_tv:
                radioTodayLine.setBackgroundColor(getColor(R.color.radioColor));
                radioTodayTv.setTextColor(getColor(R.color.radioColor));
                tomorrowTv.setTextColor(getColor(R.color.timeText));
                tomorrowLine.setBackgroundColor(getColor(R.color.timeText));
                break;
            case R.id.radio_tomorrow_tv:
                radioTodayLine.setBackgroundColor(getColor(R.color.timeText));
                radioTodayTv.setTextColor(getColor(R.color.timeText));
                tomorrowTv.setTextColor(getColor(R.color.radioColor));
                tomorrowLine.setBackgroundColor(getColor(R.color.radioColor));
                break;
            case R.id.radio_play:
                break;
        }
    }
}
