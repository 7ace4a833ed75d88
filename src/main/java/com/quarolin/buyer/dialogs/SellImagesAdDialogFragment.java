package com.quarolin.buyer.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.utils.Utils;

/**
 * Advertises the companion seller app (App.SELLERS_APP_PACKAGE_NAME) to users who do not have it:
 * "Get the app" opens its store page, "Close" dismisses.
 */
public class SellImagesAdDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static SellImagesAdDialogFragment newInstance() {
        return new SellImagesAdDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_sell_images_ad, container, false);
        v.findViewById(R.id.btn_get_app).setOnClickListener(this);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_get_app) {
            openStorePage();
        }
        dismiss();
    }

    /**
     * Opens the store app on the seller app's page; without a store app, the web page of the
     * store opens in the browser.
     */
    private void openStorePage() {
        String packageName = App.SELLERS_APP_PACKAGE_NAME;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Utils.openUrlInBrowser(getActivity(), "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }
}
