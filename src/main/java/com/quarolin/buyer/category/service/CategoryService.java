/*
 * Fetches the category list from the API when a GetCategoriesEvent arrives on the bus, and posts
 * the parsed list back as a GetCategoriesLoadedEvent. The subscriber checks connectivity and then
 * starts GetCategoriesTask. The task's background step calls getCategories(), which builds the
 * GetCategories request, and then parses the response's "Categories" value, which may be a JSON
 * array or a keyed object. On success the listener posts the list. getInstance keeps one shared
 * instance bound to the first context and bus it was given.
 */
package com.quarolin.buyer.category.service;

import android.content.Context;
import android.util.Log;

import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.rest.ApiRequest;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.IApiResponseProvider;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.service.BaseApiAsyncTask;
import com.quarolin.buyer.service.BaseApiService;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryService extends BaseApiService {
    private static final String TAG = CategoryService.class.getName();
    private static final String REQUEST_GET_CATEGORIES = "GetCategories";
    /**
     * Created lazily by getInstance; once set, later calls return it unchanged.
     */
    private static CategoryService instance;
    private Context context;

    /**
     * Built in the constructor from the inherited adapter.
     */
    private IApiResponseProvider service;

    public CategoryService(Context context, Bus eventBus) {
        this.mBus = eventBus;
        this.service = adapter.create(IApiResponseProvider.class);
        this.context = context;
    }

    /**
     * Context and bus passed on any call after the first are ignored, because the existing
     * instance is returned as is.
     */
    public static CategoryService getInstance(Context context, Bus bus) {
        if (instance == null) {
            instance = new CategoryService(context, bus);
        }
        return instance;
    }

    public static class GetCategoriesEvent extends BaseBusEvent {
    }

    public static class GetCategoriesLoadedEvent extends BaseBusEvent {
        public List<Category> categories;

        public GetCategoriesLoadedEvent(List categories) {
            this.categories = categories;
        }
    }

    /**
     * Runs on the bus; when there is no network connection nothing is started, so no
     * GetCategoriesLoadedEvent follows.
     */
    @Subscribe
    public void getCategories(GetCategoriesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            // The qualified `this.new` is needed because GetCategoriesTask is an inner class tied
            // to this service instance, which gives it access to getCategories().
            this.new GetCategoriesTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object result) {
                    // doInBackground returns a List of Category objects, which is empty when the
                    // request failed.
                    List<Category> categories = (List<Category>) result;
                    mBus.post(new GetCategoriesLoadedEvent(categories));
                }

                @Override
                public void onTaskError(RestError error) {

                }
            }).execute();
        }
    }

    public ApiResponse getCategories() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The response parsing below accepts both shapes this option can yield.
            jsonObject.put("ReturnType", "Array"); //Array or Hash
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_CATEGORIES, jsonObject);
        return executeRequestWithReauth(request);
    }

    private class GetCategoriesTask extends BaseApiAsyncTask {
        public GetCategoriesTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        @Override
        protected Object doInBackground(Object... params) {
            ApiResponse response = getCategories();
            List<Category> categories = new ArrayList<>();

            // On failure the error is kept in the inherited field and the empty list is still
            // returned.
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                JSONObject resp = response.getData();
                try {
                    // Object form: {"Categories":{"k1":{..},"k2":{..}}} yields two categories in
                    // the key iterator's order. Array form: {"Categories":[{..},{..}]} yields two
                    // categories in array order.
                    JSONObject catObj = resp.optJSONObject("Categories");
                    if (catObj == null) {
                        JSONArray arr = resp.optJSONArray("Categories");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject cat = arr.getJSONObject(i);
                            Category category = Category.buildFromJSON(cat);
                            categories.add(category);
                        }
                    } else {
                        Iterator keys = catObj.keys();
                        while (keys.hasNext()) {
                            Object key = keys.next();
                            JSONObject cat = catObj.getJSONObject((String) key);
                            Category category = Category.buildFromJSON(cat);
                            categories.add(category);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(getClass().getName(), e.getMessage());
                }
            }
            return categories;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is stored in the inherited field before the base class handles
            // completion.
            this.result = result;
            super.onPostExecute(result);
        }
    }
}
