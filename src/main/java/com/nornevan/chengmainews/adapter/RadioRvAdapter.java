/*
 * Shows a list of radio channels in a RecyclerView. The adapter keeps its own list of RadioBean
 * items, inflates one item_radio row for each visible position and fills it with the channel's
 * name and time. Rows are recycled through ViewHolder, and addData grows the list and redraws it.
 */
package com.nornevan.chengmainews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornevan.chengmainews.R;
import com.nornevan.chengmainews.bean.RadioBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播频道列表
 */
public class RadioRvAdapter extends RecyclerView.Adapter<RadioRvAdapter.ViewHolder> {
    private final Context context;
    // a copy, so that addData with the caller's own list shows each channel once
    private final List<RadioBean> list;

    public RadioRvAdapter(Context context, List<RadioBean> list) {
        this.context = context;
        this.list = new ArrayList<>(list);
    }

    /**
     * Appends after the channels already shown. notifyDataSetChanged rebinds every visible row
     * because no changed range is reported.
     */
    public void addData(List<RadioBean> data) {
        list.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent with attachToRoot false gives the row the parent's layout
        // params and leaves attaching the row to RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RadioBean bean = list.get(position);
        holder.name.setText(bean.getChannelName());
        holder.time.setText(bean.getChannelTime());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the two text views once per inflated row, so binding a recycled row only has to set
     * text.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_radio_name);
            time = itemView.findViewById(R.id.item_radio_time);
        }
    }
}
