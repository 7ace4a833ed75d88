/*
 * Search results grid with a lightbox panel: a child MobileLightbox fragment placed in a wrapper
 * view, plus an auth dialog for users who are not logged in. onActivityCreated creates both, sets
 * this fragment as their listener, and also registers it for sign-out with the drawer's menu
 * fragment. On each resume it reloads the default lightbox and merges pictures recently added to
 * the lightbox into the adapter. A long press adds a picture to the lightbox or asks the user to
 * log in, and a click is taken over while the lightbox is in delete mode.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.utils.OnLightboxPictureDeletedListener;
import com.quarolin.buyer.utils.OnUserLoggedIn;
import com.quarolin.buyer.utils.OnUserSignOutListener;

import java.util.List;

public class SearchResultsLightboxFragment extends BaseSearchResultsFragment implements
        OnLightboxPictureDeletedListener,
        OnUserLoggedIn,
        MobileLightbox.OnLightboxImagesLoadedListener, OnUserSignOutListener {
	private static final String TAG = SearchResultsLightboxFragment.class.getCanonicalName();

	protected MobileLightbox mobileLightbox;
    protected Lightbox defaultLightbox;
	private AuthDialogFragment authDialogFragment;
       
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the adapter's lightbox flag before any views are built.
        resultsAdapter.isLightboxVisible = true;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search_results_lightbox, container, false);
		addPullToRefreshFunctionality(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);   
        // A new panel is created each time; its listeners are set before addLightboxPanel attaches
        // it.
        mobileLightbox = new MobileLightbox();
        mobileLightbox.setOnLightboxPictureDeletedListener(this);
        mobileLightbox.setOnLightboxImagesLoadedListener(this);

		authDialogFragment = new AuthDialogFragment();
		authDialogFragment.setOnUserLoggedIn(this);

        addLightboxPanel();

		DrawerActivity drawerActivity = (DrawerActivity) getActivity();
		// The host must be a DrawerActivity; this fragment then gets sign-out callbacks from the
		// menu fragment.
		drawerActivity.getMenuFragment().setOnUserSignOutListener(this);
	}

	@Override
    public void onResume(){
		super.onResume();

        // Reloaded on every resume, so changes made elsewhere to the default lightbox are picked
        // up.
        defaultLightbox = Lightbox.getDefaultLightbox(getActivity());
		updateView();
	}

    private void updateView() {
        // Pictures recorded in the session and the panel's pending list are applied to the
        // adapter, and the panel then syncs from the adapter.
        if (App.getInstance().getUserSession().getLatestPicturesAddedToLb().size() > 0) {
            resultsAdapter.updateLatestImageAddedToLb(App.getInstance().getUserSession().getLatestPicturesAddedToLb());
        }
        if (mobileLightbox.picturesToRefreshFromList.size() > 0) {
            resultsAdapter.updateLatestImageAddedToLb(mobileLightbox.picturesToRefreshFromList);
        }
        mobileLightbox.updateLbWithLatestPictures(resultsAdapter);
        // The session list is cleared so the same pictures are not applied again on the next
        // resume.
        App.getInstance().getUserSession().getLatestPicturesAddedToLb().clear();
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void userLoggedIn() {
		
	}


    @Override
    public void onLightboxImagesLoaded(List<Picture> pictures) {

    }
    
    protected void addLightboxPanel() {
        // The tag identifies the panel within the child fragment manager.
        getChildFragmentManager().beginTransaction().replace(R.id.mobile_lightbox_wrapper, mobileLightbox, MobileLightbox.class.getCanonicalName()).commit();
    }
	
	// grid events
	@Override
	protected void imageLongClickAction(Picture picture, View clickedView) {
		super.imageLongClickAction(picture, clickedView);
		UserSession session = App.getInstance().getUserSession();
		Log.d(TAG, "user logged in: " + session.isLoggedIn());
        // A user who is not logged in gets the auth dialog instead of the picture being added.
        if (!session.isLoggedIn()) {
			authDialogFragment.show(getChildFragmentManager(), AuthDialogFragment.class.getCanonicalName());

        } else {
            // The picture and the pressed view go to the panel's change listener.
            mobileLightbox.onLightboxChangedListener.onLightboxPictureAdded(picture, clickedView);
        }
        
	}

	@Override
	protected void imageClickAction(Picture picture, View clickedView, int position) {
        // while the lightbox is in delete mode, a click on an image only clears the delete selection
        if (mobileLightbox.deleteMode) {
            mobileLightbox.clearDeleteSelection();
        } else {
            super.imageClickAction(picture, clickedView, position);
        }
    }

    @Override
    public void onLightboxPictureDeleted(Picture picture) {
        // Unchecks the picture's lightbox checkbox in the grid once it leaves the lightbox.
        resultsAdapter.clearLBCheckBox(picture);
        
    }
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
			// Reports this screen to Firebase Analytics only when it becomes visible to the user.
			App.getInstance().sendFirebaseAnalyticsCurrentScreenName(TAG);
        }
	}

	@Override
	public void onUserSignedOut() {
		Log.d(TAG, "onUserSignedOut");
		// After sign-out the adapter is marked for refresh and redrawn, and the panel is emptied.
		resultsAdapter.needRefresh = true;
		resultsAdapter.notifyDataSetChanged();
		mobileLightbox.clearMobileLightbox();
	}
}
