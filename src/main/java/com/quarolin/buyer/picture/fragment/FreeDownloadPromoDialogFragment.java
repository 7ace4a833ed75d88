/*
 * A dialog with no title bar that shares one picture through Twitter, Facebook, Google+ or email.
 * Each click reads the picture set through setPicture and launches the chosen target. The dialog
 * then dismisses itself.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

public class FreeDownloadPromoDialogFragment extends BaseDialogFragment implements View.OnClickListener {


    private View tweetButton;
    private View fbButton;
    private View gpButton;
    private Picture mPicture;
    /**
     * Replaced with a new ShareDialog on every Facebook click.
     */
    private ShareDialog shareDialog;

    public FreeDownloadPromoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this comes before the
        // layout is inflated.
        getDialog().getWindow().
                requestFeature(Window.FEATURE_NO_TITLE);
        // With attachToRoot true and a non-null container, inflate returns the container, so the
        // lookups below search within it.
        View view = inflater.inflate(R.layout.fragment_free_download_promo_dialog, container, true);

        tweetButton = view.findViewById(R.id.tweet_button);
        fbButton = view.findViewById(R.id.facebook_button);
        gpButton = view.findViewById(R.id.google_plus_button);


        tweetButton.setOnClickListener(this);
        fbButton.setOnClickListener(this);
        gpButton.setOnClickListener(this);
        // The email control is not kept in a field; it only needs the listener.
        view.findViewById(R.id.send_email).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Done on every resume so that the window wraps its content and stays centered.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {

        // mPicture must be set through setPicture before any click: every branch reads it, and a
        // null picture throws here. The same text is reused for Twitter, Google+ and email.
        String tweetText = mPicture.getTitle() + ". Stock Photo - Image: " + mPicture.getImageId() + "\n" + mPicture.getDetailUrl() + " #stockimages via @dreamstime\n";

        switch (view.getId()) {

            case R.id.tweet_button:
                // Opens the composer with the text filled in, then dismisses at once without
                // waiting for the tweet to be sent.
                TweetComposer.Builder builder = new TweetComposer.Builder(getActivity()).text(tweetText);
                builder.show();
                dismiss();
                break;

            case R.id.facebook_button:
                // Facebook gets only the picture's detail URL as link content, not the text.
                shareDialog = new ShareDialog(this);

                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(mPicture.getDetailUrl()))
                        .build();
                shareDialog.show(content);
                dismiss();
                break;

            case R.id.google_plus_button:
                        // Sends the text with a fixed content URL, not the picture's URL, and
                        // starts the share with request code 0.
                        Intent shareIntent = new PlusShare.Builder(getActivity())
                                .setType("text/plain")
                                .setText(tweetText)
                                .setContentUrl(Uri.parse("https://developers.google.com/+/"))
                                .getIntent();

                        startActivityForResult(shareIntent, 0);
                dismiss();
                break;

            case R.id.send_email:
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email. The
                // subject joins title and id, for example "Sunset - 123".
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweetText);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        mPicture.getTitle() + " - " + mPicture.getImageId());
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                dismiss();
                break;
        }
    }

    public Picture getPicture() {
        return mPicture;
    }

    public void setPicture(Picture picture) {
        this.mPicture = picture;
    }

}
