/*
 * Holds one category record, filled either by Gson from a JSON object or built by hand for the
 * public-domain entry. Gson matches JSON keys through the @SerializedName annotations. Fields that
 * JSON omits keep Java defaults: null strings, 0 for the cover sizes, false for the CC0 flag. The
 * nested comparator orders categories by name for display lists.
 */
package com.quarolin.buyer.category;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.PreviewCrop;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

import org.json.JSONObject;

public class Category {
    @SerializedName("CategoryId")
    private String id;

    @SerializedName("CategoryName")
    private String name;

    @SerializedName("ImageId")
    private String imageId;

    @SerializedName("ParentCategoryId")
    private String parentCategoryId;

    @SerializedName("ThumbnailUrl")
    private String thumbnailUrl;

    @SerializedName("PreviewUrl")
    private String previewUrl;

    @SerializedName("Width")
    private int coverWidth;

    @SerializedName("Height")
    private int coverHeight;

    @SerializedName("PreviewCrop")
    PreviewCrop previewCrop;

    private boolean isCc0;

    /**
     * Turns the org.json object back into text and parses that with a new Gson instance each call.
     * A key missing from the object leaves the matching field at its default.
     */
    public static Category buildFromJSON(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), Category.class);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public PreviewCrop getPreviewCrop() {
        return previewCrop;
    }

    public void setPreviewCrop(PreviewCrop previewCrop) {
        this.previewCrop = previewCrop;
    }

    /**
     * Returns the raw name, so a category parsed without "CategoryName" prints as null.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Sorts by String.compareTo, which is case-sensitive: "Zoo" comes before "apple" because
     * uppercase letters have lower char values. Both names must be non-null, since compareTo is
     * called on the left name and takes the right one as its argument.
     */
    public static class CategoryNameComparator implements Comparator<Category> {
        @Override
        public int compare(Category lhs, Category rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    public boolean isCc0() {
        return isCc0;
    }

    public void setCc0(boolean cc0) {
        isCc0 = cc0;
    }

    /**
     * Builds the CC0 entry locally with no id and no parent id, so code reading those fields gets
     * null. The crop starts at the top-left corner and spans 800 by 466.
     */
    public static Category createCC0Category() {
        Category category = new Category();
        category.setCc0(true);
        category.setName("Public Domain / CC0");
        category.setThumbnailUrl(App.serverUrl("https://thumbs.stockphotos.example/t/lighthouse-coastline-exterior-end-winding-path-along-rocky-illuminated-twilight-82900097.jpg"));
        category.setPreviewUrl(App.serverUrl("https://thumbs.stockphotos.example/b/lighthouse-coastline-exterior-end-winding-path-along-rocky-illuminated-twilight-82900097.jpg"));
        PreviewCrop previewCrop = new PreviewCrop();
        previewCrop.setLeft(0);
        previewCrop.setTop(0);
        previewCrop.setWidth(800);
        previewCrop.setHeight(466);

        category.setPreviewCrop(previewCrop);
        return category;
    }
}
