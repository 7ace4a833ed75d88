/*
 * Holds one laid-out row of results: its LinearLayout, the wrapped images placed in it, and a
 * resize ratio that is stored and returned without any other use.
 */
package com.quarolin.buyer.picture.helper;

import android.widget.LinearLayout;

import com.quarolin.buyer.picture.adapter.ResultsAdapter;

import java.util.ArrayList;

public class ImageRow {

    private LinearLayout row;
    private ArrayList<ResultsAdapter.ImgWrapper> pictures;
    /**
     * Not set by the constructor, so it stays 0 until setResizeRatio is called.
     */
    private float resizeRatio;

    public float getResizeRatio() {
        return resizeRatio;
    }

    public void setResizeRatio(float resizeRatio) {
        this.resizeRatio = resizeRatio;
    }

    /**
     * Stores the given references as they are; the list is not copied, so changes made by the
     * caller show up here.
     */
    public ImageRow(LinearLayout row, ArrayList<ResultsAdapter.ImgWrapper> pictures) {
        this.row = row;
        this.pictures = pictures;
    }

    public LinearLayout getRow() {
        return row;
    }

    public void setRow(LinearLayout row) {
        this.row = row;
    }

    public ArrayList<ResultsAdapter.ImgWrapper> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<ResultsAdapter.ImgWrapper> pictures) {
        this.pictures = pictures;
    }
}
