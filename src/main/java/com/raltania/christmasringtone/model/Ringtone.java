/*
 * Holds one ringtone's title, index, duration text and file path, plus a selection flag that
 * starts false and is the only field changed through a setter.
 */
package com.raltania.christmasringtone.model;

import java.io.Serializable;

/**
 * 벨소리 데이터
 * **/
public class Ringtone implements Serializable {

    private static final long serialVersionUID = 1L;
    int index;
    String path;
    String duration;
    String title;
    boolean selected;

    /**
     * Arguments come in the order title, index, duration, path, which differs from the field
     * order.
     */
    public Ringtone(String title, int index, String duration, String path) {
        this.duration = duration;
        this.title = title;
        this.index = index;
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDuration() {
        // "00:00" is shown as "00:01"
        duration = duration.equals("00:00") ? "00:01" : duration;
        return duration;
    }

    public int getIndex() {
        return index;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getPath() {
        return path;
    }
}
