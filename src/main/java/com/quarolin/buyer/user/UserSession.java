/*
 * Tracks the signed-in user. The credentials, auth token, API URL and user profile are kept in the
 * app's preferences so they survive a restart. The logged-in flag, the copied lightbox and the
 * recently added pictures live only in memory. The constructor works out the logged-in state from
 * the stored credentials. login writes the values and then calls fcmRegister, and logout clears
 * the same values before calling fcmUnregister. setUser writes the profile as Gson JSON, and it is
 * read back only when loadUser is called.
 */
package com.quarolin.buyer.user;

import android.text.TextUtils;

import com.quarolin.buyer.App;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.user.service.UserService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UserSession {

    private User user;
    private UserService service;
    private Lightbox copiedLightbox = null;
    private List<Picture> latestPicturesAddedToLb;
    private boolean loggedIn;


    public UserSession(UserService service) {
        this.service =service;
        // Only a stored username and password count here; the token is not checked, so stored
        // credentials without a token still report logged in.
        loggedIn =(getUsername() != null && getPassword() != null);
        setLatestPicturesAddedToLb(new ArrayList<Picture>());
    }

    public List<Picture> getLatestPicturesAddedToLb() { return latestPicturesAddedToLb; }

    public void setLatestPicturesAddedToLb(List<Picture> latestPicturesAddedToLb) { this.latestPicturesAddedToLb = latestPicturesAddedToLb; }

    public String getToken() {
        return App.getInstance().getPreferences().getAuthToken();
    }

    public void setToken(String token) {
        App.getInstance().getPreferences().setAuthToken(token);
    }

    public void setTokenForGcm(String token) {
        App.getInstance().getPreferences().setGcmAuthToken(token);
    }

    public User getUser() {
        return user;
    }

    /**
     * Passing null clears the stored profile as well as the one in memory.
     */
    public void setUser(User user) {
        this.user = user;
        if (null != user) {
            this.saveUser();
        } else {
            App.getInstance().getPreferences().setUser(null);
        }
    }

    private void saveUser() {
        Gson gson = new Gson();
        String jsonUser = gson.toJson(user);
        App.getInstance().getPreferences().setUser(jsonUser);
    }

    /**
     * When nothing is stored, the user already in memory, possibly null, is returned unchanged.
     */
    public User loadUser() {
        String userJson = App.getInstance().getPreferences().getUser();
        if (userJson != null) {
            Gson gson = new Gson();
            user = gson.fromJson(userJson, User.class);
        }
        return user;
    }

    public boolean isLoggedIn(){
        return loggedIn;
    }

    public String getApiUrl() {
        return App.getInstance().getPreferences().getApiUrl();
    }

    public void setUsername(String username) {
        App.getInstance().getPreferences().setUsername(username);
    }

    public static String getUsername() {
        return App.getInstance().getPreferences().getUsername();
    }

    public void setPassword(String password) {
        App.getInstance().getPreferences().setPassword(password);
    }

    public String getPassword() {
        return App.getInstance().getPreferences().getPassword();
    }

    public void setApiUrl(String url) {
        String storedUrl = App.getInstance().getPreferences().getApiUrl();
        // This comparison handles null. It writes the URL and calls onApiUrlReceived only when the
        // value changes. For example, null after null, or the same string again, does nothing. A
        // stored URL followed by null clears it and still gives notice.
        if(url == null ? storedUrl != null : !url.equals(storedUrl)) {
            App.getInstance().getPreferences().setApiUrl(url);
            App.getInstance().onApiUrlReceived();
        }
    }

    /**
     * The token is stored before setApiUrl, so it is already in place when onApiUrlReceived runs.
     */
    public void login(String authToken, String apiUrl, String username, String password) {
        this.setToken(authToken);
        this.setTokenForGcm(authToken);
        this.setApiUrl(apiUrl);
        this.setUsername(username);
        this.setPassword(password);
        this.loggedIn = true;
        App.getInstance().fcmRegister();
    }

    /**
     * The copied lightbox and the GCM token are left as they are. clear() needs the pictures list
     * to be non-null.
     */
    public void logout() {
        this.loggedIn = false;
        this.setToken(null);
        this.setApiUrl(null);
        this.setUsername(null);
        this.setPassword(null);
        this.setUser(null);
        this.getLatestPicturesAddedToLb().clear();
        App.getInstance().fcmUnregister();
    }

    public Lightbox getCopiedLightbox() {
        return copiedLightbox;
    }

    public void setCopiedLightbox(Lightbox lb) {
        this.copiedLightbox = lb;
    }

    /**
     * True only when there is a user and first name, last name, email, address, city, phone and
     * country are all non-empty. State, zip code and company are not required. TextUtils.isEmpty
     * treats null and "" the same.
     */
    public boolean isProfileUpdated(){
        return !(user == null || TextUtils.isEmpty(user.getFirstName()) || TextUtils.isEmpty(user.getLastName()) || TextUtils.isEmpty(user.getEmail()) || TextUtils.isEmpty(user.getAddress()) || TextUtils.isEmpty(user.getCity()) ||
                TextUtils.isEmpty(user.getPhone()) || TextUtils.isEmpty(user.getCountry()));
    }




}
