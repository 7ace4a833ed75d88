/*
 * Common base for the app's activities. On creation it takes the application's Otto bus and
 * records itself as the app's current activity. It maps the action bar's home button to back
 * navigation. It also offers helpers that show an informative dialog, a plain error alert, or a
 * prompt for the companion seller app.
 */
package com.quarolin.buyer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.dialogs.AlertDialogFragment;
import com.quarolin.buyer.dialogs.SellImagesAdDialogFragment;
import com.quarolin.buyer.utils.Utils;
import com.squareup.otto.Bus;

/**
 * The base {@link android.app.Activity} for all the activities in the application.
 *
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code passed to AlertDialogFragment for informative dialogs.
     */
    public static final int DIALOG_INFO = -2;

    protected Bus mBus;
    /**
     * Holds at most one informative dialog, because showInfoDialog dismisses the previous one
     * before showing a new one.
     */
    private BaseDialogFragment mAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = App.getInstance().getBus();
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable informative dialog, replacing any one already shown.
     *
     * @param msg The message which the dialog will show!
     * @return the dialog that is shown.
     */
    public BaseDialogFragment showInfoDialog(String msg) {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        // The dialog has no title and a single OK button; because it is non-cancelable, back
        // presses and outside touches leave it open.
        mAlertDialog = AlertDialogFragment.newInstance(DIALOG_INFO, null, msg, getString(R.string.ok), null);

        mAlertDialog.setCancelable(false);
        mAlertDialog.show(getSupportFragmentManager(), null);
        // Both listeners are cleared after showing, so a caller that wants one must set it on the
        // returned dialog.
        mAlertDialog.setOnDismissListener(null);
        mAlertDialog.setOnCancelListener(null);

        return mAlertDialog;
    }

    /**
     * Shows a non-cancelable framework alert whose only button cancels it. No reference to it is
     * kept, so several of these alerts can stack.
     */
    public void showErrorMessage(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

            final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    public void showDownloadCompanionAd() {
        SellImagesAdDialogFragment dialog = SellImagesAdDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the seller app when it is installed on the device, and otherwise shows the download
     * prompt.
     */
    public void onSellPhotosClicked() {
        if (Utils.isPackageInstalled(App.SELLERS_APP_PACKAGE_NAME, this)) {
            // open the lite app
            Utils.openApp(this, App.SELLERS_APP_PACKAGE_NAME);
        } else {
            showDownloadCompanionAd();
        }
    }
}
