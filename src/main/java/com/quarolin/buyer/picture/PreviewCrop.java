/*
 * Holds a crop rectangle that Gson fills from the capitalised JSON members and that moves between
 * Android components as a Parcelable, with the four ints written to a Parcel in the fixed order
 * left, top, width, height.
 */
package com.quarolin.buyer.picture;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The region of a preview image that holds the picture itself, in pixels of the preview.
 */
public class PreviewCrop implements Parcelable {

    @SerializedName("Left")
    private int left;
    @SerializedName("Top")
    private int top;
    @SerializedName("Width")
    private int width;
    @SerializedName("Height")
    private int height;

    /**
     * Gson can build the object through this no-argument constructor; any member missing from the
     * JSON stays 0.
     */
    public PreviewCrop() {
    }

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other swaps the
     * values, e.g. left would receive top.
     */
    protected PreviewCrop(Parcel in) {
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<PreviewCrop> CREATOR = new Parcelable.Creator<PreviewCrop>() {
        @Override
        public PreviewCrop createFromParcel(Parcel in) {
            return new PreviewCrop(in);
        }

        @Override
        public PreviewCrop[] newArray(int size) {
            return new PreviewCrop[size];
        }
    };

    @Override
    public String toString() {
        // For a crop at 10,20 sized 300 by 200 this gives PreviewCrop{left=10, top=20, width=300,
        // height=200}.
        return "PreviewCrop{left=" + left + ", top=" + top + ", width=" + width + ", height=" + height + "}";
    }
}
