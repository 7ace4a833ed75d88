/*
 * Builds a plain alert dialog whose title, message and two button labels travel in the arguments
 * Bundle. One factory takes strings and stores only the non-null ones. The other resolves string
 * resources, with 0 meaning the part is left out. The setArguments override copies the values into
 * fields right away. onCreateDialog then adds only the non-empty parts, with this fragment as the
 * click listener for both buttons. Saved state reuses the same keys.
 */
package com.quarolin.buyer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.quarolin.buyer.BaseDialogFragment;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener{
    /**
     * Null whenever the matching key is absent from the arguments.
     */
    private String mTitle;
    private String mMessage;
    private String mPositiveButton;
    private String mNegativeButton;

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE_BUTTON = "positive_button";
    private static final String NEGATIVE_BUTTON = "negative_button";

    public AlertDialogFragment() {}

    /**
     * Null values are not written, so the later getString for that key returns null. The dialog id
     * goes under the base class's DIALOG_ID key.
     */
    public static AlertDialogFragment newInstance(int dialogId, String title, String message, String positiveButton, String negativeButton) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ID, dialogId);
        if (title != null) {
            args.putString(TITLE, title);
        }
        if (message != null) {
            args.putString(MESSAGE, message);
        }
        if (positiveButton != null) {
            args.putString(POSITIVE_BUTTON, positiveButton);
        }
        if (negativeButton != null) {
            args.putString(NEGATIVE_BUTTON, negativeButton);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Example: title = 0 gives titleText = null, so the dialog has no title. Any non-zero id is
     * looked up through context.getString.
     */
    public static AlertDialogFragment newInstance(Context context, int dialogId, int title, int message, int positiveButton, int negativeButton) {
        String titleText = title == 0 ? null : context.getString(title);
        String messageText = message == 0 ? null : context.getString(message);
        String positiveButtonText = positiveButton == 0 ? null : context.getString(positiveButton);
        String negativeButtonText = negativeButton == 0 ? null : context.getString(negativeButton);

        return newInstance(dialogId, titleText, messageText, positiveButtonText, negativeButtonText);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Each part is added only when non-empty. For example, title "Delete?", positive "OK" and
        // everything else null gives a dialog with one title and one positive button.
        if (!TextUtils.isEmpty(mPositiveButton)) {
            builder.setPositiveButton(mPositiveButton, this);
        }
        if (!TextUtils.isEmpty(mNegativeButton)) {
            builder.setNegativeButton(mNegativeButton, this);
        }
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        if (!TextUtils.isEmpty(mMessage)) {
            builder.setMessage(mMessage);
        }

        return builder.create();
    }

    /**
     * Stores the same keys that the arguments use.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTitle != null) {
            outState.putString(TITLE, mTitle);
        }
        if (mMessage != null) {
            outState.putString(MESSAGE, mMessage);
        }
        if (mPositiveButton != null) {
            outState.putString(POSITIVE_BUTTON, mPositiveButton);
        }
        if (mNegativeButton != null) {
            outState.putString(NEGATIVE_BUTTON, mNegativeButton);
        }
    }

    /**
     * Copying here, and not in onCreate, fills the fields as soon as arguments are set, so they
     * are ready before onCreateDialog runs.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mTitle = args.getString(TITLE);
        mMessage = args.getString(MESSAGE);
        mPositiveButton = args.getString(POSITIVE_BUTTON);
        mNegativeButton = args.getString(NEGATIVE_BUTTON);
    }

}
