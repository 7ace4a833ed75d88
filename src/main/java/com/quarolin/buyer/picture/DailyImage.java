package com.quarolin.buyer.picture;

import com.quarolin.buyer.rest.ConnectionKeys;

import org.json.JSONObject;

/**
 * One image of the GetDailyImage reply; its "Image" member is the URL of the wallpaper image.
 */
public class DailyImage {

    private String url;

    /**
     * A missing "Image" member gives getUrl() == null, which DailyImages drops.
     */
    public static DailyImage fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        DailyImage dailyImage = new DailyImage();
        dailyImage.url = jsonObject.optString(ConnectionKeys.IMAGE, null);
        return dailyImage;
    }

    public String getUrl() {
        return url;
    }
}
