/*
 * Specializes the image detail fragment for free pictures. newInstance stores its arguments in a
 * Bundle. loadImage posts a GetFreeImageEvent on the app bus carrying the picture's id and the
 * first-load flag. The tab fragment is created with a key_is_free flag and placed into the
 * imageDetailsTabFragment container. The event handlers are declared again with @Subscribe and
 * hand each event to the parent implementation, and onImageLoaded subscribes to the free image
 * result type.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureDownloadService;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class ImageFreeDetailsFragment extends ImageDetailsFragment {
    /**
     * BUNDLE_SHOW_NON_TABBED_VIEW is stored as true whatever showNonTabbedView is passed; the
     * other parameters go into the Bundle as given.
     */
    public static ImageDetailsFragment newInstance(String tag, Picture picture, String defaultDownloadButtonText, boolean showNonTabbedView, boolean fromDownloadFragment) {
        ImageFreeDetailsFragment fragment = new ImageFreeDetailsFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TAG, tag);
        args.putParcelable(BUNDLE_IMAGE, picture);
        args.putBoolean(BUNDLE_SHOW_NON_TABBED_VIEW, true);
        args.putString(BUNDLE_DEFAULT_DOWNLOAD_BUTTON_TEXT, defaultDownloadButtonText);
        args.putBoolean(BUNDLE_FROM_DOWNLOADS_FRAGMENT, fromDownloadFragment);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void loadImage(boolean isFirstLoad) {
        App.getInstance().getBus().post(new PictureService.GetFreeImageEvent(mPicture.getImageId(), isFirstLoad));
    }

    /**
     * Keeps the new tab fragment in mImageDetailsTabFragment and returns it; commit() schedules
     * the replacement rather than running it immediately.
     */
    @Override
    protected ImageDetailsTabFragment createTabDetailsFragment() {
        mImageDetailsTabFragment = new ImageDetailsTabFragment();
        Bundle args = new Bundle();
        args.putBoolean("key_is_free", true);
        mImageDetailsTabFragment.setArguments(args);

        this.getChildFragmentManager().beginTransaction()
                .replace(R.id.imageDetailsTabFragment, mImageDetailsTabFragment)
                .commit();
        return mImageDetailsTabFragment;
    }

    /**
     * Takes FreeImageLoadedEvent, so only that result type reaches this handler, and the parent's
     * onImageLoaded processes it.
     */
    @Subscribe
    public void onImageLoaded(PictureService.FreeImageLoadedEvent event) {
        super.onImageLoaded(event);
    }

    @Override
    @Subscribe
    public void onRelatedImagesLoaded(PictureService.GetRelatedImagesLoadedEvent event) {
        super.onRelatedImagesLoaded(event);
    }

    @Override
    @Subscribe
    public void onShowPictureDownloadProgress(PictureDownloadService.ShowPictureDownloadProgressEvent event) {
        super.onShowPictureDownloadProgress(event);
    }

    @Override
    @Subscribe
    public void onShowNotEnoughDiskSpaceContinuableEvent(PictureDownloadService.ShowNotEnoughDiskSpaceContinuableEvent event) {
        super.onShowNotEnoughDiskSpaceContinuableEvent(event);
    }

    @Override
    @Subscribe
    public void onShowNotEnoughDiskSpaceEvent(PictureDownloadService.ShowNotEnoughDiskSpaceEvent event) {
        super.onShowNotEnoughDiskSpaceEvent(event);
    }

    @Override
    @Subscribe
    public void onImageBoughtSuccess(PictureDownloadService.BuyPictureSuccessEvent event) {
        super.onImageBoughtSuccess(event);
    }

}
