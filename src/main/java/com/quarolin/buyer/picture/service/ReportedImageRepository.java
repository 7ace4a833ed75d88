/*
 * Keeps an in-memory list of reported image ids and mirrors it into Preferences as a JSON array
 * string. Every add and remove writes the whole list back at once. load replaces the memory list
 * with the stored one. The list starts empty, so a write before load replaces what was stored.
 */
package com.quarolin.buyer.picture.service;

import com.quarolin.buyer.preferences.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportedImageRepository{
    private Preferences prefs;
    private ArrayList<String> reportedImagesIds;

    public ReportedImageRepository(Preferences prefs) {
        this.prefs = prefs;
        this.reportedImagesIds = new ArrayList<>();
    }

    public void add(String imageId){
        // A duplicate id is not added again, but the list is still persisted.
        if(!reportedImagesIds.contains(imageId)){
            reportedImagesIds.add(imageId);
        }
        persist();
    }

    public void remove(String imageId){
        // Removes the first equal id; an id that is absent changes nothing, yet the list is still
        // written.
        reportedImagesIds.remove(imageId);
        persist();
    }

    public boolean has(String imageId){
        return reportedImagesIds.contains(imageId);
    }

    /**
     * Saves the reported image ids as a JSON array string.
     */
    public void persist(){
        JSONArray jsonArray = new JSONArray(reportedImagesIds);
        prefs.setReportedImages(jsonArray.toString());
    }

    public void load(){
        String reportedImagesString = prefs.getReportedImages();
        // Cleared first, so a null stored value leaves the list empty.
        reportedImagesIds.clear();
        if(reportedImagesString !=  null){
            try {
                JSONArray jsonArray = new JSONArray(reportedImagesString);
                for(int i = 0; i < jsonArray.length(); i++){
                    reportedImagesIds.add(jsonArray.getString(i));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
