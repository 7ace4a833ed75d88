/*
 * Connects an Otto event bus to a remote image API. Each @Subscribe handler takes a request event
 * and builds a private BaseApiAsyncTask. The task's doInBackground calls a public method that
 * builds a JSON parameter object and sends it through executeRequestWithReauth, and the task's
 * listener posts a loaded or error event back on the same bus. Picture lists pass through
 * ResultsWrapper, which drops images kept in the reported-image repository and lowers the total
 * count to match. Editor's-choice and featured-contributor first pages, top categories, showcase
 * URLs and community stats are read from the app's CacheManager first and stored there after a
 * successful fetch. Most handlers check the network first and post nothing when offline, and many
 * error callbacks are empty, so a subscriber may get no reply at all.
 */
package com.quarolin.buyer.picture.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quarolin.buyer.App;
import com.quarolin.buyer.CacheManager;
import com.quarolin.buyer.category.Category;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.picture.CommunityStats;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.rest.ApiCombinedRequest;
import com.quarolin.buyer.rest.ApiCombinedResponse;
import com.quarolin.buyer.rest.ApiRequest;
import com.quarolin.buyer.rest.ApiResponse;
import com.quarolin.buyer.rest.IApiResponseProvider;
import com.quarolin.buyer.rest.RestError;
import com.quarolin.buyer.service.BaseApiAsyncTask;
import com.quarolin.buyer.service.BaseApiService;
import com.quarolin.buyer.service.tdo.TdoRelatedSearchResults;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* This class provides the image methods needed */
public class PictureService extends BaseApiService {

    // GETTING CONTENT
    private static final String REQUEST_GET_LIGHTBOXES = "GetLightboxes";
    /**
     * Each REQUEST_ string is the verb passed to ApiRequest, which picks the remote operation. The
     * matching builder method below pairs it with its parameter object.
     */
    private static final String REQUEST_GET_LIGHTBOX = "GetLightbox";
    private static final String REQUEST_COPY_LIGHTBOX = "CopyLightbox";
    private static final String REQUEST_GET_LIGHTBOX_IMAGES = "GetLightboxImages";
    private static final String REQUEST_ADD_LIGHTBOX_IMAGE = "AddLightboxImage";
    private static final String REQUEST_DELETE_LIGHTBOX_IMAGE = "DeleteLightboxImage";
    private static final String REQUEST_DELETE_LIGHTBOX_IMAGES = "DeleteLightboxImages";
    private static final String REQUEST_DOWNLOAD_FREE_IMAGE = "DownloadFreeImage";
    private static final String REQUEST_DOWNLOAD_PAID_IMAGE = "DownloadPaidImage";
    private static final String REQUEST_GET_PAID_IMAGE = "GetPaidImage";
    private static final String REQUEST_GET_FREE_IMAGE = "GetFreeImage";
    private static final String REQUEST_GET_SIMILAR_IMAGES = "GetSimilarImages";

    private static final String REQUEST_GET_RELATED_IMAGES = "GetRelatedImages";
    private static final String REQUEST_GET_COMMUNITY_STATS = "GetCommunityStats";

    private static final String REQUEST_GET_DAILY_IMAGE = "GetDailyImage";

    /**
     * Kept as a string but read with Integer.parseInt by GetLightboxesEvent, so it must stay a
     * plain decimal number; "20" gives a default page size of 20 lightboxes.
     */
    public static final String ITEMS_PER_PAGE_LIGHTBOX = "20";
    private static final String REQUEST_GET_EDITOR_CHOICE_IMAGES = "GetEditorsChoiceImages";
    private static final String REQUEST_GET_FEATURED_CONTRIBUTOR_IMAGES = "GetFeaturedContributorImages";
    private static final String REQUEST_GET_TOP_CATEGORY_IMAGES = "GetTopCategoryImages";
    private static final String REQUEST_GET_POPULAR_SEARCHES = "GetPopularSearches";
    private static final String REQUEST_GET_SHOWCASE_IMAGES = "GetShowcaseImages";
    private static final String REQUEST_GET_DOWNLOADED_IMAGES = "GetDownloadedImages";

    // UPDATE CONTENT
    private static final String REQUEST_CREATE_LIGHTBOX = "CreateLightbox";
    private static final String REQUEST_UPDATE_LIGHTBOX = "UpdateLightbox";
    private static final String REQUEST_DELETE_LIGHTBOX = "DeleteLightbox";

    // SEARCH
    private static final String REQUEST_SEARCH_FREE_IMAGES = "SearchFreeImages";
    private static final String REQUEST_SEARCH_PAID_IMAGES = "SearchPaidImages";
    private static final String REQUEST_GET_RELATED_SEARCHES = "GetRelatedSearches";

    // REPORT ABUSE
    private static final String REQUEST_REPORT_IMAGE = "ReportAbuse";

    private static final boolean USE_CACHE = true;
    /**
     * 2 * 3600 * 1000 = 7,200,000 ms, two hours. Used for page 1 of editor's choice and featured
     * contributors, for top categories, and through CACHE_TIMEOUT_SHOWCASE for the showcase list.
     */
    private static final long CACHE_TIMEOUT_HOME_SECTION = 2 * 3600 * 1000;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day. Only GetCommunityStatsTask uses it.
     */
    private static final long CACHE_TIMEOUT_COMMUNITY_STATS = 24 * 3600 * 1000;

    /**
     * Public alias of the home-section timeout, so showcase entries also expire after two hours;
     * other classes can read it without the private constant.
     */
    public static final long CACHE_TIMEOUT_SHOWCASE = CACHE_TIMEOUT_HOME_SECTION;

    /**
     * Sent as PageSize by the searches, similar, more, downloaded and home-section requests. It is
     * also an argument to cache.generateKey for the editor's-choice and featured-contributor keys,
     * so a new value gives new keys and entries stored under the old value stop matching.
     */
    public static final String ITEMS_PER_PAGE = "40";


    // CONTENT
    public static final String API_KEY_IMAGE_ID = "ImageId";
    public static final String API_KEY_LIGHTBOX_ID = "LightboxId";
    public static final String API_KEY_ORIENTATION = "Orientation";
    /**
     * Used in two ways: getImagesCount reads the total from a response under this name, and
     * GetLightboxExtrasTask reads each lightbox's count with it.
     */
    private static final String API_KEY_IMAGES_COUNT = "ImagesCount";
    private static final String API_KEY_SIZE = "Size";
    private static final String API_KEY_LICENSE = "License";

    /**
     * Every builder that sets it uses the value "Array".
     */
    private static final String API_KEY_RETURN_TYPE = "ReturnType";
    public static final String API_KEY_PAGE = "Page";
    private static final String API_KEY_PAGE_SIZE = "PageSize";
    private static final String API_KEY_INCLUDE_PREVIEW_URL = "IncludePreviewImage";
    private static final String API_KEY_INCLUDE_IMAGES_COUNT = "IncludeImagesCount";
    private static final String API_KEY_IMAGE_IDS = "ImageIds";
    private static final String API_KEY_AUTH_TOKEN = "AuthToken";
    /**
     * Added by the image, search and home-section builders only when Lightbox.getDefaultLightbox
     * returns a lightbox; otherwise the key is left out of the request.
     */
    private static final String API_KEY_IN_LIGHTBOX_ID = "InLightboxId";


    // PARAMS
    private static final String API_KEY_LIGHTBOX_NAME = "LightboxName";
    private static final String API_KEY_CLIENT_NAME = "ClientName";

    // SEARCH
    public static final String API_KEY_EDITORIAL = "Editorial";
    public static final String API_KEY_ILLUSTRATIONS = "Illustrations";
    public static final String API_KEY_ROYALTY_FREE = "RF";
    public static final String API_KEY_EXCLUSIVE = "Exclusive";
    public static final String API_KEY_KEYWORDS = "Keywords";
    public static final String API_KEY_CATEGORY_ID = "CategoryId";
    public static final String API_KEY_CONTENT_FILTER = "ContentFilter";
    public static final String API_KEY_COLOR = "Color";
    public static final String API_KEY_PORTRAIT = "Portrait";
    public static final String API_KEY_LANDSCAPE = "Landscape";
    public static final String API_KEY_SQUARE = "Square";
    public static final String API_KEY_PANORAMA = "Panorama";
    public static final String API_KEY_PHOTOS = "Photos";
    public static final String API_KEY_MONOCHROME = "Monochrome";
    public static final String API_KEY_ONLY_WITH_PEOPLE = "OnlyWithPeople";
    public static final String API_KEY_DATE = "Date";
    public static final String API_KEY_FROM_CONTRIBUTOR = "FromContributor";

    // SORT BY
    public static final String API_KEY_SORT_BY = "OrderBy";
    public static final String API_KEY_SORT_BY_BEST_SELLING = "BestSelling";
    public static final String API_KEY_SORT_BY_LARGEST_FIRST = "LargestFirst";
    public static final String API_KEY_SORT_BY_LATEST_UPLOADS = "LatestUploads";
    public static final String API_KEY_SORT_BY_LOWEST_PRICE = "LowestPrice";
    public static final String API_KEY_SORT_BY_MOST_DOWNLOADED = "MostDownloaded";
    public static final String API_KEY_SORT_BY_MOST_RELEVANT = "MostRelevant";
    public static final String API_KEY_SORT_BY_SMALLEST_FIRST = "SmallestFirst";

    private static final String API_KEY_REPORT_IMAGE_REASON = "Reason";
    public static final String SEARCH_OPTION_FREE_IMAGES = "search_option_free_images";
    public static final String SEARCH_OPTION_CC0 = "CC0";

    // JSON KEYS
    private static final String JSON_KEY_LIGHTBOXES = "Lightboxes";
    private static final String JSON_KEY_LIGHTBOXES_COUNT = "LightboxesCount";
    private static final String JSON_KEY_LIGHTBOX = "Lightbox";
    /**
     * Read by both download tasks. It is public, so other classes can use the same response field
     * name.
     */
    public static final String JSON_KEY_DOWNLOAD_URL = "DownloadURL";
    private static final String JSON_KEY_CATEGORY_IMAGES = "CategoryImages";
    private static final String JSON_KEY_SUGGESTED_KEYWORDS = "SuggestedKeywords";
    private static final String JSON_KEY_IMAGES = "Images";
    private static final String JSON_KEY_LIGHTBOX_ID = "LightboxId";
    private static final String JSON_KEY_RELATED_SEARCHES = "RelatedSearches";
    private static final String JSON_KEY_SEARCH_SUGGESTIONS = "SearchSuggestions";
    private static final String JSON_KEY_POPULAR_SEARCHES = "PopularSearches";

    // TAG
    private static final String TAG = PictureService.class.getCanonicalName();

    /**
     * Holds only the most recent editor's-choice task; each new request overwrites it, so
     * stopRequest can stop only the latest one.
     */
    private BaseApiAsyncTask editorsChoiceImagesTask;
    private BaseApiAsyncTask featuredContributorImagesTask;
    /**
     * Assigned only by getPortfolioImages. The searchPaidImages handler keeps its task in a local,
     * so StopTaskEvent leaves those searches running.
     */
    private BaseApiAsyncTask paidImagesTask;
    private BaseApiAsyncTask showcaseImagesTask;

    /**
     * Needed by Utils.isNetworkConnected and by Lightbox.getDefaultLightbox in the parameter
     * builders. Being the singleton's field, it lives as long as the instance does.
     */
    private Context context;

    private IApiResponseProvider service;

    private static PictureService instance;

    /**
     * Stores the bus in the inherited mBus that every listener below posts to, and creates the
     * service from the inherited adapter.
     */
    public PictureService(Context context, Bus mBus) {
        this.mBus = mBus;
        this.service = adapter.create(IApiResponseProvider.class);
        this.context = context;
    }

    /**
     * Lazy singleton. Only the first call's context and bus are kept; later calls return that same
     * instance and ignore their arguments.
     */
    public static PictureService getInstance(Context context, Bus mBus) {
        if (instance == null) {
            instance = new PictureService(context, mBus);
        }
        return instance;
    }

    /***********************
     * Otto events
     * **********************/

    public static class StopTaskEvent extends BaseBusEvent {}

    /**
     * Fires for any StopTaskEvent on the bus and stops the four tracked tasks through stopRequest.
     */
    @Subscribe public void stopTask(StopTaskEvent event) {
        stopRequest();
    }

    /**
     * Get downloaded images
     **/
    public static class GetDownloadedImagesEvent extends BaseBusEvent {
        public int page;

        public GetDownloadedImagesEvent(int page) {
            this.page = page;
        }
    }

    public static class ImagesDownloadedEvent extends BaseBusEvent {
        public ArrayList<Picture> pictures;
        public int imagesCount;
        public int page;
    }

    public static class ImagesDownloadedErrorEvent extends ApiErrorEvent {
        public ImagesDownloadedErrorEvent(RestError error) {
            super(error);
        }
    }

    /**
     * Not gated on the network, and started with execute(), so on the serial executor it waits
     * behind other tasks started that way. The int page is turned into a string for the request;
     * page 3 becomes "3".
     */
    @Subscribe public void getDownloadedImages(final GetDownloadedImagesEvent event) {
        GetDownloadedImagesTask task = new GetDownloadedImagesTask(String.valueOf(event.page), 
        		new BaseApiAsyncTask.OnTaskFinishedListener() {

			@Override
			public void onTaskSuccess(Object data) {
				ResultsWrapper wrapper = ((ResultsWrapper) data);
                // A null result is a reply without a numeric ImagesCount.
                if (wrapper == null) {
                    mBus.post(new ImagesDownloadedErrorEvent(null));
                    return;
                }
                ImagesDownloadedEvent respEvent = new ImagesDownloadedEvent();
                // The page is echoed from the request event and not taken from the response, so a
                // subscriber can tell which page arrived.
                respEvent.page = event.page;
                respEvent.pictures = (ArrayList<Picture>) wrapper.getPictures();
                // The server's count minus the number of reported images dropped from this page.
                // For example, 80 with 2 dropped gives 78.
                respEvent.imagesCount = wrapper.getImagesCount();
                mBus.post(respEvent);
			}

			@Override
			public void onTaskError(RestError error) {
				mBus.post(new ImagesDownloadedErrorEvent(error));
			}
        });
        task.execute();
    }


    /**
     * Get the Editor's choice
     **/
    public static class GetEditorChoiceImagesEvent extends BaseBusEvent {
        /**
         * Private, but the outer class's handler can still read it, because Java allows access to
         * private members of nested classes within the enclosing class.
         */
        private int page;

        public GetEditorChoiceImagesEvent(int page) {
            this.page = page;
        }
    }

    public static class GetEditorChoiceImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public int imagesCount;
        public int page;

        public GetEditorChoiceImagesLoadedEvent(List<Picture> pictures, int imagesCount, int page) {
            this.pictures = pictures;
            this.imagesCount = imagesCount;
            this.page = page;
        }
    }

    public static class GetEditorChoiceImagesErrorEvent extends ApiErrorEvent {
        public GetEditorChoiceImagesErrorEvent(RestError error) {
            super(error);
        }}

    /**
     * The task runs even when offline, because it can still answer from the cache. The network
     * check happens inside doInBackground, which returns null only when there is no cached value
     * and no connection.
     */
    @Subscribe public void getEditorChoiceImages(final GetEditorChoiceImagesEvent event) {
        editorsChoiceImagesTask = new GetEditorChoiceImagesTask(event.page,
                new BaseApiAsyncTask.OnTaskFinishedListener() {

                    @Override
                    public void onTaskSuccess(Object data) {
                        // Null comes either from the offline cache miss or from getResultsWrapper
                        // when the JSON is null or has no numeric ImagesCount. Both cases post the
                        // error event with a null RestError.
                        if (data == null) {
                            mBus.post(new GetEditorChoiceImagesErrorEvent(null));
                            return;
                        }
                        ResultsWrapper wrapper = (ResultsWrapper) data;
                        GetEditorChoiceImagesLoadedEvent respEvent =
                                new GetEditorChoiceImagesLoadedEvent(wrapper.getPictures(), wrapper.getImagesCount(), event.page);
                        // Copies the requester's reply-to marker onto the response, so a
                        // subscriber can match it to the event that asked for it.
                        if (event.hasReplyTo()) {
                            respEvent.setReplyTo(event.getReplyTo());
                        }
                        mBus.post(respEvent);
                    }

                    @Override
                    public void onTaskError(RestError error) {
                        mBus.post(new GetEditorChoiceImagesErrorEvent(error));
                    }
                });
        // THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of queueing on the
        // default serial executor that plain execute() uses.
        editorsChoiceImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class GetFeaturedContributorImagesErrorEvent extends ApiErrorEvent {
        public GetFeaturedContributorImagesErrorEvent(RestError error) {
            super(error);
        }
    }

    public static class GetFeaturedContributorImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public int imagesCount;
        public int page;

        public GetFeaturedContributorImagesLoadedEvent(List<Picture> pictures, int imagesCount, int page) {
            this.pictures = pictures;
            this.imagesCount = imagesCount;
            this.page = page;
            }
    }

    /**
     * Get the Featured Contributor
     **/

    public static class GetFeaturedContributorImagesEvent extends BaseBusEvent {
        /**
         * The private page is read directly by getFeaturedContributorImages, the same way as in
         * the editor's-choice event.
         */
        private int page;
        public GetFeaturedContributorImagesEvent(int page) {
            this.page = page;
        }
    }

    /**
     * Carries the contributor name, sort key and page that getPortfolioImages turns into search
     * parameters.
     */
    public static class GetPortfolioImagesEvent extends BaseBusEvent {
        private int page;
        private String userName;
        private String sortBy;
        public GetPortfolioImagesEvent(int page, String userName, String sortBy) {
            this.page = page;
            this.userName = userName;
            this.sortBy = sortBy;
        }
    }

    public static class GetPortfolioImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public int imagesCount;
        public int page;
        public GetPortfolioImagesLoadedEvent(List<Picture> pictures, int imagesCount, int page) {
            this.pictures = pictures;
            this.imagesCount = imagesCount;
            this.page = page;
        }
    }

    /**
     * Same flow as editor's choice, with its own task field and events. Its task has no network
     * check, so a cache miss always tries the request.
     */
    @Subscribe public void getFeaturedContributorImages(final GetFeaturedContributorImagesEvent event) {
        featuredContributorImagesTask = new GetFeaturedContributorImagesTask(event.page,
                new BaseApiAsyncTask.OnTaskFinishedListener() {
            @Override
            public void onTaskSuccess(Object data) {
                if (data == null) {
                    // Null here means getResultsWrapper found a null body or a non-numeric
                    // ImagesCount, so the pictures are not delivered either.
                    mBus.post(new GetFeaturedContributorImagesErrorEvent(null));
                    return;
                }
                ResultsWrapper wrapper = (ResultsWrapper) data;
                GetFeaturedContributorImagesLoadedEvent respEvent =
                        new GetFeaturedContributorImagesLoadedEvent(wrapper.getPictures(), wrapper.getImagesCount(), event.page);
                if (event.hasReplyTo()) {
                    respEvent.setReplyTo(event.getReplyTo());
                }
                mBus.post(respEvent);
            }

            @Override
            public void onTaskError(RestError error) {
                mBus.post(new GetFeaturedContributorImagesErrorEvent(error));
            }
        });
        featuredContributorImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends contributor, sort order and page. Errors and null results post nothing.
     */
    @Subscribe public void getPortfolioImages(final GetPortfolioImagesEvent event) {
        // The map is handed whole to searchPaidImages, which copies it and then adds ReturnType,
        // PageSize and, when a default lightbox exists, InLightboxId. Page is stored as an int
        // here, unlike the string pages other events carry.
        HashMap<String, Object> apiKeys = new HashMap<>();
        apiKeys.put(API_KEY_FROM_CONTRIBUTOR, event.userName);
        apiKeys.put(API_KEY_SORT_BY, event.sortBy);
        apiKeys.put(API_KEY_PAGE, event.page);
        // Kept in paidImagesTask so that a StopTaskEvent can stop portfolio loads.
        paidImagesTask = new SearchPaidImagesTask(apiKeys,
                new BaseApiAsyncTask.OnTaskFinishedListener() {
                    @Override
                    public void onTaskSuccess(Object data) {
                        if (data == null) {
                            return;
                        }
                        ResultsWrapper wrapper = (ResultsWrapper) data;
                        GetPortfolioImagesLoadedEvent respEvent =
                                new GetPortfolioImagesLoadedEvent(wrapper.getPictures(), wrapper.getImagesCount(), event.page);
                        if (event.hasReplyTo()) {
                            respEvent.setReplyTo(event.getReplyTo());
                        }
                        mBus.post(respEvent);
                    }

                    @Override
                    public void onTaskError(RestError error) {
                    }
                });
        paidImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Get the top category images
     **/
    public static class GetTopCategoryImagesEvent extends BaseBusEvent {}

    public static class GetTopCategoryImagesLoadedEvent extends BaseBusEvent {
        public List<Category> categories;
        /**
         * A string count. The handler always sets it to "0", so subscribers should take the size
         * from the category list instead.
         */
        public String imagesCount;

        public GetTopCategoryImagesLoadedEvent(List categories, String imagesCount) {
            this.categories = categories;
            this.imagesCount = imagesCount;
        }
    }

    public static class GetTopCategoryImagesErrorEvent extends ApiErrorEvent {
        public GetTopCategoryImagesErrorEvent(RestError error) {
            super(error);
        }
    }

    /**
     * The task never returns null; on failure or bad JSON it returns an empty list, which is
     * posted as a loaded event with no categories.
     */
    @Subscribe public void getTopCategoryImages(final GetTopCategoryImagesEvent event) {
        new GetTopCategoryImagesTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
            @Override
            public void onTaskSuccess(Object data) {
                if (data == null) {
                    mBus.post(new GetTopCategoryImagesErrorEvent(null));
                    return;
                }
                List<Category> categories = (List<Category>) data;
                // Categories with a non-positive id have already been filtered out by the task.
                mBus.post(new GetTopCategoryImagesLoadedEvent(categories, "0"));
            }

            @Override
            public void onTaskError(RestError error) {
                mBus.post(new GetTopCategoryImagesErrorEvent(error));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * GetFreeImageCategories
     **/
    public static class GetFreeImageCategoriesEvent extends BaseBusEvent {}


    public static class FreeImagesCategoriesLoadedEvent extends BaseBusEvent {
        public List<Category> categories;
        public String imagesCount;

        /**
         * imagesCount is fixed to "0". The list has the CC0 category first, added by
         * GetFreeImageCategoriesTask.
         */
        public FreeImagesCategoriesLoadedEvent(List categories) {
            this.categories = categories;
            this.imagesCount = "0";
        }
    }

    public static class FreeImagesCategoriesErrorEvent extends ApiErrorEvent {
        public FreeImagesCategoriesErrorEvent(RestError error) {
            super(error);
        }
    }

    /**
     * Shares the top-category cache entry, because GetFreeImageCategoriesTask reuses the parent
     * task's fetch before reordering.
     */
    @Subscribe public void getFreeImageCategories(final GetFreeImageCategoriesEvent event) {
        new GetFreeImageCategoriesTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
            @Override
            public void onTaskSuccess(Object data) {
                if (data == null) {
                    mBus.post(new FreeImagesCategoriesErrorEvent(null));
                    return;
                }
                List<Category> categories = (List<Category>) data;
                mBus.post(new FreeImagesCategoriesLoadedEvent(categories));
            }

            @Override
            public void onTaskError(RestError error) {
                mBus.post(new FreeImagesCategoriesErrorEvent(error));
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class GetShowcaseImagesEvent extends BaseBusEvent {}
    public static class GetShowcaseImagesLoadedEvent extends BaseBusEvent {
        /**
         * Plain URL strings read from the Images array of the showcase response; order follows the
         * response.
         */
        public List<String> urls;

        public GetShowcaseImagesLoadedEvent(List urls) {
            this.urls = urls;
        }
    }

    public static class GetShowcaseImagesErrorEvent extends ApiErrorEvent {
        public GetShowcaseImagesErrorEvent(RestError error) {
            super(error);
        }
    }

    /**
     * The task field is overwritten on each request, so stopRequest stops only the newest showcase
     * load. An empty list is still posted as a loaded event.
     */
    @Subscribe public void getShowcaseImages(final GetShowcaseImagesEvent event) {
        showcaseImagesTask = new GetShowcaseImagesTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
            @Override
            public void onTaskSuccess(Object data) {
                List<String> urls = (List<String>) data;
                mBus.post(new GetShowcaseImagesLoadedEvent(urls));
            }

            @Override
            public void onTaskError(RestError error) {
                mBus.post(new GetShowcaseImagesErrorEvent(error));
            }
        });
        showcaseImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Search paid images
     **/

    public static class SearchPaidImagesEvent extends SearchImagesEvent {

        public SearchPaidImagesEvent(HashMap<String, Object> apiKeys) {
            super(apiKeys);
        }
    }

    public static class SearchPaidImagesLoadedEvent extends SearchImagesLoadedEvent {
        public SearchPaidImagesLoadedEvent(
                List<Picture> pictures,
                String categoryId,
                int imagesCount,
                String suggestedKeywords) {
            super(pictures, categoryId, imagesCount, suggestedKeywords);
        }
    }

    /**
     * Offline calls do nothing. The task is a local here, so stopRequest cannot reach it, unlike
     * the portfolio load that shares its task class.
     */
    @Subscribe public void searchPaidImages(final SearchPaidImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            SearchPaidImagesTask task = new SearchPaidImagesTask(event.apiKeys,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            // Null means a missing or non-numeric ImagesCount; in that case
                            // nothing is posted, even though pictures may have parsed.
                            if (data == null) {
                                return;
                            }
                            ResultsWrapper wrapper = (ResultsWrapper) data;
                            // Defaults to an empty string when the search was not filtered by
                            // category. The value under CategoryId must be a String, or the cast
                            // below throws ClassCastException.
                            String categoryId = "";
                            if (event.apiKeys.get(API_KEY_CATEGORY_ID) != null) {
                                categoryId = (String) event.apiKeys.get(API_KEY_CATEGORY_ID);
                                wrapper.setCategoryId(categoryId);
                            }
                            // The event takes the local categoryId and not the wrapper's; the
                            // wrapper copy only matters if the wrapper is read again.
                            mBus.post(new SearchPaidImagesLoadedEvent(wrapper.getPictures(),
                                    categoryId, wrapper.getImagesCount(), wrapper.getSuggestedKeywords()));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Search free images
     **/

    public static class SearchFreeImagesEvent extends SearchImagesEvent {

        public SearchFreeImagesEvent(HashMap<String, Object> apiKeys) {
            super(apiKeys);
        }
    }

    public static class SearchFreeImagesLoadedEvent extends SearchImagesLoadedEvent {
        public SearchFreeImagesLoadedEvent(List<Picture> pictures,
                                           String categoryId,
                                           int imagesCount,
                                           String suggestedKeywords) {
            super(pictures, categoryId, imagesCount, suggestedKeywords);
        }
    }

    /**
     * Mirror of searchPaidImages using the free-image verb and event types; the same CategoryId
     * rules apply.
     */
    @Subscribe public void searchFreeImages(final SearchFreeImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            SearchFreeImagesTask task = new SearchFreeImagesTask(event.apiKeys,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            if (data == null) {
                                return;
                            }
                            ResultsWrapper wrapper = (ResultsWrapper) data;
                            String categoryId = "";
                            if (event.apiKeys.get(API_KEY_CATEGORY_ID) != null) {
                                categoryId = (String) event.apiKeys.get(API_KEY_CATEGORY_ID);
                                wrapper.setCategoryId(categoryId);
                            }
                            mBus.post(new SearchFreeImagesLoadedEvent(wrapper.getPictures(),
                                    categoryId, wrapper.getImagesCount(), wrapper.getSuggestedKeywords()));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /***********************
     * Search images events
     * **********************/

    protected static class SearchImagesEvent extends BaseBusEvent {
        /**
         * Protected so the outer handlers can read the map. The map is used as-is for request
         * parameters, so a caller that changes it after posting changes what a task that has not
         * started yet will send.
         */
        protected HashMap<String, Object> apiKeys;

        public SearchImagesEvent(HashMap<String, Object> apiKeys) {
            this.apiKeys = apiKeys;
        }
    }

    public static class SearchImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public String categoryId;
        public int imagesCount;
        public String suggestedKeywords;

        /**
         * Shared shape for both paid and free search results, so a subscriber can handle either
         * through the base class.
         */
        public SearchImagesLoadedEvent(List<Picture> pictures, String categoryId, int imagesCount, String suggestedKeywords) {
            this.pictures = pictures;
            this.categoryId = categoryId;
            this.imagesCount = imagesCount;
            this.suggestedKeywords = suggestedKeywords;
        }

    }

    /**
     * Get related searches
     **/

    public static class GetRelatedSearchesEvent extends BaseBusEvent {
        private String keywords;

        public GetRelatedSearchesEvent(String keywords) {
            this.keywords = keywords;
        }

    }

    public static class GetRelatedSearchesLoadedEvent extends BaseBusEvent {
        public TdoRelatedSearchResults relatedSearches;

        public GetRelatedSearchesLoadedEvent(TdoRelatedSearchResults relatedSearches) {
            this.relatedSearches = relatedSearches;
        }
    }

    /**
     * The task always returns a TdoRelatedSearchResults, with empty lists on failure, so a loaded
     * event is posted whenever the task completes.
     */
    @Subscribe public void getRelatedSearches(final GetRelatedSearchesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetRelatedSearchesTask task = new GetRelatedSearchesTask(event.keywords,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            TdoRelatedSearchResults relatedResults = (TdoRelatedSearchResults) data;
                            mBus.post(new GetRelatedSearchesLoadedEvent(relatedResults));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get popular searches
     **/

    public static class GetPopularSearchesEvent extends BaseBusEvent {}
    public static class GetPopularSearchesLoadedEvent extends BaseBusEvent {
        public List<String> popularList;

        public GetPopularSearchesLoadedEvent(List<String> popularList) {
            this.popularList = popularList;
        }
    }

    /**
     * Posts the list even when empty, because the task returns an empty list when the request
     * fails or PopularSearches is missing.
     */
    @Subscribe public void getPopularSearches(GetPopularSearchesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetPopularSearchesTask task = new GetPopularSearchesTask(
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            List<String> popularSearches = (List<String>) data;
                            mBus.post(new GetPopularSearchesLoadedEvent(popularSearches));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get lightboxes
     **/

    public static class GetLightboxesEvent extends BaseBusEvent {
        /**
         * Set to 20 from ITEMS_PER_PAGE_LIGHTBOX by the one-argument constructor.
         */
        private int pageSize;
        private int page;

        public GetLightboxesEvent(int page) {
            this.pageSize = Integer.parseInt(ITEMS_PER_PAGE_LIGHTBOX);
            this.page = page;
        }

        /**
         * The default is assigned first and then replaced, so the result always uses the argument.
         * For example, new GetLightboxesEvent(2, 50) asks for page 2 with 50 per page.
         */
        public GetLightboxesEvent(int page, int pageSize) {
            this.pageSize = Integer.parseInt(ITEMS_PER_PAGE_LIGHTBOX);
            this.page = page;
            this.pageSize = pageSize;
        }
    }

    public static class GetLightboxesLoadedEvent extends BaseBusEvent {
        public List<Lightbox> lightboxes;
        public int totalItemsCount;

        public GetLightboxesLoadedEvent(List<Lightbox> lightboxes, int totalItemsCount) {
            this.lightboxes = lightboxes;
            this.totalItemsCount = totalItemsCount;
        }
    }

    /**
     * Receives the raw ApiResponse from the task and parses it here on the main thread instead of
     * in doInBackground.
     */
    @Subscribe public void getLightboxes(final GetLightboxesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetLightboxesTask task = new GetLightboxesTask(event.page, event.pageSize, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    ApiResponse response = (ApiResponse) data;
                    JSONObject json = response.getData();
                    List<Lightbox> lightboxes = new ArrayList<>();
                    // Stays 0 unless the whole array parses, because the count is read only after
                    // the loop finishes.
                    int lightboxesCount = 0;
                    try {
                        JSONArray jsonlightboxes = json.getJSONArray(JSON_KEY_LIGHTBOXES);
                        for (int i = 0; i < jsonlightboxes.length(); i += 1) {
                            // If one entry fails, the catch below ends the loop. The list keeps
                            // the lightboxes parsed so far and the count stays 0.
                            Lightbox lightbox = Lightbox.buildFromJSON(jsonlightboxes.getJSONObject(i));
                            lightboxes.add(lightbox);
                        }
                        lightboxesCount = json.getInt(JSON_KEY_LIGHTBOXES_COUNT);
                    }
                    catch (JSONException e) {
                        Log.e(this.getClass().getName(), e.getMessage());
                    }
                    // Posted even after a parse error, so a subscriber can get a partial list with
                    // a zero total.
                    GetLightboxesLoadedEvent respEvent = new GetLightboxesLoadedEvent(lightboxes, lightboxesCount);
                    if (event.hasReplyTo()) {
                        respEvent.setReplyTo(event.getReplyTo());
                    }
                    mBus.post(respEvent);
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get lightbox events
     **/
    public static class GetLightboxEvent extends BaseBusEvent {
        public String lightboxId;

        public GetLightboxEvent(String lightboxId) {
            this.lightboxId = lightboxId;
        }
    }

    public static class GetLightboxLoadedEvent extends BaseBusEvent {
        public Lightbox lightbox;

        public GetLightboxLoadedEvent(Lightbox lightbox) {
            this.lightbox = lightbox;
        }
    }

    /**
     * Posts only when a Lightbox object can be read and built; a missing or malformed object is
     * logged and no event is sent.
     */
    @Subscribe public void getLightbox(GetLightboxEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetLightboxTask task = new GetLightboxTask(event.lightboxId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    ApiResponse response = (ApiResponse) data;
                    JSONObject json = response.getData();
                    try {
                        Lightbox lightbox = Lightbox.buildFromJSON(json.getJSONObject(JSON_KEY_LIGHTBOX));
                        mBus.post(new GetLightboxLoadedEvent(lightbox));
                    }
                    catch (JSONException e) {
                        Log.e(this.getClass().getName(), e.getMessage());
                    }
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Copy Lightbox events
     **/
    public static class CopyLightboxEvent extends BaseBusEvent {
        private String lightboxId;

        public CopyLightboxEvent(String lightboxId) {
            this.lightboxId = lightboxId;
        }
    }

    public static class LightboxCopiedEvent extends BaseBusEvent {
        public String lightboxId;

        public LightboxCopiedEvent(String lightboxId) {
            this.lightboxId = lightboxId;
        }
    }

    /**
     * Posts the id of the new copy taken from LightboxId; that id is null when the field is
     * missing.
     */
    @Subscribe public void copyLightbox(CopyLightboxEvent event) {
        if (Utils.isNetworkConnected(context)) {
            Log.d(TAG, "copyLightbox");
            CopyLightboxTask task = new CopyLightboxTask(event.lightboxId, new BaseApiAsyncTask.OnTaskFinishedListener() {

                @Override
                public void onTaskSuccess(Object data) {
                    Log.d(TAG, "copyLightbox: onTaskSuccess");
                    // The task returns null when the response lacks LightboxId, so the copied
                    // event can carry a null id.
                    String clonedLightboxId = (String) data;
                    mBus.post(new LightboxCopiedEvent(clonedLightboxId));
                }

                @Override
                public void onTaskError(RestError error) {
                    Log.d(TAG, "copyLightbox: onTaskError");
                    error.getMessage();
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Get lightbox images
     **/
    public static class GetLightboxImagesEvent extends BaseBusEvent {
        /**
         * Page and size are strings and go into the request unchanged; the page is echoed in the
         * loaded event.
         */
        public String lightboxId;
        public String page;
        public String pageSize;

        public GetLightboxImagesEvent(String lightboxId, String page, String pageSize) {
            this.lightboxId = lightboxId;
            this.page = page;
            this.pageSize = pageSize;
        }

    }

    public static class GetLightboxImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public String page;
        public Integer imagesCount;

        public GetLightboxImagesLoadedEvent(List<Picture> pictures, String page, Integer imagesCount) {
            this.pictures = pictures;
            this.page = page;
            this.imagesCount = imagesCount;
        }

    }

    /**
     * A null result, meaning a bad ImagesCount, ends here quietly without an event.
     */
    @Subscribe public void getLightboxImages(final GetLightboxImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetLightboxImagesTask task = new GetLightboxImagesTask(
                    event.lightboxId,
                    event.page,
                    event.pageSize, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    if (data == null) return;
                    ResultsWrapper wrapper =  (ResultsWrapper) data;
                    // Reads the wrapper's pictures field directly; it holds the same list
                    // getPictures would return, already without reported images.
                    mBus.post(new GetLightboxImagesLoadedEvent(wrapper.pictures, event.page, wrapper.getImagesCount()));
                }

                @Override
                public void onTaskError(RestError error) {  }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * get lightbox extras events
     **/
    public static class GetLightboxExtrasEvent extends BaseBusEvent {
        /**
         * Each id becomes one sub-request inside a single combined request made by
         * fetchLightboxExtras.
         */
        public ArrayList<String> lightboxIds;

        public GetLightboxExtrasEvent(ArrayList<String> lightboxIds) {
            this.lightboxIds = lightboxIds;
        }
    }

    /**
     * Per-lightbox summary: the total image count and the first image as cover. The cover is null
     * when the lightbox has no images or its first image fails to parse.
     */
    public static class LightboxExtra {
        public int imagesCount;
        public Picture cover;

        public LightboxExtra(Picture cover, int imagesCount) {
            this.cover = cover;
            this.imagesCount = imagesCount;
        }
    }

    public static class LightboxExtrasLoadedEvent extends BaseBusEvent {
        /**
         * Keyed by lightbox id. Lightboxes whose response had neither a readable ImagesCount nor a
         * first image have no entry.
         */
        public Map<String, LightboxExtra> extras;

        public LightboxExtrasLoadedEvent(Map<String, LightboxExtra> extras) {
            this.extras = extras;
        }
    }

    /**
     * Answers with one map for all requested lightboxes rather than one event each.
     */
    @Subscribe public void getLightboxExtras(GetLightboxExtrasEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetLightboxExtrasTask task = new GetLightboxExtrasTask(event.lightboxIds, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    HashMap<String, LightboxExtra> result = (HashMap<String, LightboxExtra>) data;
                    mBus.post(new LightboxExtrasLoadedEvent(result));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Add image to lightbox events
     **/

    public static class AddLightboxImageEvent extends BaseBusEvent {
        public String imageId;
        public String lightboxId;

        public AddLightboxImageEvent(String imageId, String lightboxId) {
            this.imageId = imageId;
            this.lightboxId = lightboxId;
        }
    }

    public static class AddLightboxImageLoadedEvent extends BaseBusEvent {
        public boolean isSuccess;
        public String imageId;

        public AddLightboxImageLoadedEvent(boolean isSuccess, String imageId) {
            this.isSuccess = isSuccess;
            this.imageId = imageId;
        }
    }
    // IMAGE EVENTS TASKS
    @Subscribe public void addLightboxImage(final AddLightboxImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            AddLightboxImageTask task = new AddLightboxImageTask(
                    event.imageId,
                    event.lightboxId,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    // The task always returns a Boolean, false on failure, so this unboxing cannot
                    // meet null.
                    boolean isSuccess = (Boolean) data;
                    mBus.post(new AddLightboxImageLoadedEvent(isSuccess, event.imageId));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     * delete image from lightbox events
     **/

    public static class DeleteLightboxImageEvent extends BaseBusEvent {
        public String lightboxId;
        public String imageId;

        /**
         * Takes the image id first and the lightbox id second, the same order as the add event.
         */
        public DeleteLightboxImageEvent(String imageId, String lightboxId) {
            this.imageId = imageId;
            this.lightboxId = lightboxId;
        }
    }

    public static class DeleteLightboxImageLoadedEvent extends BaseBusEvent {
        public boolean isSuccess;
        public String imageId;

        public DeleteLightboxImageLoadedEvent(boolean isSuccess, String imageId) {
            this.isSuccess = isSuccess;
            this.imageId = imageId;
        }
    }

    @Subscribe public void deleteLightboxImage(final DeleteLightboxImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            DeleteLightboxImageTask task = new DeleteLightboxImageTask(
                    event.imageId, event.lightboxId,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            // The result echoes the event's imageId, so a subscriber can tell
                            // which delete finished.
                            boolean isSuccess = (Boolean) data;
                            mBus.post(new DeleteLightboxImageLoadedEvent(isSuccess, event.imageId));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * delete images from lightbox event
     **/

    public static class DeleteLightboxImagesEvent extends BaseBusEvent {
        public String lightboxId;
        /**
         * Sent as a JSON array of numbers, for example [12, 34].
         */
        public List<Integer> imagesIds;

        public DeleteLightboxImagesEvent(List<Integer> imagesIds, String lightboxId) {
            this.imagesIds = imagesIds;
            this.lightboxId = lightboxId;
        }
    }

    public static class DeleteLightboxImagesLoadedEvent extends BaseBusEvent {
        public boolean isSuccess;

        public DeleteLightboxImagesLoadedEvent(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }

    @Subscribe public void deleteLightboxImages(final DeleteLightboxImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            DeleteLightboxImagesTask task = new DeleteLightboxImagesTask(
                    event.imagesIds, event.lightboxId,
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            boolean isSuccess = (Boolean) data;
                            // Carries only the success flag, not the ids, so a subscriber has to
                            // keep its own record of what it asked to delete.
                            mBus.post(new DeleteLightboxImagesLoadedEvent(isSuccess));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                        }
                    });

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * get similar category images preferred
     **/
    public static class GetSimilarImagesEvent extends BaseBusEvent {
        public String imageId;
        public String page;

        public GetSimilarImagesEvent(String imageId, String page) {
            this.imageId = imageId;
            this.page = page;
        }
    }

    public static class GetSimilarImagesLoadedEvent extends BaseBusEvent {
        public String imageId;
        public List<Picture> pictures;
        public String page;
        public int imagesCount;

        public GetSimilarImagesLoadedEvent(String imageId, List<Picture> pictures, String page, int imagesCount) {
            this.imageId = imageId;
            this.pictures = pictures;
            this.page = page;
            this.imagesCount = imagesCount;
        }
    }

    /**
     * Uses execute(), so it is serialized with the other tasks started that way.
     */
    @Subscribe public void getSimilarCategoryImages(final GetSimilarImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetSimilarImagesTask task = new GetSimilarImagesTask(event.imageId, event.page, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    // The similar-images task returns null only when ImagesCount is not numeric. A
                    // failed request returns an empty wrapper instead, whose null pictures would
                    // be posted.
                    if (data == null)
                        return;
                    ResultsWrapper wrapper = (ResultsWrapper) data;
                    mBus.post(new GetSimilarImagesLoadedEvent(event.imageId, wrapper.getPictures(), event.page, wrapper.getImagesCount()));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     * get related category images preferred
     **/
    public static class GetRelatedImagesEvent extends BaseBusEvent {
        public String imageId;

        public GetRelatedImagesEvent(String imageId) {
            this.imageId = imageId;
        }
    }

    public static class GetRelatedImagesLoadedEvent extends BaseBusEvent {
        public String imageId;
        public List<RelatedImage> relatedSections = Collections.emptyList();

        public GetRelatedImagesLoadedEvent(String imageId, List<RelatedImage> relatedSections) {
            this.imageId = imageId;
            this.relatedSections = relatedSections;
        }
    }

    @Subscribe public void getRelatedImages(final GetRelatedImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetRelatedImagesTask task = new GetRelatedImagesTask(event.imageId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    // Null when the request failed; that null is posted as the list of sections.
                    List<RelatedImage> sections = (List<RelatedImage>) data;
                    mBus.post(new GetRelatedImagesLoadedEvent(event.imageId, sections));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     * get more images
     **/
    public static class GetMoreImagesEvent extends BaseBusEvent {
        public String page;
        /**
         * Holds the verb and parameter map replayed by getMoreImages.
         */
        public RelatedImage.More more;

        public GetMoreImagesEvent(RelatedImage.More more, String page) {
            this.more = more;
            this.page = page;
        }
    }

    public static class GetMoreImagesLoadedEvent extends BaseBusEvent {
        public List<Picture> pictures;
        public String page;
        public int imageCount;

        public GetMoreImagesLoadedEvent(List<Picture> pictures, String page, int imageCount) {
            this.pictures = pictures;
            this.page = page;
            this.imageCount = imageCount;
        }
    }

    @Subscribe public void getMoreImages(final GetMoreImagesEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetMoreImagesTask task = new GetMoreImagesTask(event.more, event.page, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    if (data == null)
                        return;
                    ResultsWrapper wrapper = (ResultsWrapper) data;
                    // Echoes the requested page string with the pictures and the filtered total.
                    mBus.post(new GetMoreImagesLoadedEvent(wrapper.getPictures(), event.page, wrapper.getImagesCount()));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     * get paid image events
     **/
    public static class GetImageEvent extends BaseBusEvent {
        public String imageId;
        public boolean updateUI;

        public GetImageEvent(String imageId, boolean updateUI) {
            this.imageId = imageId;
            this.updateUI = updateUI;
        }
    }

    public static class GetImageLoadedEvent extends BaseBusEvent {
        public Picture picture;
        public boolean updateUI;

        public GetImageLoadedEvent(Picture picture, boolean updateUI) {
            this.picture = picture;
            this.updateUI = updateUI;
        }
    }

    /**
     * Otto also delivers events to subscribers of their supertypes, so a handler for
     * GetImageLoadedEvent receives both free and paid loaded events.
     */
    public static class FreeImageLoadedEvent extends GetImageLoadedEvent {
        public FreeImageLoadedEvent(Picture picture, boolean updateUI) {
            super(picture, updateUI);
        }
    }

    /**
     * Extends GetImageEvent and not GetPaidImageEvent, so only getFreeImage is triggered and
     * getPaidImage is not.
     */
    public static class GetFreeImageEvent extends GetImageEvent {
        public GetFreeImageEvent(String imageId, boolean updateUI) {
            super(imageId, updateUI);
        }
    }

    public static class GetPaidImageLoadedEvent extends GetImageLoadedEvent {
        /**
         * Carried unchanged from GetPaidImageEvent to the response; this service does nothing else
         * with it.
         */
        public boolean fromDrawer;

        public GetPaidImageLoadedEvent(Picture picture, boolean updateUI) {
            super(picture, updateUI);
            this.fromDrawer = false;
        }

        public GetPaidImageLoadedEvent(Picture picture, boolean updateUI, boolean fromDrawer) {
            super(picture, updateUI);
            this.fromDrawer = fromDrawer;
        }
    }

    public static class GetPaidImageEvent extends GetImageEvent {
        public boolean fromDrawer;

        public GetPaidImageEvent(String imageId, boolean updateUI) {
            super(imageId, updateUI);
            this.fromDrawer = false;
        }

        public GetPaidImageEvent(String imageId, boolean updateUI, boolean fromDrawer) {
            super(imageId, updateUI);
            this.fromDrawer = fromDrawer;
        }
    }

    @Subscribe public void getPaidImage(final GetPaidImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetPaidImageTask task = new GetPaidImageTask(event.imageId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    Picture picture = (Picture) data;
                    // The picture is null when the request failed; it is still passed to the event
                    // if the listener is called.
                    mBus.post(new GetPaidImageLoadedEvent(picture, event.updateUI, event.fromDrawer));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Subscribe public void getFreeImage(final GetFreeImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetFreeImageTask task = new GetFreeImageTask(event.imageId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    Picture picture = (Picture) data;
                    // The task has already marked the picture as free, so subscribers need not
                    // check which path produced it.
                    mBus.post(new FreeImageLoadedEvent(picture, event.updateUI));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * download image events
     **/

    public static class DownloadImageEvent extends BaseBusEvent implements Parcelable {
        /**
         * Parcelable so it can travel inside Android parcels. downloadImage only reads imageId,
         * size, license and isFree; the other fields just ride along.
         */
        public String imageId;
        public String size;
        public String license;
        public String title;
        public long filesize;
        public String thumbnailUrl;
        public String expirationTime;
        public boolean isFree;

        public DownloadImageEvent() {

        }

        /**
         * Reads fields in the exact order writeToParcel writes them. Moving or adding a field on
         * one side without the other shifts every later value.
         */
        public DownloadImageEvent(Parcel in) {
            imageId = in.readString();
            size = in.readString();
            license = in.readString();
            // filesize is read as a long between license and title, matching the write order;
            // reading it as a string would break the rest.
            filesize = in.readLong();
            title = in.readString();
            thumbnailUrl = in.readString();
            expirationTime = in.readString();
            // isFree travels as the text "true" or "false". Boolean.valueOf gives false for
            // anything else, including null.
            isFree = Boolean.valueOf(in.readString());
        }

        /**
         * Required by Parcelable so the platform can rebuild events from a parcel; it delegates to
         * the Parcel constructor.
         */
        public static final Parcelable.Creator<DownloadImageEvent> CREATOR = new Parcelable.Creator<DownloadImageEvent>() {
            public DownloadImageEvent createFromParcel(Parcel in) {
                return new DownloadImageEvent(in);
            }

            public DownloadImageEvent[] newArray(int size) {
                return new DownloadImageEvent[size];
            }
        };

        @Override public int describeContents() {
            return 0;
        }

        /**
         * Write order here defines the parcel format that the Parcel constructor must follow.
         */
        @Override public void writeToParcel(Parcel out, int flags) {
            out.writeString(imageId);
            out.writeString(size);
            out.writeString(license);
            out.writeLong(filesize);
            out.writeString(title);
            out.writeString(thumbnailUrl);
            out.writeString(expirationTime);
            // Written as a string rather than a byte, so the reader must use readString and
            // Boolean.valueOf.
            out.writeString(Boolean.toString(isFree));
        }

    }

    public static class ImageDownloadedEvent extends BaseBusEvent {
        public String downloadUrl;

        public ImageDownloadedEvent(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }

    /**
     * Chooses the verb by isFree. Free downloads send only the image id, while paid ones add size
     * and license. Both post ImageDownloadedEvent, with a null URL if the response lacks
     * DownloadURL.
     */
    @Subscribe public void downloadImage(final DownloadImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            if (event.isFree) {
                DownloadFreeImageTask task = new DownloadFreeImageTask(event.imageId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                    @Override
                    public void onTaskSuccess(Object data) {
                        String downloadUrl = (String) data;
                        mBus.post(new ImageDownloadedEvent(downloadUrl));
                    }

                    @Override
                    public void onTaskError(RestError error) {
                    }
                });
                task.execute();

            } else {
                DownloadPaidImageTask task = new DownloadPaidImageTask(event.imageId, event.size, event.license, new BaseApiAsyncTask.OnTaskFinishedListener() {
                    @Override
                    public void onTaskSuccess(Object data) {
                        String downloadUrl = (String) data;
                        mBus.post(new ImageDownloadedEvent(downloadUrl));
                    }

                    @Override
                    public void onTaskError(RestError error) {
                    }
                });
                task.execute();
            }
        }
    }

    /**
     *community stats   events
     **/

    public static class CommunityStatsLoadedEvent extends BaseBusEvent {
        public CommunityStats communityStats;

        public CommunityStatsLoadedEvent(CommunityStats communityStats) {
            this.communityStats = communityStats;
        }
    }

    public static class GetCommunityStatsEvent extends BaseBusEvent {}

    /**
     * The task reads the one-day cache first, so this can succeed offline only when it is not
     * blocked by the network check above; offline calls post nothing.
     */
    @Subscribe public void getCommunityStats(GetCommunityStatsEvent event) {
        if (Utils.isNetworkConnected(context)) {
            GetCommunityStatsTask task = new GetCommunityStatsTask(new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    CommunityStats communityStats = (CommunityStats) data;
                    mBus.post(new CommunityStatsLoadedEvent(communityStats));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     *daily   image       events
     */
    public static class DailyImageLoadedEvent extends BaseBusEvent {
        public String url;

        public DailyImageLoadedEvent(String url) {
            this.url = url;
        }
    }

    public static class ReportImageEvent extends BaseBusEvent {
        private String reason;
        private String imageId;

        /**
         * Arguments are imageId then reason, the reverse of the field order.
         */
        public ReportImageEvent(String imageId, String reason) {
            this.reason = reason;
            this.imageId = imageId;
        }

        public String getReason() {
            return reason;
        }

        public String getImageId() {
            return imageId;
        }
    }

    public static class ReportImageLoadedEvent extends BaseBusEvent {
        private String imageId;

        public ReportImageLoadedEvent(String imageId) {
            this.imageId = imageId;
        }

        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }
    }

    public static class ReportImageLoadedErrorEvent extends BaseBusEvent {
        private String imageId;

        public ReportImageLoadedErrorEvent(String imageId) {
            this.imageId = imageId;
        }

        public String getImageId() {
            return imageId;
        }
    }

    /**
     * On success the task has already added the id to the reported-image repository, so later
     * picture lists will leave this image out.
     */
    @Subscribe public void reportImage(final ReportImageEvent event) {
        if (Utils.isNetworkConnected(context)) {
            ReportImageTask task = new ReportImageTask(event.getImageId(), event.getReason(),
                    new BaseApiAsyncTask.OnTaskFinishedListener() {
                        @Override
                        public void onTaskSuccess(Object data) {
                            String imageId = (String) data;
                            mBus.post(new ReportImageLoadedEvent(imageId));
                        }

                        @Override
                        public void onTaskError(RestError error) {
                            // Uses the event's own id because the error path gives no data.
                            mBus.post(new ReportImageLoadedErrorEvent(event.getImageId()));
                        }
                    });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /***********************
     * Rest calls
     * **********************/
    public JSONObject getDailyImageJSON(String date) {
        // Synchronous: it returns only the body of a successful response and null otherwise, so
        // callers must handle null.
        ApiResponse response = getDailyImage(date);
        JSONObject data = null;
        if (response.isSuccess()) {
            data = response.getData();
        }
        return data;
    }

    /**
     * The constant names are sent as the Orientation parameter through toString, so renaming a
     * constant changes the request.
     */
    enum Orientation {
        Landscape,
        Portrait
    }

    private ApiResponse getDailyImage(String date) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_DATE, date);
            // Portrait only when height is strictly larger. For example, height 1920 and width
            // 1080 gives Portrait, while a square 1080 by 1080 display gives Landscape.
            Orientation orientation = App.getInstance().getDisplayHeight() > App.getInstance().getDisplayWidth() ? Orientation.Portrait : Orientation.Landscape;
            params.put(API_KEY_ORIENTATION, orientation.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_DAILY_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Builds the downloaded-images request. Page and size arrive as strings and are sent
     * unchanged.
     */
    private ApiResponse getImagesList(String page, String pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, pageSize);
            params.put(API_KEY_RETURN_TYPE,"Array");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_DOWNLOADED_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    private class GetDownloadedImagesTask extends BaseApiAsyncTask {
    	public String page;
    	
        public GetDownloadedImagesTask(String page, OnTaskFinishedListener listener) {
            super(listener);
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Always asks for ITEMS_PER_PAGE, 40, per page; only the page varies.
            ApiResponse response = getImagesList(this.page, ITEMS_PER_PAGE);
            if (!response.isSuccess()) {
                // Records the error in the inherited error field and returns null, so no wrapper
                // is built for a failed call.
                error = response.getError();
                return null;
            }
            JSONObject json = response.getData();
            ResultsWrapper wrapper = getResultsWrapper(json);
            // Null when ImagesCount is missing or not numeric; the downloaded parse is skipped in
            // that case.
            if (wrapper == null) return null;
            // Replaces the pictures that getResultsWrapper parsed from Images with the
            // downloaded-images parse. This second setPictures also recomputes removedCount for
            // the new list. Without an Images array the empty list parsed above stays.
            List<Picture> downloaded = Picture.buildFromDownloadedImagesJSON(json);
            if (downloaded != null) wrapper.setPictures(downloaded);
            return wrapper;
        }
    }

    /**
     * Download image
     * */
    private class DownloadFreeImageTask extends BaseApiAsyncTask {
        /**
         * Runs downloadFreeImage and pulls out DownloadURL. A success without that field returns
         * null with no error recorded.
         */
        private String imageId;
        public DownloadFreeImageTask(String imageId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            String downloadUrl = null;
            ApiResponse response = downloadFreeImage(imageId);
            if (response.isSuccess()) {
                JSONObject data = response.getData();
                try {
                    downloadUrl = data.getString(JSON_KEY_DOWNLOAD_URL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error = response.getError();
            }

            return downloadUrl;
        }
    }

    /**
     * Same as the free variant but sends size and license as well.
     */
    private class DownloadPaidImageTask extends BaseApiAsyncTask {
        private String imageId;
        private String size;
        private String license;

        public DownloadPaidImageTask(String imageId, String size, String license, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
            this.size = size;
            this.license = license;
        }

        @Override
        protected Object doInBackground(Object... params) {

            String downloadUrl = null;
            ApiResponse response = downloadPaidImage(imageId, size, license);
            if (response.isSuccess()) {
                JSONObject data = response.getData();
                try {
                    downloadUrl = data.getString(JSON_KEY_DOWNLOAD_URL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                error = response.getError();
            }

            return downloadUrl;
        }
    }

    public ApiResponse downloadFreeImage(String imageId) {
        JSONObject params = new JSONObject();
        try {
            // Adds the current session token to the request.
            params.put(API_KEY_AUTH_TOKEN, App.getInstance().getUserSession().getToken());
            params.put(API_KEY_IMAGE_ID, imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_DOWNLOAD_FREE_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Size and license are passed as given.
     */
    public ApiResponse downloadPaidImage(String imageId, String size, String license) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_AUTH_TOKEN, App.getInstance().getUserSession().getToken());
            params.put(API_KEY_IMAGE_ID, imageId);
            params.put(API_KEY_SIZE, size);
            params.put(API_KEY_LICENSE, license);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_DOWNLOAD_PAID_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get paid image
     * */
    private class GetPaidImageTask extends BaseApiAsyncTask {
        /**
         * Protected so GetFreeImageTask, which extends this task, can reuse it for its own
         * request.
         */
        protected String imageId;

        public GetPaidImageTask(String imageId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            Picture picture = null;
            ApiResponse response = getPaidImage(imageId);
            if (response.isSuccess()) {
                // Builds the picture from the paid-image response layout; the free task reuses the
                // same builder.
                picture = Picture.buildFromPaidImageJSON(response.getData());
            } else {
                error = response.getError();
            }
            return picture;
        }
    }

    /**
     * Get free image
     * */

    private class GetFreeImageTask extends GetPaidImageTask {

        public GetFreeImageTask(String imageId, OnTaskFinishedListener listener) {
            super(imageId, listener);
        }

        /**
         * Subclasses the paid task only to reuse its fields and constructor; it sends the
         * free-image verb and then flags the result as free.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Picture picture = null;
            ApiResponse response = getFreeImage(imageId);
            if (response.isSuccess()) {
                picture = Picture.buildFromPaidImageJSON(response.getData());
            } else {
                error = response.getError();
            }
            // Flags the picture only when one was built, so a failure still returns null.
            if (picture != null) picture.setFree(true);
            return picture;
        }
    }

    /**
     * Calls getDefaultLightbox twice; when it returns null, InLightboxId is left out and only
     * ImageId is sent.
     */
    public ApiResponse getPaidImage(String imageId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_IMAGE_ID, imageId);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_PAID_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Same parameters as getPaidImage, sent with the free-image verb.
     */
    public ApiResponse getFreeImage(String imageId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_IMAGE_ID, imageId);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_FREE_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get similar category images preffered
     * */
    private class GetSimilarImagesTask extends BaseApiAsyncTask {

        private String page;
        private String imageId;

        public GetSimilarImagesTask(String imageId, String page, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Created before the call, so a failed request returns this empty wrapper, with null
            // pictures and count 0, rather than null.
            ResultsWrapper wrapper = new ResultsWrapper();
            ApiResponse response = PictureService.this.getSimilarImages(imageId, page, ITEMS_PER_PAGE);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                wrapper.setPictures(parseResponseForImages(JSON_KEY_IMAGES, response.getData()));
                try {
                    // A missing ImagesCount gives null, and Integer.parseInt(null) throws
                    // NumberFormatException, so the task returns null and the parsed pictures are
                    // dropped.
                    wrapper.setImagesCount(Integer.parseInt(PictureService.this.getImagesCount(response.getData())));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return wrapper;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Stores the result in the inherited result field before the base class handles
            // completion; the other tasks that override this method do the same.
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the similar-images request with ReturnType "Array"; page and size are passed through
     * as strings.
     */
    public ApiResponse getSimilarImages(String imageId, String page, String pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_IMAGE_ID, imageId);
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_SIMILAR_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get related images
     * */
    private class GetRelatedImagesTask extends BaseApiAsyncTask {

        private String imageId;

        public GetRelatedImagesTask(String imageId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            List<RelatedImage> relatedSections = null;
            ApiResponse response = PictureService.this.getRelatedImages(imageId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                // The whole response body goes to RelatedImage.buildListFromJSon, which produces
                // the list of related sections.
                relatedSections = RelatedImage.buildListFromJSon(response.getData());
            }
            return relatedSections;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    public ApiResponse getRelatedImages(String imageId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_IMAGE_ID, imageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_RELATED_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get more images
     * */
    private class GetMoreImagesTask extends BaseApiAsyncTask {

        private RelatedImage.More more;
        private String page;

        public GetMoreImagesTask(RelatedImage.More more, String page, OnTaskFinishedListener listener) {
            super(listener);
            this.more = more;
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Unlike the similar-images task, a failed request returns null here instead of an
            // empty wrapper.
            ResultsWrapper wrapper = null;
            ApiResponse response = PictureService.this.getMoreImages(more, page);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                List<Picture> images = parseResponseForImages(JSON_KEY_IMAGES, response.getData());
                String count = getImagesCount(response.getData());
                wrapper = new ResultsWrapper();
                wrapper.setPictures(images);
                try {
                    wrapper.setImagesCount(Integer.parseInt(count));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return wrapper;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * ReturnType is set before the loop, so the More parameters can replace it. Page and PageSize
     * are set after, so they always win over any same keys in those parameters.
     */
    public ApiResponse getMoreImages(RelatedImage.More more, String page) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            for (Map.Entry<String, String> entry : more.getParams().entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, ITEMS_PER_PAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The verb comes from the More object, so this one method can replay whatever request
        // produced the section.
        ApiRequest request = new ApiRequest(more.getVerb(), params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get editor's choice images
     * */
    private class GetEditorChoiceImagesTask extends BaseApiAsyncTask {

        private int page;

        public GetEditorChoiceImagesTask(int page, OnTaskFinishedListener listener) {
            super(listener);
            this.page = page;
        }

        /**
         * The cache key combines the verb, page and page size, so each page has its own key. A
         * cached value is used even when online; a miss is fetched only when connected, and
         * offline with no cache returns null.
         */
        @Override
        protected Object doInBackground(Object... params) {

            JSONObject json = null;
            CacheManager cache = App.getInstance().getCacheManager();
            String key = cache.generateKey(REQUEST_GET_EDITOR_CHOICE_IMAGES, page, ITEMS_PER_PAGE);
            String value = cache.get(key);
            if (value == null && Utils.isNetworkConnected(context)) {
                ApiResponse response = PictureService.this.getEditorsChoiceImages(page, ITEMS_PER_PAGE);
                if (response.isSuccess()) {
                    json = response.getData();
                    // Only page 1 is stored, for two hours; later pages go to the server each
                    // time.
                    if (page == 1) cache.put(key, json.toString(), CACHE_TIMEOUT_HOME_SECTION);
                } else {
                    error = response.getError();
                }
            } else if (value != null) {
                try {
                    // A corrupt cached string leaves json null, and getResultsWrapper(null) then
                    // returns null.
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }

            // Builds the wrapper from a fresh or cached body alike, so reported images are
            // filtered out on every read, including images reported after the value was cached.
            return getResultsWrapper(json);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Adds InLightboxId when a default lightbox exists. The page goes in as an int.
     */
    public ApiResponse getEditorsChoiceImages(int page, String pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, pageSize);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_EDITOR_CHOICE_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get featured contributor images
     * */
    private class GetFeaturedContributorImagesTask extends BaseApiAsyncTask {

        private int page;

        public GetFeaturedContributorImagesTask(int page, OnTaskFinishedListener listener) {
            super(listener);
            this.page = page;
        }

        /**
         * Same cache flow as editor's choice without the network check, so a miss always calls the
         * server and a failure leaves json null and returns null.
         */
        @Override
        protected Object doInBackground(Object... params) {

            JSONObject json = null;
            CacheManager cache = App.getInstance().getCacheManager();
            String key = cache.generateKey(REQUEST_GET_FEATURED_CONTRIBUTOR_IMAGES, page, ITEMS_PER_PAGE);
            String value = cache.get(key);
            if (value == null) {
                ApiResponse response = PictureService.this.getFeaturedContributorImages(page, ITEMS_PER_PAGE);
                if (response.isSuccess()) {
                    json = response.getData();
                    // Like editor's choice, only page 1 is written to the cache.
                    if (page == 1) cache.put(key, json.toString(), CACHE_TIMEOUT_HOME_SECTION);
                } else {
                    error = response.getError();
                }
            } else if (value != null) {
                try {
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return getResultsWrapper(json);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    private class SearchPaidImagesTask extends BaseApiAsyncTask {
        private String categoryId;
        private String page;
        private String keyword;
        private HashMap<String, Object> apiKeys;

        public SearchPaidImagesTask(String categoryId, String keyword, String page, OnTaskFinishedListener listener) {
            super(listener);
            this.categoryId = categoryId;
            this.keyword = keyword;
            this.page = page;
        }

        /**
         * Used by both searchPaidImages and getPortfolioImages; the map is the whole request,
         * which searchPaidImages extends.
         */
        private SearchPaidImagesTask(HashMap<String, Object> apiKeys, OnTaskFinishedListener listener) {
            super(listener);
            this.apiKeys = apiKeys;
        }

        @Override
        protected Object doInBackground(Object... params) {

            ResultsWrapper wrapper = null;
            ApiResponse response = PictureService.this.searchPaidImages(apiKeys);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                wrapper = new ResultsWrapper();
                wrapper.setPictures(parseResponseForImages(JSON_KEY_IMAGES, response.getData()));
                try {
                    // A non-numeric total makes the whole search return null, and both handlers
                    // then post nothing.
                    wrapper.setImagesCount(Integer.parseInt(PictureService.this.getImagesCount(response.getData())));
                } catch (NumberFormatException e) {
                    return null;
                }
                try {
                    // SuggestedKeywords is optional; when it is missing the field stays null and
                    // the search still succeeds.
                    wrapper.setSuggestedKeywords(response.getData().getString(JSON_KEY_SUGGESTED_KEYWORDS));
                } catch (JSONException ignore) {}
            }

            return wrapper;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    private class SearchFreeImagesTask extends BaseApiAsyncTask {
        private String categoryId;
        private String page;
        private String keyword;
        private HashMap<String, Object> apiKeys;

        /**
         * Only the map is given; searchFreeImages uses it as the request parameters.
         */
        private SearchFreeImagesTask(HashMap<String, Object> apiKeys, OnTaskFinishedListener listener) {
            super(listener);
            this.apiKeys = apiKeys;
        }

        @Override
        protected Object doInBackground(Object... params) {

            ResultsWrapper wrapper = null;
            ApiResponse response = PictureService.this.searchFreeImages(apiKeys);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                wrapper = new ResultsWrapper();
                wrapper.setPictures(parseResponseForImages(JSON_KEY_IMAGES, response.getData()));
                wrapper.setCategoryId(categoryId);
                try {
                    wrapper.setImagesCount(Integer.parseInt(PictureService.this.getImagesCount(response.getData())));
                } catch (NumberFormatException e) {
                    return null;
                }
                try {
                    // Optional, as in the paid search.
                    wrapper.setSuggestedKeywords(response.getData().getString(JSON_KEY_SUGGESTED_KEYWORDS));
                } catch (JSONException ignore) {}
            }

            return wrapper;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Same parameter set as getEditorsChoiceImages with the featured-contributor verb.
     */
    public ApiResponse getFeaturedContributorImages(int page, String pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, pageSize);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_FEATURED_CONTRIBUTOR_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Get top category images
     * */
    private class GetTopCategoryImagesTask extends BaseApiAsyncTask {

        public GetTopCategoryImagesTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        /**
         * Cached under a key made from the verb alone, since the request has no page. A fresh
         * response is cached for two hours; a failure leaves json null and yields an empty list.
         */
        @Override
        protected Object doInBackground(Object... params) {

            JSONObject json = null;
            CacheManager cache = App.getInstance().getCacheManager();
            String key = cache.generateKey(REQUEST_GET_TOP_CATEGORY_IMAGES);
            String value = cache.get(key);
            if (value == null) {
                ApiResponse response = PictureService.this.getTopCategoryImages();
                if (response.isSuccess()) {
                    json = response.getData();
                    cache.put(key, json.toString(), CACHE_TIMEOUT_HOME_SECTION);
                } else {
                    error = response.getError();
                }
            } else {
                try {
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            List<Category> categories = new ArrayList<>();
            if (json != null) {
                try {
                    JSONArray topCategoryImages = json.getJSONArray(JSON_KEY_CATEGORY_IMAGES);
                    for (int i = 0; i < topCategoryImages.length(); i += 1) {
                        Category category = Category.buildFromJSON(topCategoryImages.getJSONObject(i));
                        // Keeps only categories whose id parses to a positive number, so 0 or -1
                        // is dropped.
                        if (Integer.valueOf(category.getId()) > 0) categories.add(category);
                    }
                } catch (JSONException e) {
                    // A parse error ends the loop and keeps the categories added so far.
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return categories;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Get free image categories
     * */

    private class GetFreeImageCategoriesTask extends GetTopCategoryImagesTask {

        public GetFreeImageCategoriesTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The parent returns an ArrayList, which this cast needs. For example, sorted [A, B,
            // C] is reversed to [C, B, A], CC0 is appended to give [C, B, A, CC0], and the second
            // reverse gives [CC0, A, B, C]. The net effect is CC0 first, then the name order.
            ArrayList<Category> categories = (ArrayList<Category>) super.doInBackground(params);
            Collections.sort(categories, new Category.CategoryNameComparator());
            Collections.reverse(categories);
            categories.add(Category.createCC0Category());
            Collections.reverse(categories);
            return categories;
        }
    }


    /**
     * Get showcase images
     * */
    private class GetShowcaseImagesTask extends BaseApiAsyncTask {

        public GetShowcaseImagesTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        /**
         * Same cache-first flow as top categories, with its own key and the showcase timeout.
         */
        @Override
        protected Object doInBackground(Object... params) {

            JSONObject json = null;

            CacheManager cache = App.getInstance().getCacheManager();
            String key = cache.generateKey(REQUEST_GET_SHOWCASE_IMAGES);
            String value = cache.get(key);
            if (value == null) {
                ApiResponse response = PictureService.this.getShowcaseImages();
                if (response.isSuccess()) {
                    json = response.getData();
                    cache.put(key, json.toString(), CACHE_TIMEOUT_SHOWCASE);
                } else {
                    error = response.getError();
                }
            } else {
                try {
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            List<String> urls = new ArrayList<String>();
            if (json != null) {
                try {
                    // Each element is read as a plain string URL. One unreadable element ends the
                    // loop and keeps the URLs read before it.
                    JSONArray images = json.getJSONArray(JSON_KEY_IMAGES);
                    for (int i = 0; i < images.length(); i += 1) {
                        String url = images.getString(i);
                        urls.add(url);
                    }
                } catch (JSONException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return urls;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * The only parameter is ReturnType; the response carries the CategoryImages array the task
     * reads.
     */
    public ApiResponse getTopCategoryImages() {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_TOP_CATEGORY_IMAGES, params);
        return executeRequestWithReauth(request);
    }
    /**
     * Sent with no parameter object at all.
     */
    public ApiResponse getShowcaseImages() {
        ApiRequest request = new ApiRequest(REQUEST_GET_SHOWCASE_IMAGES);
        return executeRequestWithReauth(request);
    }

    /**
     * Search paid images
     * */

    public ApiResponse searchPaidImages(HashMap<String, Object> apiKeys) {
        // Copies the caller's entries first, so ReturnType, PageSize and InLightboxId set below
        // replace any same keys the caller supplied. PageSize is always 40.
        JSONObject params = new JSONObject(apiKeys);
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_PAGE_SIZE, ITEMS_PER_PAGE);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_SEARCH_PAID_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Search free images
     * */

    public ApiResponse searchFreeImages(HashMap<String, Object> apiKeys) {
        // Same parameter rules as searchPaidImages, sent with the free-search verb.
        JSONObject params = new JSONObject(apiKeys);
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_PAGE_SIZE, ITEMS_PER_PAGE);
            if (Lightbox.getDefaultLightbox(context) != null) {
                params.put(API_KEY_IN_LIGHTBOX_ID, Lightbox.getDefaultLightbox(context).getLightboxId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_SEARCH_FREE_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get related searches
     * */
    private class GetRelatedSearchesTask extends BaseApiAsyncTask {
        private String keywords;

        public GetRelatedSearchesTask(String keywords, OnTaskFinishedListener listener) {
            super(listener);
            this.keywords = keywords;
        }

        /**
         * Starts with two empty lists, so a failure, or a missing array, still yields a result
         * object. If RelatedSearches parses but SearchSuggestions is missing, the related list is
         * kept and the suggestions stay empty.
         */
        @Override
        protected Object doInBackground(Object... params) {
            List<String> relatedList = new ArrayList<>();
            List<String> suggestionList = new ArrayList<>();
            ApiResponse response = PictureService.this.getRelatedSearches(keywords);
            if (!response.isSuccess()) {
                error = response.getError();
            }
            else {
                JSONObject json = response.getData();
                try {
                    relatedList = populateStringListFromJsonArray(json.getJSONArray(JSON_KEY_RELATED_SEARCHES));
                    suggestionList = populateStringListFromJsonArray(json.getJSONArray(JSON_KEY_SEARCH_SUGGESTIONS));
                }
                catch (JSONException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return new TdoRelatedSearchResults(relatedList, suggestionList);
        }

        /**
         * The try sits inside the loop, so an unreadable element is skipped and the rest are still
         * read.
         */
        private List populateStringListFromJsonArray(JSONArray jsonArray) {
            List stringList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i += 1) {
                try {
                    stringList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return stringList;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    public ApiResponse getRelatedSearches(String keywords) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_KEYWORDS, keywords);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_RELATED_SEARCHES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get popular searches
     * */
    private class GetPopularSearchesTask extends BaseApiAsyncTask {
        public GetPopularSearchesTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        /**
         * Returns an empty list on failure or when PopularSearches is missing.
         */
        @Override
        protected Object doInBackground(Object... params) {
            List<String> popularList = new ArrayList<>();
            ApiResponse response = PictureService.this.getPopularSearches();
            if (!response.isSuccess()) {
                this.error = response.getError();
            }
            else {
                JSONObject json = response.getData();
                try {
                    popularList = populateStringListFromJsonArray(json.getJSONArray(JSON_KEY_POPULAR_SEARCHES));
                }
                catch (JSONException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return popularList;
        }

        /**
         * Same skip-and-continue rule as the related-searches helper.
         */
        private List populateStringListFromJsonArray(JSONArray jsonArray) {
            List stringList = new ArrayList<String>();
            for (int i = 0; i < jsonArray.length(); i += 1) {
                try {
                    stringList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return stringList;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    public ApiResponse getPopularSearches() {
        JSONObject params = new JSONObject();
        ApiRequest request = new ApiRequest(REQUEST_GET_POPULAR_SEARCHES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get lightboxes
     * */
    private class GetLightboxesTask extends BaseApiAsyncTask {
        private int page;
        private int pageSize;

        public GetLightboxesTask(int page, int pageSize, OnTaskFinishedListener listener) {
            super(listener);
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Returns the response itself even on failure; parsing happens in the getLightboxes
            // listener.
            ApiResponse response = PictureService.this.getLightboxes(page, pageSize);
            if (!response.isSuccess()) {
                error = response.getError();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Asks for preview images and image counts with the flag value "1". Page and size go in as
     * ints.
     */
    public ApiResponse getLightboxes(int page, int pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_INCLUDE_PREVIEW_URL, "1");
            params.put(API_KEY_INCLUDE_IMAGES_COUNT, "1");
            params.put(API_KEY_PAGE_SIZE, pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_LIGHTBOXES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get lightbox
     * */
    private class GetLightboxTask extends BaseApiAsyncTask {
        private String lightboxId;

        private GetLightboxTask(String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Like the list task, hands the raw response to the listener.
            ApiResponse response = PictureService.this.getLightbox(lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Same include flags as getLightboxes, with one lightbox id in place of paging.
     */
    public ApiResponse getLightbox(String lightboxId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
            params.put(API_KEY_INCLUDE_PREVIEW_URL, "1");
            params.put(API_KEY_INCLUDE_IMAGES_COUNT, "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_LIGHTBOX, params);
        return executeRequestWithReauth(request);
    }

    /**
     * copy lightbox
     * */
    private class CopyLightboxTask extends BaseApiAsyncTask {
        private String lightboxId;

        public CopyLightboxTask(String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // On success returns the new lightbox id; a missing LightboxId falls through to null.
            ApiResponse response = PictureService.this.copyLightbox(lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                JSONObject data = response.getData();
                try {
                    return data.getString(JSON_KEY_LIGHTBOX_ID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * The response is expected to carry the new copy's id under LightboxId.
     */
    public ApiResponse copyLightbox(String lightboxId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_COPY_LIGHTBOX, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get lightbox images
     * */
    private class GetLightboxImagesTask extends BaseApiAsyncTask {
        private String lightboxId;
        private String page;
        private String pageSize;

        public GetLightboxImagesTask(String lightboxId, String page, String pageSize, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxId = lightboxId;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        protected Object doInBackground(Object... params) {

            ResultsWrapper wrapper = null;
            // getResultsWrapper gives null when ImagesCount is not numeric; a failed request also
            // returns null, with the error recorded.
            ApiResponse response = PictureService.this.getLightboxImages(lightboxId, page, pageSize);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                wrapper = getResultsWrapper(response.getData());
            }
            return wrapper;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Page and size are strings from the event, sent unchanged.
     */
    public ApiResponse getLightboxImages(String lightboxId, String page, String pageSize) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
            params.put(API_KEY_PAGE, page);
            params.put(API_KEY_PAGE_SIZE, pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_LIGHTBOX_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * add lightbox image
     * */
    private class AddLightboxImageTask extends BaseApiAsyncTask {
        private String imageId;
        private String lightboxId;

        public AddLightboxImageTask(String imageId, String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Stays false unless the response succeeds, so the listener always gets a Boolean.
            boolean isSuccess = false;
            ApiResponse response = PictureService.this.addLightboxImage(imageId, lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                isSuccess = response.isSuccess();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Sends only ImageId and LightboxId.
     */
    public ApiResponse addLightboxImage(String imageId, String lightboxId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_IMAGE_ID, imageId);
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_ADD_LIGHTBOX_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * delete lightbox image
     * */
    private class DeleteLightboxImageTask extends BaseApiAsyncTask {
        private String imageId;
        private String lightboxId;

        public DeleteLightboxImageTask(String imageId, String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Same Boolean result pattern as the add task.
            boolean isSuccess = false;
            ApiResponse response = PictureService.this.deleteLightboxImage(imageId, lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                isSuccess = response.isSuccess();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Parameter order in the signature is imageId, then lightboxId.
     */
    public ApiResponse deleteLightboxImage(String imageId, String lightboxId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_IMAGE_ID, imageId);
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_DELETE_LIGHTBOX_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * delete lightbox images
     * */
    private class DeleteLightboxImagesTask extends BaseApiAsyncTask {
        private List<Integer> imageIds;
        private String lightboxId;

        public DeleteLightboxImagesTask(List<Integer> imageIds, String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.imageIds = imageIds;
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // The success flag covers the whole batch; there is no per-image result.
            boolean isSuccess = false;
            ApiResponse response = PictureService.this.deleteLightboxImages(imageIds, lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                isSuccess = response.isSuccess();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the JSON array from the list, for example [12, 34], and sends it under ImageIds.
     */
    public ApiResponse deleteLightboxImages(List<Integer> imageIds, String lightboxId) {
        JSONArray ids = new JSONArray(imageIds);
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
            params.put(API_KEY_IMAGE_IDS, ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_DELETE_LIGHTBOX_IMAGES, params);
        return executeRequestWithReauth(request);
    }

    /**
     * get lightbox extras
     * */
    private class GetLightboxExtrasTask extends BaseApiAsyncTask {
        private ArrayList<String> lightboxIds;

        public GetLightboxExtrasTask(ArrayList<String> lightboxIds, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxIds = lightboxIds;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // One combined call brings back a response for each sub-request made by
            // fetchLightboxExtras.
            ApiCombinedResponse combinedResponse = fetchLightboxExtras(lightboxIds);
            ArrayList<ApiResponse> responses = (ArrayList<ApiResponse>) combinedResponse.getAllResponses();

            Map<String, LightboxExtra> extras = new HashMap();

            for (ApiResponse response : responses) {
                // Gets the lightbox id back from the request id by removing the prefix, so
                // "cover_42" becomes "42".
                String lightboxId = response.getRequestId().replace("cover_", "");
                JSONObject json = response.getData();
                int imagesCount = 0;
                try {
                    // If ImagesCount is missing, no entry is made here and imagesCount stays 0 for
                    // the cover step.
                    imagesCount = json.getInt(API_KEY_IMAGES_COUNT);
                    // First stores a count-only entry; the cover step below replaces it when there
                    // is a first image.
                    extras.put(lightboxId, new LightboxExtra(null, imagesCount));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json.has(JSON_KEY_IMAGES)) {
                    try {
                        JSONArray images = json.getJSONArray(JSON_KEY_IMAGES);
                        if (images.length() > 0) {
                            Picture picture = Picture.buildFromJSON(images.getJSONObject(0));
                            // Replaces the count-only entry with one that also holds the cover, so
                            // a lightbox ends with at most one entry.
                            extras.put(lightboxId, new LightboxExtra(picture, imagesCount));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return extras;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Each sub-request asks for page 1 with size 1, so at most one image comes back, and it serves
     * as the cover. An empty id list produces a combined request with no sub-requests.
     */
    public ApiCombinedResponse fetchLightboxExtras(ArrayList<String> lightboxIds) {
        ApiCombinedRequest combinedRequest = new ApiCombinedRequest();
        for (String id : lightboxIds) {
            JSONObject params = new JSONObject();
            try {
                params.put(API_KEY_RETURN_TYPE, "Array");
                params.put(API_KEY_LIGHTBOX_ID, id);
                params.put(API_KEY_PAGE, 1);
                params.put(API_KEY_PAGE_SIZE, 1);
                ApiRequest request = new ApiRequest(REQUEST_GET_LIGHTBOX_IMAGES, params);
                // The "cover_" prefix is what GetLightboxExtrasTask strips to map each response
                // back to its lightbox.
                request.id = "cover_" + id;
                combinedRequest.add(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return executeRequestWithReauth(combinedRequest);
    }

    public static class DeleteLightboxLoadedEvent extends BaseBusEvent {
        public boolean isSuccess;
        public DeleteLightboxLoadedEvent(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }
    private class DeleteLightboxTask extends BaseApiAsyncTask {
        private String lightboxId;

        public DeleteLightboxTask(String lightboxId, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxId = lightboxId;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Stays false unless the call succeeds, so the listener can always unbox the result.
            boolean isSuccess = false;
            ApiResponse response = PictureService.this.deleteLightbox(lightboxId);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                isSuccess = response.isSuccess();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }
    public static class DeleteLightboxEvent extends BaseBusEvent {
        public String lightboxId;
        public DeleteLightboxEvent(String lightboxId) {
            this.lightboxId = lightboxId;
        }
    }
    /**
     * Started with execute(), so it runs on the serial executor.
     */
    @Subscribe public void deleteLightbox(final DeleteLightboxEvent event) {
        if (Utils.isNetworkConnected(context)) {
            DeleteLightboxTask task = new DeleteLightboxTask(event.lightboxId, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    mBus.post(new DeleteLightboxLoadedEvent((Boolean) data));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }


    /**
     * update lightbox
     * */
    public static class UpdateLightboxLoadedEvent extends BaseBusEvent {
        public boolean isSuccess;
        public UpdateLightboxLoadedEvent(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }
    }
    private class UpdateLightboxTask extends BaseApiAsyncTask {
        private String lightboxId;
        private String lightboxName;

        public UpdateLightboxTask(String lightboxId, String lightboxName, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxId = lightboxId;
            this.lightboxName = lightboxName;
        }

        @Override
        protected Object doInBackground(Object... params) {

            boolean isSuccess = false;
            ApiResponse response = PictureService.this.updateLightbox(lightboxId, lightboxName);
            // Logs the response body before checking success, so failures are logged too.
            Log.d(TAG,"UpdateLightboxTask: " + response.getData());
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                isSuccess = response.isSuccess();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }
    public static class UpdateLightboxEvent extends BaseBusEvent {
        public String lightboxId;
        public String lightboxName;
        public UpdateLightboxEvent(String lightboxId, String lightboxName) {
            this.lightboxId = lightboxId;
            this.lightboxName = lightboxName;
        }
    }
    /**
     * Posts the success flag only; the new name is not echoed back.
     */
    @Subscribe public void updateLightbox(final UpdateLightboxEvent event) {
        if (Utils.isNetworkConnected(context)) {
            UpdateLightboxTask task = new UpdateLightboxTask(event.lightboxId, event.lightboxName, new BaseApiAsyncTask.OnTaskFinishedListener() {
                @Override
                public void onTaskSuccess(Object data) {
                    mBus.post(new UpdateLightboxLoadedEvent((Boolean)data));
                }

                @Override
                public void onTaskError(RestError error) {
                }
            });
            task.execute();
        }
    }

    /**
     * create lightbox
     * */
    public static class CreateLightboxErrorEvent extends BaseBusEvent {
        public String message;
        public CreateLightboxErrorEvent(String message) {
            this.message = message;
        }
    }
    public static class CreateLightboxLoadedEvent extends BaseBusEvent {
        public String lightboxId;
        public CreateLightboxLoadedEvent(String lightboxId) {
            this.lightboxId = lightboxId;
        }
    }
    private class CreateLightboxTask extends BaseApiAsyncTask {
        private String lightboxName;
        private String clientName;

        public CreateLightboxTask(String lightboxName, String clientName, OnTaskFinishedListener listener) {
            super(listener);
            this.lightboxName = lightboxName;
            this.clientName = clientName;
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Returns the new id from LightboxId, or null when the call fails or the field is
            // missing.
            ApiResponse response = PictureService.this.createLightbox(lightboxName, clientName);
            if (!response.isSuccess()) {
                error = response.getError();
            } else {
                JSONObject data = response.getData();
                try {
                    return data.getString(JSON_KEY_LIGHTBOX_ID);
                } catch (JSONException e) {
                    Log.e(this.getClass().getName(), e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }
    public static class CreateLightboxEvent extends BaseBusEvent {
        public String lightboxName;
        public String clientName;
        public CreateLightboxEvent(String lightboxName, String clientName) {
            this.clientName = clientName;
            this.lightboxName = lightboxName;
        }
    }
    /**
     * The only lightbox mutation that posts on error, sending the RestError message in
     * CreateLightboxErrorEvent.
     */
    @Subscribe public void createLightbox(final CreateLightboxEvent event) {
        if (Utils.isNetworkConnected(context)) {
            CreateLightboxTask task = new CreateLightboxTask(event.lightboxName, event.clientName, new BaseApiAsyncTask.OnTaskFinishedListener() {

                @Override
                public void onTaskSuccess(Object data) {
                    CreateLightboxLoadedEvent respEvent =  new CreateLightboxLoadedEvent((String) data);
                    mBus.post(respEvent);
                }

                @Override
                public void onTaskError(RestError error) {
                    mBus.post(new CreateLightboxErrorEvent(error.getMessage()));
                    Log.e(TAG, error.getMessage());
                }
            });
            task.execute();
        }
    }

    /**
     * Sends the id and the new name.
     */
    public ApiResponse updateLightbox(String lightboxId, String lightboxName) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
            params.put(API_KEY_LIGHTBOX_NAME, lightboxName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_UPDATE_LIGHTBOX, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Sends only the lightbox id.
     */
    public ApiResponse deleteLightbox(String lightboxId) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_LIGHTBOX_ID, lightboxId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_DELETE_LIGHTBOX, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Sends the lightbox name and client name.
     */
    public ApiResponse createLightbox(String lightboxName, String clientName) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_LIGHTBOX_NAME, lightboxName);
            params.put(API_KEY_CLIENT_NAME, clientName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_CREATE_LIGHTBOX, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Parses pictures first, then the count. For example, {"Images": [...], "ImagesCount": "57"}
     * gives a wrapper with total 57. A null json gives an empty list and a null count, and the
     * NumberFormatException then makes this return null.
     */
    private ResultsWrapper getResultsWrapper(JSONObject json) {

        ResultsWrapper wrapper = new ResultsWrapper();
        wrapper.setPictures(parseResponseForImages(JSON_KEY_IMAGES, json));
        String count = getImagesCount(json);
        try {
            wrapper.setImagesCount(Integer.parseInt(count));
        } catch (NumberFormatException e) {
            return null;
        }
        return wrapper;
    }

    private ResultsWrapper getResultsWrapperForDownloads(JSONObject json) {

        ResultsWrapper wrapper = new ResultsWrapper();
        wrapper.setPictures(parseResponseForImages(JSON_KEY_IMAGES, json));
        String count = getImagesCount(json);
        try {
            wrapper.setImagesCount(Integer.parseInt(count));
        } catch (NumberFormatException e) {
            return null;
        }
        return wrapper;
    }

    /**
     * A null json or a missing key yields an empty list. Entries after a malformed one are
     * dropped, because the exception ends the loop and the pictures parsed so far are returned.
     */
    public static List<Picture> parseJsonForImages(String key, JSONObject json) {
        List<Picture> pictures = new ArrayList<Picture>();
        if (json == null) return pictures;
        try {
            JSONArray images = json.optJSONArray(key);
            if (images == null) return pictures;
            for (int i = 0; i < images.length(); i += 1) {
                Picture picture = Picture.buildFromJSON(images.getJSONObject(i));
                pictures.add(picture);
            }
        } catch (JSONException e) {
            Log.e(Picture.class.getClass().getName(), e.getMessage());
        }
        return pictures;
    }

    /**
     * Instance-level wrapper kept so the tasks can call it without the class name; it simply
     * delegates.
     */
    private List<Picture> parseResponseForImages(String key, JSONObject json) {
        return parseJsonForImages(key, json);
    }

    /**
     * Returns the count as text, such as "57", or null when the key is missing or json is null.
     * The null case ends as a NumberFormatException in the callers' parseInt.
     */
    private String getImagesCount(JSONObject json) {
        try {
            return json.getString(API_KEY_IMAGES_COUNT);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Carries one page of pictures and the server total, kept consistent by subtracting the images
     * removed as reported.
     */
    private class ResultsWrapper {
        private List<Picture> pictures;
        private int imagesCount;
        private String categoryId;
        private String suggestedKeywords;
        /**
         * How many images setPictures removed from the current list; getImagesCount subtracts it
         * from the server total.
         */
        private int removedCount = 0;

        public String getSuggestedKeywords() {
            return suggestedKeywords;
        }

        public void setSuggestedKeywords(String suggestedKeywords) {
            this.suggestedKeywords = suggestedKeywords;
        }

        public void setImagesCount(int imagesCount) {
            this.imagesCount = imagesCount;
        }

        /**
         * The size is read before removal because removeReportedImages changes the same list. For
         * example, 40 in with 3 reported leaves 37 and sets removedCount to 3. The list must be
         * non-null and allow removal.
         */
        public void setPictures(List<Picture> pictures) {
            int count = pictures.size();
            this.pictures = removeReportedImages(pictures);
            this.removedCount = count - pictures.size();
        }

        /**
         * Reports the server total minus removed images. For example, a server total of 120 with 3
         * removed gives 117.
         */
        public int getImagesCount() {
            return this.imagesCount - removedCount;
        }

        public List<Picture> getPictures() {
            return pictures;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
    }

    /**
     * Removes entries in place through the iterator and returns the same list object, so the
     * caller's list is changed too.
     */
    private List<Picture> removeReportedImages(List<Picture> pictures) {
        ReportedImageRepository repo = App.getInstance().getReportedImageRepository();
        Iterator<Picture> iterator = pictures.iterator();
        while (iterator.hasNext()) {
            if (repo.has(iterator.next().getImageId())) {
                iterator.remove();
            }
        }
        return pictures;
    }

    /**
     * Report image
     * */
    private class ReportImageTask extends BaseApiAsyncTask {
        private String imageId;
        private String reason;
        public ReportImageTask(String imageId, String reason, OnTaskFinishedListener listener) {
            super(listener);
            this.imageId = imageId;
            this.reason = reason;
        }
        @Override
        protected Object doInBackground(Object... params) {
            // A successful report stores the id in the repository, so every later setPictures
            // leaves that image out. The id is returned on both paths.
            ApiResponse response = PictureService.this.reportImage(imageId, reason);
            if (response.isSuccess()) {
                App app = App.getInstance();
                ReportedImageRepository repo = app.getReportedImageRepository();
                repo.add(imageId);
            } else {
                error = response.getError();
            }

            return imageId;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
        }
    }

    public ApiResponse reportImage(String imageId, String reason) {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_IMAGE_ID, imageId);
            params.put(API_KEY_REPORT_IMAGE_REASON, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_REPORT_IMAGE, params);
        return executeRequestWithReauth(request);
    }

    /**
     * Sent with ReturnType "Array"; the task caches the response for one day.
     */
    private ApiResponse getCommunityStats() {
        JSONObject params = new JSONObject();
        try {
            params.put(API_KEY_RETURN_TYPE, "Array");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequest request = new ApiRequest(REQUEST_GET_COMMUNITY_STATS, params);
        return executeRequestWithReauth(request);

    }

    /**
     * Get community stats
     * */
    private class GetCommunityStatsTask extends BaseApiAsyncTask {

        public GetCommunityStatsTask(OnTaskFinishedListener listener) {
            super(listener);
        }

        /**
         * Cached under a key made from the verb alone for 24 hours. A cached value is used without
         * a request, and a failed fetch returns null with the error recorded.
         */
        @Override
        protected Object doInBackground(Object... params) {

            JSONObject json = null;
            CacheManager cache = App.getInstance().getCacheManager();
            String key = cache.generateKey(REQUEST_GET_COMMUNITY_STATS);
            String value = cache.get(key);
            if (value == null) {
                ApiResponse response = PictureService.this.getCommunityStats();
                if (response.isSuccess()) {
                    json = response.getData();
                    cache.put(key, json.toString(), CACHE_TIMEOUT_COMMUNITY_STATS);
                } else {
                    error = response.getError();
                }
            } else {
                try {
                    json = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (json != null) {
                // Built the same way from a fresh or cached body.
                return CommunityStats.buildFromJSON(json);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            this.result = result;
            super.onPostExecute(result);
        }
    }

    /**
     * Stops the four tracked tasks. Each field holds only the latest task of its kind, and a null
     * field is passed as-is to stopRunningTask.
     */
    public void stopRequest() {
        stopRunningTask(editorsChoiceImagesTask);
        stopRunningTask(featuredContributorImagesTask);
        stopRunningTask(paidImagesTask);
        stopRunningTask(showcaseImagesTask);
    }
}
