/*
 * Search results for free images limited to CC0: each page request is the usual free-image query
 * with a CC0 flag added, and isFree makes taps open the free-image detail screen. The event
 * handlers only pass their events to the parent.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;

import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class Cc0Fragment extends SearchFreeImagesResultsFragment{

    public Cc0Fragment(){
        super();
        // Set in the constructor so it already holds when a tap reaches openImageDetails.
        this.isFree = true;
    }

    @Override
    protected void setupCustomActionBar(){
    }

    @Override
    protected BaseBusEvent getLoadEvent() {
        // Takes the query keys for lastPageLoaded from the options fragment and adds the CC0 flag;
        // the reply is tagged with the shared search results reply name.
        HashMap<String, Object> apiKeysMap = searchOptionsFragment.getApiKeys(keywords, lastPageLoaded, sortBy);
        apiKeysMap.put("CC0", true);
        PictureService.SearchFreeImagesEvent event = new PictureService.SearchFreeImagesEvent(apiKeysMap);
        event.setReplyTo(EVENT_REPLY_SEARCH_RESULTS);

        return event;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @Subscribe
    public void onSearchFreeImagesLoaded(PictureService.SearchFreeImagesLoadedEvent event){
        super.onSearchFreeImagesLoaded(event);
    }

    // Otto registers only the handlers declared on the class itself.
    @Override
    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent event) {
        super.onGetLightboxesLoaded(event);
    }

    @Override
    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent event) {
        super.onLightboxCreated(event);
    }
}
