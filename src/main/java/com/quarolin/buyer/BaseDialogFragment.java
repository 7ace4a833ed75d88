/*
 * Base dialog fragment that carries an integer id and reports button clicks and cancels to
 * listeners along with that id, so one host can tell several dialogs apart. The id comes from the
 * DIALOG_ID argument or setDialogId and is saved across recreation. Listeners not set explicitly
 * are taken from the host activity when it implements the interfaces.
 */
package com.quarolin.buyer;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.squareup.otto.Bus;

public class BaseDialogFragment extends DialogFragment {

    public static final String DIALOG_ID = "dialog_id";
    protected OnDismissListener mDismissListener;
    protected OnCancelListener mCancelListener;
    protected int mDialogId;
    public Bus mBus;

    /**
     * The shared bus is fetched here, so mBus is null until the activity has been created.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mBus = App.getInstance().getBus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setArguments runs before onCreate, so a saved id, when present, overrides the one read
        // from the arguments.
        if (savedInstanceState != null) {
            mDialogId = savedInstanceState.getInt(DIALOG_ID);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DIALOG_ID, mDialogId);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            mDialogId = args.getInt(DIALOG_ID);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listeners set explicitly win; the activity is only a fallback.
        if (mDismissListener == null && activity instanceof OnDismissListener) {
            setOnDismissListener((OnDismissListener) activity);
        }
        if (mCancelListener == null && activity instanceof OnCancelListener) {
            setOnCancelListener((OnCancelListener) activity);
        }
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.mDismissListener = dismissListener;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.mCancelListener = cancelListener;
    }

    public void onCancel(DialogInterface dialog) {
        if (mCancelListener != null) {
            mCancelListener.onDialogCancel(mDialogId);
        }
    }

    /**
     * Has the shape of DialogInterface.OnClickListener.onClick and reports the clicked button's
     * which value together with the dialog id.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mDismissListener != null) {
            mDismissListener.onDialogDismiss(mDialogId, which);
        }
    }

    public int getDialogId() {
        return mDialogId;
    }

    public void setDialogId(int dialogId) {
        this.mDialogId = dialogId;
    }

    public boolean isShowing() {
        // True only while attached, not hidden, and with a dialog that exists and is on screen.
        return isAdded() && !isHidden() && getDialog() != null && getDialog().isShowing();
    }

    public interface OnDismissListener {
        void onDialogDismiss(int dialogId, int which);
    }

    public interface OnCancelListener {
        void onDialogCancel(int dialogId);
    }

}
