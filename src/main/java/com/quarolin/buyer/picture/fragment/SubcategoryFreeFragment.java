/*
 * Lists the images of a subcategory using free-image search instead of paid search. Each load
 * request adds the CC0 flag to the parent's API parameters and posts a free-image search event.
 * Free-search results are then passed to the parent's paid-results handler. Lightbox results go
 * through methods that only call the parent's methods again.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;

import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class SubcategoryFreeFragment extends SubcategoryFragment {

    protected boolean isFree = true;
    protected boolean isCc0;

    /**
     * Always stores the category id, but adds the "Offset" argument only when offset is non-null.
     * isCc0 is set on the instance and is not put into the arguments bundle.
     */
    public static SubcategoryFreeFragment newInstance(String id, String offset, boolean isCc0){
        Bundle args = new Bundle();
        args.putString("key_category_id",id);
        if(offset!=null) args.putString("Offset",offset);
        SubcategoryFreeFragment fragment = new SubcategoryFreeFragment();
        fragment.setFree(true);
        fragment.isCc0 = isCc0;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected BaseBusEvent getLoadEvent() {
        HashMap<String,Object> params = getApiKeys(lastPageLoaded);
        // The flag is stored as a Boolean object under "CC0", next to whatever keys getApiKeys
        // supplied for the current page.
        params.put("CC0", isCc0);
        return new PictureService.SearchFreeImagesEvent(params);
    }

    @Subscribe
    public void onSearchFreeImagesLoaded(PictureService.SearchFreeImagesLoadedEvent args) {
        // Free results have the same handling as paid results, so they are passed to the parent's
        // paid handler.
        super.onSearchPaidImagesLoaded(args);
    }

    @Override
    @Subscribe
    public void onGetLightboxesLoaded(PictureService.GetLightboxesLoadedEvent args) {
        super.onGetLightboxesLoaded(args);
    }

    @Override
    @Subscribe
    public void onLightboxCreated(PictureService.CreateLightboxLoadedEvent args) {
        super.onLightboxCreated(args);
    }
}
