package com.quarolin.buyer.picture.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;

/**
 * Tells the user that an image report was sent. Shown as a dialog (MainActivity) or placed in a
 * container of ReportImageDialogFragment; in that case the close button closes the parent dialog.
 */
public class ReportImageSuccessDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static ReportImageSuccessDialogFragment newInstance() {
        return new ReportImageSuccessDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report_image_success, container, false);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (getShowsDialog()) {
            dismiss();
        } else {
            Fragment parent = getParentFragment();
            if (parent instanceof DialogFragment) {
                ((DialogFragment) parent).dismiss();
            }
        }
    }
}
