/*
 * Shows the contact form screen: onCreateView inflates the layout, then onViewCreated looks up the
 * message field and fills in the reply-to line. That line is hidden when the session has no user;
 * otherwise it shows a grey prompt followed by the user's email in bold white.
 */
package com.quarolin.buyer.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;

public class ContactUsFragment extends BaseFragment {

    /**
     * Public so other code can read the typed message; it is set only once the view exists, so it
     * stays null before onViewCreated.
     */
    public EditText message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViewItems();
    }

    /**
     * Relies on getView(), so it works only after onCreateView has returned a view.
     */
    private void setupViewItems() {
        message = getView().findViewById(R.id.contact_us_message);
        TextView contactUsReplyAt = getView().findViewById(R.id.contact_us_reply_at);

        if (App.getInstance().getUserSession().getUser() == null) {
            contactUsReplyAt.setVisibility(View.GONE);
        }
        else {
            contactUsReplyAt.setVisibility(View.VISIBLE);
            SpannableStringBuilder str = new SpannableStringBuilder();

            String youWillReceiveReply = getString(R.string.you_will_receive_our_reply_at);
            SpannableString smallSpanned = new SpannableString(youWillReceiveReply);
            smallSpanned.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey_medium)), 0, youWillReceiveReply.length(), 0);
            str.append(smallSpanned);

            // The leading space separates the email from the prompt; the white and bold spans
            // cover the whole string, that space included.
            String email = " " + App.getInstance().getUserSession().getUser().getEmail();
            SpannableString largeSpanned = new SpannableString(email);
            largeSpanned.setSpan(new ForegroundColorSpan(Color.WHITE), 0, email.length(), 0);
            largeSpanned.setSpan(new StyleSpan(Typeface.BOLD), 0, email.length(), 0);
            str.append(largeSpanned);

            // SPANNABLE keeps the colour and style spans attached to the stored text.
            contactUsReplyAt.setText(str, TextView.BufferType.SPANNABLE);
        }
    }

}
