/*
 * Lets the user report a picture with one reason picked from a radio group. newInstance stores the
 * Picture in the arguments and onCreate reads it back. Tapping submit reads the label of the
 * checked radio button and posts a PictureService.ReportImageEvent with the picture's image id and
 * that text. An isSubmitting flag blocks further posts until onImageReportSent gets the reply or
 * the fragment resumes. The fragment is registered on the bus only between onResume and onPause,
 * so a reply that arrives while it is paused leaves the flag set until the next onResume clears
 * it.
 */
package com.quarolin.buyer.picture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;

public class ReportImageFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = ReportImageFragment.class.getCanonicalName();
    private static final String ARG_PICTURE = "picture";
    private boolean isSubmitting;
    private Picture picture;

    private RadioGroup rgReason;

    /**
     * Passing the picture through the arguments lets it survive re-creation of the fragment, which
     * a constructor parameter would not.
     */
    public static ReportImageFragment newInstance(Picture picture) {
        ReportImageFragment fragment = new ReportImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PICTURE, picture);
        fragment.setArguments(args);
        return fragment;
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
        // Clears a flag left set if the fragment paused before the reply came back.
        setSubmitting(false);
        mBus.register(this);
    }

    @Override
    public void onPause() {
        // Unregistering before super.onPause keeps reply handlers from running on a paused
        // fragment.
        mBus.unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_report_image, container, false);
        View btnSubmit = v.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        // Kept so that getCheckedOptionReason can read the selection at submit time.
        rgReason = v.findViewById(R.id.radio_group_reason);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                doReportImage();
                break;
        }
    }

    private void doReportImage() {
        String reason = getCheckedOptionReason();
        // The flag stops repeated taps from posting duplicate reports. The error is shown only
        // when no reason is checked.
        if (reason != null && !isSubmitting()) {
            mBus.post(new PictureService.ReportImageEvent(picture.getImageId(), reason));
            setSubmitting(true);
        } else if (reason == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.err_report_image_no_reason, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isSubmitting() {
        return isSubmitting;
    }

    private void setSubmitting(boolean submitting) {
        this.isSubmitting = submitting;
    }

    /**
     * Returns the visible label of the checked button, so the server receives the displayed text.
     * When no button is checked, getCheckedRadioButtonId gives -1, findViewById finds nothing for
     * it, and the result is null.
     */
    private String getCheckedOptionReason() {
        View v = getView();
        String reason = null;
        if (rgReason != null) {
            RadioButton rb = v.findViewById(rgReason.getCheckedRadioButtonId());
            if (rb != null) {
                reason = rb.getText().toString();
            }
        }
        return reason;
    }

    @Subscribe
    public void onImageReportSent(PictureService.ReportImageLoadedEvent event) {
        // Allows another report once the reply arrives, whatever the reply contains.
        setSubmitting(false);
    }

}
