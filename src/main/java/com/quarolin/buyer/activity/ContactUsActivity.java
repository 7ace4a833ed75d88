/*
 * Contact form screen that hosts ContactUsFragment in the drawer layout. When the send action is
 * chosen, it checks the fragment's message text and posts a ContactMessageEvent on the Otto bus.
 * The reply comes back on the same bus: a success event shows a toast and closes the screen, and
 * an error event shows its message in an alert. The activity is registered on the bus only between
 * onResume and onPause, so replies that arrive while it is paused do not reach it.
 */
package com.quarolin.buyer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.fragment.ContactUsFragment;
import com.quarolin.buyer.user.service.UserService;
import com.squareup.otto.Subscribe;

public class ContactUsActivity extends DrawerActivity {

    /**
     * Kept so that the send action can read the fragment's message field.
     */
    private ContactUsFragment contactUsFragment;
    private static final String TAG = ContactUsActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addHomeUpArrow();
        setupViewItems();

        mToolbarTitle.setText(R.string.contact_us);
    }

    @Override
    protected void setupViewItems() {
        super.setupViewItems();

        // Create a new fragment and a transaction
        contactUsFragment = new ContactUsFragment();
        FragmentTransaction fragmentTransaction =
                getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.drawer_main_layout, contactUsFragment);

        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_us, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_send:
                // Sending is refused for text with no ASCII letters or digits and for a bare
                // hello; the toast asks the user to finish the message.
                if (isAlphaNumeric(contactUsFragment.message.getText().toString())) {
                    mBus.post(new UserService.ContactMessageEvent(contactUsFragment.message.getText().toString()));
                } else {
                    Toast.makeText(this,R.string.looks_like_you_didnt_complete_your_message, Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onMessageSent(final UserService.ContactMessageResponseEvent event) {
        Toast.makeText(this, getString(R.string.message_sent_with_success), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Subscribe
    public void onMessageError(UserService.ContactMessageErrorEvent event) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(event.message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK button only closes the alert; the screen stays open so the message
                    // can be sent again.
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Removes every character outside A-Z, a-z and 0-9, then rejects an empty result or one that
     * spells hello in any letter case. For example, "Hello!!" reduces to "Hello" and is rejected,
     * while "Hi, help" reduces to "Hihelp" and passes.
     */
    public boolean isAlphaNumeric(String s) {

        String pattern= "[^A-Za-z0-9]";
        String value = s.replaceAll(pattern, "");
        if(!(value.length()>0)) {
            return false;
        }

        if (isHello(value)) {
            return false;
        }

        return true;
    }

    public  boolean isHello (String value) {
        return value.matches("[hH][eE][lL][lL][oO]");
    }

}
