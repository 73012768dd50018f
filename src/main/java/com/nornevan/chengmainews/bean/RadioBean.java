/*
 * Holds one radio channel's name and time text as plain strings, which stay null until set;
 * RadioRvAdapter reads both to fill a row.
 */
package com.nornevan.chengmainews.bean;

/**
 * 广播频道
 */
public class RadioBean {
    private String channelName;
    private String channelTime;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelTime() {
        return channelTime;
    }

    public void setChannelTime(String channelTime) {
        this.channelTime = channelTime;
    }
}
