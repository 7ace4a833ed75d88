/*
 * Models a server lightbox: Gson fills the SerializedName fields from JSON, the object can travel
 * in a Parcel, and client-side flags for rename, edit and default sit beside the server data.
 * Server flags such as editable and shared stay strings and read as true only when equal to "1".
 * buildFromJSON and buildToJSON convert through Gson, getDefaultLightbox rebuilds the one stored
 * in user preferences, and the nested PreviewImage carries the picture URLs, size and crop.
 */
package com.quarolin.buyer.picture;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quarolin.buyer.App;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Lightbox implements Parcelable {

    /**
     * Key constants for callers; no method in this class reads them.
     */
    public static final String KEY_LIGHTBOX = "key_lightbox";
    public static final String KEY_LIGHTBOX_ID = "key_lightbox_id";
    public static final String KEY_PREF_MODIFIED_LIGHTBOX = "pref_modified_lightbox";

    /**
     * Gson maps these JSON keys case-sensitively; a key absent from the JSON leaves its field
     * null, or 0 for the int sizes in PreviewImage.
     */
    @SerializedName("LightboxId")
    private String lightboxId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Client")
    private String client;
    @SerializedName("Created")
    private String created;
    @SerializedName("Owner")
    private String owner;
    @SerializedName("Editable")
    private String editable;
    @SerializedName("ImagesCount")
    private String imagesCount;
    @SerializedName("PreviewImage")
    private PreviewImage previewImage;
    @SerializedName("Shared")
    private String shared;

    /**
     * Client-side state with no SerializedName; Gson still writes these fields under their own
     * names in buildToJSON, and only editMode survives a Parcel round trip, so renameMode and
     * isDefault come back false.
     */
    private boolean renameMode = false;
    private boolean editMode;
    private boolean isDefault;

    public Lightbox() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving or adding one on a
     * single side shifts every later read.
     */
    private Lightbox(Parcel in) {
        lightboxId = in.readString();
        name = in.readString();
        client = in.readString();
        created = in.readString();
        owner = in.readString();
        editable = in.readString();
        imagesCount = in.readString();
        // editMode travels as one byte, 1 for true and 0 for false.
        editMode = in.readByte() != 0;
        // Restores the nested PreviewImage through its CREATOR; a null written by writeParcelable
        // comes back as null.
        previewImage = in.readParcelable(Lightbox.class.getClassLoader());
        shared = in.readString();
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<Lightbox> CREATOR = new Creator<Lightbox>() {
        @Override
        public Lightbox createFromParcel(Parcel in) {
            return new Lightbox(in);
        }

        @Override
        public Lightbox[] newArray(int size) {
            return new Lightbox[size];
        }
    };

    /**
     * Returns null when the stored text is not valid JSON, so callers must handle a missing
     * default lightbox.
     */
    public static Lightbox getDefaultLightbox(Context context) {
        String json = App.getInstance().getUserPreferences().getDefaultLightbox();
        try {
            return Lightbox.buildFromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static Lightbox buildFromJSON(JSONObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), Lightbox.class);
    }

    /**
     * Gson omits null fields by default, so unset server fields are absent from the output rather
     * than written as null.
     */
    public static String buildToJSON(Lightbox lightbox) {
        Gson gson = new GsonBuilder()
                .create();
        return gson.toJson(lightbox);
    }

    public String getLightboxId() {
        return lightboxId;
    }

    public void setLightboxId(String lightboxId) {
        this.lightboxId = lightboxId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isEditable() {
        // Null, or any value other than "1" such as "0" or "true", yields false.
        if (editable != null) {
            return editable.equals("1");
        }
        return false;
    }

    public void setEditable(String editable) {
        this.editable = editable;
    }

    public String getImagesCount() {
        return imagesCount;
    }

    public void setImagesCount(String imagesCount) {
        this.imagesCount = imagesCount;
    }

    public PreviewImage getPreviewImage() {
        return previewImage;
    }

    public void setPreviewImage(PreviewImage previewImage) {
        this.previewImage = previewImage;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isRenameMode() {
        return renameMode;
    }

    public void setRenameMode(boolean renameMode) {
        this.renameMode = renameMode;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public boolean isShared()
    {
        // Calling equals on the constant handles a null shared value without a separate check.
        return "1".equals(shared);
    }

    public void setShared(String shared)
    {
        this.shared = shared;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(lightboxId);
        dest.writeString(name);
        dest.writeString(client);
        dest.writeString(created);
        dest.writeString(owner);
        dest.writeString(editable);
        dest.writeString(imagesCount);
        dest.writeByte((byte) (editMode ? 1 : 0));
        dest.writeParcelable(previewImage, flags);
        // shared is written last and read last; keep this order in step with the Parcel
        // constructor.
        dest.writeString(shared);
    }

    /**
     * Image shown for a lightbox: two URLs, a pixel size and an optional crop, filled by Gson from
     * the PreviewImage JSON object and parcelled along with its owner.
     */
    public static class PreviewImage implements Parcelable {

        @SerializedName("PreviewUrl")
        private String previewUrl;
        @SerializedName("ThumbnailUrl")
        private String thumbnailUrl;
        @SerializedName("Height")
        private int height;
        @SerializedName("Width")
        private int width;
        @SerializedName("PreviewCrop")
        private PreviewCrop previewCrop;

        public PreviewImage() {
        }

        private PreviewImage(Parcel in) {
            previewUrl = in.readString();
            thumbnailUrl = in.readString();
            // same order as writeToParcel: width, then height
            width = in.readInt();
            height = in.readInt();
            // readValue restores whatever writeValue wrote, including null when there is no crop.
            previewCrop = (PreviewCrop) in.readValue(PreviewCrop.class.getClassLoader());
        }

        public static final Creator<PreviewImage> CREATOR = new Creator<PreviewImage>() {
            @Override
            public PreviewImage createFromParcel(Parcel in) {
                return new PreviewImage(in);
            }

            @Override
            public PreviewImage[] newArray(int size) {
                return new PreviewImage[size];
            }
        };

        public String getPreviewUrl() {
            return previewUrl;
        }

        public void setPreviewUrl(String previewUrl) {
            this.previewUrl = previewUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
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

        public PreviewCrop getPreviewCrop() {
            return previewCrop;
        }

        public void setPreviewCrop(PreviewCrop previewCrop) {
            this.previewCrop = previewCrop;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
            dest.writeString(previewUrl);
            dest.writeString(thumbnailUrl);
            dest.writeInt(width);
            dest.writeInt(height);
            // writeValue writes a type tag before the crop so readValue can rebuild it, null
            // included.
            dest.writeValue(previewCrop);
        }
    }

}
