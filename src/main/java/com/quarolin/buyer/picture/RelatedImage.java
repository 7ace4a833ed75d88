/*
 * Parses groups of related pictures from a JSON response and carries them between Android
 * components as Parcelables. buildListFromJSon walks the "RelatedImages" array and hands each
 * element to buildFromJson, which reads the group's title, delegates picture parsing to
 * PictureService and builds the nested More object from the "More" object. More keeps the "Verb"
 * key apart and stores every other key as a string parameter. Both classes write and read their
 * fields in one fixed order, so writeToParcel and the Parcel constructor must change together.
 */
package com.quarolin.buyer.picture;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quarolin.buyer.picture.service.PictureService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedImage implements Parcelable {
    
    private static final String TAG = RelatedImage.class.getCanonicalName();

    /**
     * Required by the Parcelable contract; Android calls createFromParcel to rebuild an instance
     * through the Parcel constructor.
     */
    public static final Creator<RelatedImage> CREATOR = new Creator<RelatedImage>() {
        @Override
        public RelatedImage createFromParcel(Parcel source) {
            return new RelatedImage(source);
        }

        @Override
        public RelatedImage[] newArray(int size) {
            return new RelatedImage[size];
        }
    };

    private String title;
    /**
     * Starts empty so buildFromJson can addAll into it; the Parcel constructor replaces it with
     * the list read back.
     */
    private ArrayList<Picture> pictureList = new ArrayList<>();

    public More getMore() {
        return more;
    }

    /**
     * Stays null when buildFromJson stops before the "More" key is read.
     */
    private More more;

    public RelatedImage() {
    }
    
    /**
     * Reads title, picture list and More in the same order writeToParcel writes them; reordering
     * either side alone corrupts the round trip.
     */
    public RelatedImage(Parcel in) {
        Log.d(TAG,"Constructing related image from parcel");
        title = in.readString();
        pictureList = in.readArrayList(Picture.class.getClassLoader());
        more = in.readParcelable(More.class.getClassLoader());
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Picture> getPictureList() {
        return pictureList;
    }

    /**
     * Returns an empty list when "RelatedImages" is missing or not an array; if an element cannot
     * be read as an object, the groups built before it are kept and the rest are dropped.
     */
    public static List<RelatedImage> buildListFromJSon(JSONObject jsonResponse) {
        List<RelatedImage> relatedImages= new ArrayList<>();

        try {
            JSONArray images = jsonResponse.getJSONArray("RelatedImages");
            for (int i = 0; i < images.length(); i++) {
                relatedImages.add(RelatedImage.buildFromJson(images.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return relatedImages;
    }

    /**
     * Fills fields in order and stops at the first JSONException, keeping what was already set;
     * for example a missing "More" key yields a group with title and pictures but a null more.
     */
    public static RelatedImage buildFromJson(JSONObject jsonObject){
        RelatedImage relatedImage = new RelatedImage();
        try {
            relatedImage.title = jsonObject.getString("Title");

            List<Picture> pictureList = PictureService.parseJsonForImages("Images",jsonObject);
            relatedImage.pictureList.addAll(pictureList);

            relatedImage.more = More.buildFromJson(jsonObject.getJSONObject("More"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return relatedImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeList(pictureList);
        dest.writeParcelable(more,0);
    }

    /**
     * Keeps the "Verb" value separately and every other key of a More JSON object as a string
     * parameter.
     */
    static public class More implements Parcelable{

        public static final Creator<More> CREATOR = new Creator<More>() {
            @Override
            public More createFromParcel(Parcel source) {
                return new More(source);
            }

            @Override
            public More[] newArray(int size) {
                return new More[size];
            }
        };
        private String verb;
        private HashMap<String,String> params = new HashMap<>();

        public void setVerb(String verb) {
            this.verb = verb;
        }

        public More() {
        }

        public More(Parcel in) {
            verb = in.readString();
            // Must follow the verb string, matching the writeMap call that comes second in
            // writeToParcel.
            params = in.readHashMap(HashMap.class.getClassLoader());
        }

        public void addParam(String key, String value) {
            params.put(key,value);
        }

        public String getParam(String key){
            return params.get(key);
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        /**
         * Keys come in the iterator's order; for {"Verb":"v","page":"2"} verb becomes "v" and
         * params holds page=2. A JSONException ends the loop and keeps the keys read so far.
         */
        public static More buildFromJson(JSONObject jsonMore){
            More more = new More();
            Iterator<String> iter = jsonMore.keys();
            try {
                while (iter.hasNext()) {
                    String key = iter.next();
                    if(key.equals("Verb")) {
                        more.verb = jsonMore.getString(key);
                    }else{
                        more.addParam(key,jsonMore.getString(key));
                    }
                }
            } catch (JSONException e) {
                // Something went wrong!
            }
            return more;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(verb);
            dest.writeMap(params);
        }

        public String getVerb() {
            return verb;
        }
    }
}
