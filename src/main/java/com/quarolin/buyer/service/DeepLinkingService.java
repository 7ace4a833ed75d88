/*
 * Turns app locations into return URLs and web addresses, and turns incoming app URLs back into
 * activity Intents. buildNavigationReturnUrl encodes a location path and its parameters under the
 * android-app scheme. buildWebUri embeds that URL as returnUrl in a web page address and, for a
 * logged-in user, routes it through the server's login page with the session token.
 * buildNavigationIntentFromUrl reverses the mapping by testing the path for known segments and
 * copying query values into extras. One shared instance holds the Context used for every Intent.
 */
package com.quarolin.buyer.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarolin.buyer.App;
import com.quarolin.buyer.activity.CategoriesActivity;
import com.quarolin.buyer.activity.DownloadsActivity;
import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.FeaturedContributorsActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.LightboxPicturesActivity;
import com.quarolin.buyer.activity.LightboxesActivity;
import com.quarolin.buyer.activity.RelatedPaidImagesActivity;
import com.quarolin.buyer.activity.SearchActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.picture.RelatedImage;
import com.quarolin.buyer.user.UserSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeepLinkingService
{
    /**
     * Query key under which buildWebUri places the return URL.
     */
    public final static String QUERY_PARAM_RETURN_URL = "returnUrl";
    
    private static DeepLinkingService instance;
    private Context context;
    
    
    private DeepLinkingService(Context context)
    {
        this.context = context;
    }
    
    
    /**
     * Not synchronized; the Context from the first call is kept, and the argument of every later
     * call is ignored.
     */
    public static DeepLinkingService create(Context context)
    {
        if(instance == null)
        {
            instance = new DeepLinkingService(context);
        }
        return instance;
    }

    
    //-------------------------------------------------------------------------
    //  Return URL methods
    //-------------------------------------------------------------------------    
    public Uri buildNavigationReturnUrl(String location, Map<String, Object> params)
    {
        // Location /Search with params Keywords=cat gives scheme android-app, authority
        // com.quarolin.buy, path /Search and query Keywords=cat. Each value goes through toString,
        // so a null value throws, and the query order follows the map's iteration order.
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("android-app");
        uriBuilder.authority("com.quarolin.buy");
        
        if(location != null)
        {
            uriBuilder.path(location);
        }
        
        if(params != null)
        {
            for(String key : params.keySet())
            {
                uriBuilder.appendQueryParameter(key, params.get(key).toString());
            }
        }
        
        return uriBuilder.build();
    }
    
    
    public Intent buildNavigationIntentFromUrl(Uri url)
    {
        HashMap<String, String> queryMap = getQueryMap(url);
        
        // Segments are tested with contains in this fixed order and the first hit wins, so a path
        // holding two segments, such as /Categories/Search, opens Categories; a path that matches
        // nothing returns null, which the caller must handle.
        if(url.getPath().contains("/EditorsChoice"))
        {
            Intent intent = new Intent(context, EditorsChoiceActivity.class);
            
            if(queryMap.containsKey("Offset"))
            {
                // Offset travels as a String extra, exactly as it appeared in the query.
                intent.putExtra("Offset", queryMap.get("Offset"));
            }
            
            return intent;
        }
        
        if(url.getPath().contains("/FeaturedContributors"))
        {
            Intent intent = new Intent(context, FeaturedContributorsActivity.class);
            
            if(queryMap.containsKey("Offset"))
            {
                intent.putExtra("Offset", queryMap.get("Offset"));
            }
            
            return intent;
        }
        
        if(url.getPath().contains("/Categories"))
        {
            return new Intent(context, CategoriesActivity.class);
        }

        if(url.getPath().contains("/Downloads"))
        {
            Intent intent = new Intent(context, DownloadsActivity.class);
            
            // The Intent opens whether or not the user is logged in; only the Offset is dropped
            // for a guest.
            if(App.getInstance().getUserSession().isLoggedIn())
            {
                if(queryMap.containsKey("Offset"))
                {
                    intent.putExtra("Offset", queryMap.get("Offset"));
                }
            }

            return intent;
        }
        
        if(url.getPath().contains("/Subcategory"))
        {
            Intent intent = new Intent(context, SubcategoryActivity.class);
            
            // CategoryId is read directly, so the extra is null when the query lacks it.
            intent.putExtra("key_category_id", url.getQueryParameter("CategoryId"));
            
            if(queryMap.containsKey("Offset"))
            {
                intent.putExtra("Offset", queryMap.get("Offset"));
            }
            
            return intent;
        }
        
        if(url.getPath().contains("/Lightboxes"))
        {
            // Same rule as Downloads: only the Offset depends on login.
            Intent intent = new Intent(context, LightboxesActivity.class);

            if(App.getInstance().getUserSession().isLoggedIn())
            {
                if(queryMap.containsKey("Offset"))
                {
                    intent.putExtra("Offset", queryMap.get("Offset"));
                }
            }

            return intent;
        }
        
        if(url.getPath().contains("/LightboxImages"))
        {
            Intent intent = new Intent(context, LightboxPicturesActivity.class);
            // LightboxId and Offset are forwarded only for a logged-in user; a guest gets the
            // activity without them.
            if(App.getInstance().getUserSession().isLoggedIn())
            {
                if(queryMap.containsKey("LightboxId"))
                {
                    intent.putExtra("key_lightbox_id", queryMap.get("LightboxId"));
                }
                if(queryMap.containsKey("Offset"))
                {
                    intent.putExtra("Offset", queryMap.get("Offset"));
                }
            }

            return intent;
        }
        
        if(url.getPath().contains("/Search"))
        {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("key_keywords", url.getQueryParameter("Keywords"));
            // Besides the keywords, the whole query map goes along as a Serializable HashMap under
            // QUERRYMAP.
            intent.putExtra("QUERRYMAP", queryMap);
            
            return intent;
        }
        
        if(url.getPath().contains("/RelatedPaidImagesActivity"))
        {
            RelatedImage.More more = new RelatedImage.More();
            more.setVerb(url.getQueryParameter("Verb"));
            Set<Map.Entry<String, String>> set = queryMap.entrySet();
            // Every query parameter, Verb included, is also added as a param of the More object.
            for(Map.Entry entry : set)
            {
                more.addParam(entry.getKey().toString(), entry.getValue().toString());
            }
            
            Intent intent = new Intent(context, RelatedPaidImagesActivity.class);
            intent.putExtra("More", more);
            return intent;
        }
        
        if(url.getPath().contains("/ImageDetails"))
        {
            Intent intent = new Intent(context, ImageDetailsActivity.class);
            // ImageId is read directly and is null when absent.
            intent.putExtra("ImageId", url.getQueryParameter("ImageId"));
            intent.putExtra("target", "ImageDetails");
            return intent;
        }
        
        return null;
    }
    
    
    
    //-------------------------------------------------------------------------
    //  Web URI creation methods
    //-------------------------------------------------------------------------    
    
    public Uri buildWebUri(String baseUri, LocationService.Location location)
    {
        // Copies the location's Bundle into a map; a Bundle entry holding null makes
        // buildNavigationReturnUrl throw on toString.
        Map<String, Object> params = new HashMap<>();
        String locationStr = null;
        if(location != null)
        {
            Bundle locationParams = location.getParams();
            Set<String> keys = locationParams.keySet();
            for(String key : keys)
            {
                params.put(key, locationParams.get(key));
            }
            locationStr = location.getPath();
        }
        return buildWebUri(baseUri, locationStr, params);
    }

    /**
     * Appends android=1 and, when a location is given, the return URL, which appendQueryParameter
     * percent-encodes. For a logged-in user, the result becomes the RedirectUrl of the login page,
     * with AuthToken and RedirectUrl both URL-encoded as UTF-8.
     */
    public Uri buildWebUri(String baseUri, String location, Map params)
    {
        UserSession userSession = App.getInstance().getUserSession();
    
        Uri.Builder uriBuilder = Uri.parse(baseUri).buildUpon();
        uriBuilder.appendQueryParameter("android", "1");
        
        try
        {
            if(location != null)
            {
                Uri returnUrl = buildNavigationReturnUrl(location, params);
                
                uriBuilder.appendQueryParameter(QUERY_PARAM_RETURN_URL, returnUrl.toString());
            }
            
            Uri uriToLoad = uriBuilder.build();
            
            if(userSession.isLoggedIn())
            {
                String loginUriStr = String.format(App.serverUrl("https://www.imagestore.example/api/login.php") + "?AuthToken=%s&RedirectUrl=%s",
                    URLEncoder.encode(userSession.getToken(), "utf-8"),
                    URLEncoder.encode(uriToLoad.toString(), "utf-8"));

                return Uri.parse(loginUriStr);
            }
            else
            {
                return uriToLoad;
            }
        }
        catch(UnsupportedEncodingException e)
        {
            // UTF-8 is always supported, so this path is practically unreachable; the fallback
            // returns the built URI without the login wrap.
            e.printStackTrace();
        }
  
        return uriBuilder.build();
    }
    
    
    //-------------------------------------------------------------------------
    //  Helper methods
    //-------------------------------------------------------------------------
    
    private static HashMap<String, String> getQueryMap(Uri url)
    {
        // A key repeated in the query keeps only its first value, since getQueryParameter returns
        // the first.
        Set<String> queryParameterNames = url.getQueryParameterNames();
        HashMap<String, String> queryMap = new HashMap();
        for(String key : queryParameterNames)
        {
            queryMap.put(key, url.getQueryParameter(key));
        }
        
        return queryMap;
    }
}
