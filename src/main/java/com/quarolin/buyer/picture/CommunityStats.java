/*
 * Holds community-wide counters returned by the server, mapped from JSON by Gson through the
 * SerializedName key on each field. Every value, counts included, is kept as a String, so callers
 * parse numbers themselves. Instances come from buildFromJSON, or from the no-argument constructor
 * followed by setters.
 */
package com.quarolin.buyer.picture;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CommunityStats {
    /**
     * Gson matches JSON keys to these names exactly, case included, so a key spelled differently
     * leaves the field null.
     */
    @SerializedName("RequestId")
    private String requestId;
    @SerializedName("Status")
    private String status;
    @SerializedName("PendingImages")
    private String pendingImages;
    /**
     * A JSON number such as 1250 is read by Gson into the String "1250", so numeric and quoted
     * values both fit these fields.
     */
    @SerializedName("TotalFiles")
    private String totalFiles;
    @SerializedName("MonthlyImages")
    private String monthlyImages;
    @SerializedName("TotalUsers")
    private String totalUsers;
    @SerializedName("Photographers")
    private String photographers;
    @SerializedName("UsersOnline")
    private String usersOnline;
    @SerializedName("GuestsOnline")
    private String guestsOnline;
    @SerializedName("Collections")
    private String collections;
    @SerializedName("BoardThreads")
    private String boardThreads;
    @SerializedName("BoardPosts")
    private String boardPosts;

    /**
     * Round-trips through text: the JSONObject is turned into a string and Gson parses it again,
     * so keys with no matching field are ignored and absent keys leave fields null. A null
     * jsonObject throws NullPointerException before Gson runs.
     */
    public static CommunityStats buildFromJSON(JSONObject jsonObject) {
        return new Gson().fromJson(jsonObject.toString(), CommunityStats.class);
    }

    /**
     * Kept as a no-argument constructor so Gson can create the object before filling its fields by
     * reflection.
     */
    public CommunityStats() {

    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPendingImages() {
        return pendingImages;
    }

    public void setPendingImages(String pendingImages) {
        this.pendingImages = pendingImages;
    }

    public String getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(String totalFiles) {
        this.totalFiles = totalFiles;
    }

    public String getMonthlyImages() {
        return monthlyImages;
    }

    public void setMonthlyImages(String monthlyImages) {
        this.monthlyImages = monthlyImages;
    }

    public String getTotalUsers() {
        return totalUsers;
    }

    public void setTotalUsers(String totalUsers) {
        this.totalUsers = totalUsers;
    }

    public String getPhotographers() {
        return photographers;
    }

    public void setPhotographers(String photographers) {
        this.photographers = photographers;
    }

    public String getUsersOnline() {
        return usersOnline;
    }

    public void setUsersOnline(String usersOnline) {
        this.usersOnline = usersOnline;
    }

    public String getGuestsOnline() {
        return guestsOnline;
    }

    public void setGuestsOnline(String guestsOnline) {
        this.guestsOnline = guestsOnline;
    }

    public String getCollections() {
        return collections;
    }

    public void setCollections(String collections) {
        this.collections = collections;
    }

    public String getBoardThreads() {
        return boardThreads;
    }

    public void setBoardThreads(String boardThreads) {
        this.boardThreads = boardThreads;
    }

    public String getBoardPosts() {
        return boardPosts;
    }

    public void setBoardPosts(String boardPosts) {
        this.boardPosts = boardPosts;
    }
}
