/*
 * Dialog for reporting a picture. The Picture arrives as a Parcelable argument and is handed to a
 * ReportImageFragment placed in R.id.content. Each time the dialog resumes, a picture whose image
 * id is already in the reported-image repository has the form replaced by a success fragment, and
 * the header is hidden. While resumed it listens on the bus: a sent report restarts MainActivity
 * with a success extra, and a failed report shows a toast.
 */
package com.quarolin.buyer.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.fragment.ReportImageFragment;
import com.quarolin.buyer.picture.fragment.ReportImageSuccessDialogFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.service.IntentExtras;
import com.squareup.otto.Subscribe;

public class ReportImageDialogFragment extends BaseDialogFragment {

    private View headerView;
    public static final String ARG_PICTURE = "picture";
    private Picture picture;

    /**
     * Keeping the picture in the arguments, not in a field, lets it survive recreation; onCreate
     * reads it back.
     */
    public static ReportImageDialogFragment newInstance(Picture picture) {
        ReportImageDialogFragment dialogFragment = new ReportImageDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PICTURE, picture);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            picture = getArguments().getParcelable(ARG_PICTURE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(this);

        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        // This check runs on every resume. It relies on headerView, which is set in onCreateView,
        // and onCreateView runs before onResume.
        if (App.getInstance().getReportedImageRepository().has(picture.getImageId())) {
            showSuccess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_report_image, container, false);
        headerView = v.findViewById(R.id.header);

        ReportImageFragment reportImageFragment = ReportImageFragment.newInstance(picture);
        // The form is placed in the child fragment manager so that it belongs to this dialog.
        getChildFragmentManager().beginTransaction().replace(R.id.content, reportImageFragment).commit();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

    private void showSuccess() {
        ReportImageSuccessDialogFragment reportImageSuccessDialogFragment = ReportImageSuccessDialogFragment.newInstance();
        // With the back stack disallowed, back does not return to the form once the success screen
        // is shown.
        getChildFragmentManager().beginTransaction().replace(R.id.content, reportImageSuccessDialogFragment).disallowAddToBackStack().commit();
        headerView.setVisibility(View.GONE);
    }

    @Subscribe
    public void onImageReportSent(PictureService.ReportImageLoadedEvent event) {
        Intent intent = new Intent(App.getInstance().getApplicationContext(), MainActivity.class);
        intent.putExtra(IntentExtras.EXTRA_SHOW_CONTENT_REPORT_SUCCESS, true);
        // With CLEAR_TOP, when MainActivity is already in the task, the activities above it are
        // finished and it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Subscribe
    public void onImageReportSentError(PictureService.ReportImageLoadedErrorEvent event) {
        // Delivered only between onResume and onPause, while this fragment is registered on the
        // bus.
        Toast.makeText(getActivity().getApplicationContext(), "Error sending report, please try again.", Toast.LENGTH_SHORT).show();
    }
}
