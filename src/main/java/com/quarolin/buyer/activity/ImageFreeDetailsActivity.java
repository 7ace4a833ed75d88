package com.quarolin.buyer.activity;

import androidx.fragment.app.Fragment;

import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.fragment.ImageFreeDetailsFragment;

/**
 * Details screen for free images: the same pager, with free-image pages.
 */
public class ImageFreeDetailsActivity extends ImageDetailsActivity {

    @Override
    protected Fragment createPage(Picture picture) {
        // ImageFreeDetailsFragment.newInstance takes the button text before the non-tabbed flag.
        return ImageFreeDetailsFragment.newInstance(picture.getImageId(), picture, defaultDownloadButtonText,
                showNonTabbedView, fromDownloadsFragment);
    }
}
