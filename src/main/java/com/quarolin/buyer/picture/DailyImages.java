/*
 * Parses the stored wallpaper JSON into an ordered image list and tracks the current one through
 * an index saved in Preferences. The top-level object is the first image and its AlternateImages
 * array supplies the rest. getDailyImage and rotateDailyImage each reparse the JSON on every call.
 */
package com.quarolin.buyer.picture;

import com.quarolin.buyer.App;
import com.quarolin.buyer.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyImages {

    private List<DailyImage> images = new ArrayList<>();

    private void addImage(DailyImage image) {
        // Images without a URL are dropped, so list positions can differ from positions in the
        // JSON.
        if (image == null || image.getUrl() == null) {
            return;
        }
        images.add(image);
    }

    public static DailyImages fromJSON(JSONObject jsonObject) {
        DailyImages dailyImages = new DailyImages();

        if (jsonObject == null || jsonObject.length() == 0) {
            return dailyImages;
        }

        try {
            dailyImages.addImage(DailyImage.fromJSON(jsonObject));
            // If AlternateImages is absent this throws, and the catch keeps what was already
            // added, here just the main image.
            JSONArray array = jsonObject.getJSONArray("AlternateImages");
            for (int i=0; i<array.length(); i++) {
                dailyImages.addImage(DailyImage.fromJSON(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dailyImages;
    }

    public int getImageCount() {
        return images.size();
    }

    public DailyImage getImage(int index) {
        // An index at or past the end gives null, e.g. a saved index 3 with three images.
        if (index >= images.size()) {
            return null;
        }
        return images.get(index);
    }

    public static DailyImage getDailyImage() {
        Preferences prefs = App.getInstance().getPreferences();
        DailyImages dailyImages = DailyImages.fromJSON(prefs.getWallpaperJSON());
        return dailyImages.getImage(prefs.getWallpaperIndex());
    }

    public static void rotateDailyImage() {
        Preferences prefs = App.getInstance().getPreferences();
        DailyImages dailyImages = DailyImages.fromJSON(prefs.getWallpaperJSON());
        if (dailyImages.getImageCount() == 0) {
            return;
        }

        // Wraps around: with 3 images, index 2 becomes (2 + 1) % 3 = 0.
        int nextIndex = (prefs.getWallpaperIndex() + 1) % dailyImages.getImageCount();
        prefs.setWallpaperIndex(nextIndex);
    }
}
