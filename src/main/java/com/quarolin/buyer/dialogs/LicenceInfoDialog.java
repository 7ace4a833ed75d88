/*
 * Shows a small info dialog about the royalty-free license type chosen by the editorial and
 * commercial flags. The caller sets the flags through the setters before showing the dialog, and
 * the flags survive recreation through saved state. setupViewItems picks the title and message
 * from the flags. Tapping the wrapper view dismisses the dialog. The window uses a transparent
 * background and no visible dimming.
 */
package com.quarolin.buyer.dialogs;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;

public class LicenceInfoDialog extends BaseDialogFragment implements View.OnClickListener {
    private TextView title, message;
    private LinearLayout wrapper;
    /**
     * Both default to false, and then the layout's own texts stay in place.
     */
    private boolean editorial, commercial;

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        WindowManager.LayoutParams params = window.getAttributes();
        // FLAG_DIM_BEHIND is set, but dimAmount 0 makes the dimming invisible.
        params.dimAmount = 0.0f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.dialog_license_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A recreated instance starts with both flags false, so the saved values are restored
        // before the views are filled.
        if (savedInstanceState != null) {
            editorial = savedInstanceState.getBoolean("editorial");
            commercial = savedInstanceState.getBoolean("commercial");
        }
        // getView() is available here because onActivityCreated runs after onCreateView.
        setupViewItems();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("editorial", editorial);
        outState.putBoolean("commercial", commercial);
    }

    @SuppressWarnings("ConstantConditions")
    private void setupViewItems() {
        title = getView().findViewById(R.id.license_info_title);
        message = getView().findViewById(R.id.license_info_message);
        wrapper = getView().findViewById(R.id.license_info_wrapper);

        wrapper.setOnClickListener(this);

        if (isEditorial()) {
            message.setText(getString(R.string.editorial_royalty_free_license_info));
            title.setText(getString(R.string.editorial_royalty_free_license));
        }
        // When both flags are true, the commercial texts win because they are applied second.
        if (isCommercial()) {
            message.setText(getString(R.string.commercial_royalty_free_license_info));
            title.setText(getString(R.string.commercial_royalty_free_license));
        }
    }

    public boolean isEditorial() {
        return editorial;
    }

    public void setEditorial(boolean editorial) {
        this.editorial = editorial;
    }

    public boolean isCommercial() {
        return commercial;
    }

    public void setCommercial(boolean commercial) {
        this.commercial = commercial;
    }

    @Override
    public void onClick(View v) {
        // Only the wrapper dismisses the dialog; clicks on any other id are ignored.
        switch (v.getId()) {
            case R.id.license_info_wrapper:
                dismiss();
                break;
            default:
                break;
        }
    }
}
