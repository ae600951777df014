/*
 * Serializable record of a named input channel linked to a video matrix through videoMatrixId,
 * with a selection flag. Its table gives each row an AUTOINCREMENT id, but the class itself has no
 * id field.
 */
package com.syvitor.smarthome.device.bean;

import java.io.Serializable;

public class InputSource implements Serializable{
    public static final String TABLE_NAME = "t_input_source";
    public static final String CREATE_SQL = "create table " + TABLE_NAME + "(id integer PRIMARY KEY AUTOINCREMENT,name text,channel integer,videoMatrixId integer);";

    private int channel;
    private String name;
    /**
     * Not a table column; it exists only in memory.
     */
    private boolean isSelected;
    private int videoMatrixId;

    public int getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public int getVideoMatrixId() {
        return videoMatrixId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setVideoMatrixId(int videoMatrixId) {
        this.videoMatrixId = videoMatrixId;
    }
}
