/*
 * Shows editor's choice results inside the shared drawer layout. After DrawerActivity.onCreate
 * builds the toolbar and drawer, this screen titles and colors the toolbar, switches to a back
 * arrow and adds an EditorsChoiceResultsFragment to the main container. An optional "Offset"
 * string extra is passed on to that fragment as an argument. The search menu item opens this
 * class's own search dialog.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.EditorsChoiceResultsFragment;
import com.quarolin.buyer.picture.fragment.SearchImagesDialogFragment;

public class EditorsChoiceActivity extends DrawerActivity implements SearchImagesDialogFragment.DialogHolder {

    /**
     * Hides the inherited field of the same name; this is a second dialog created in onCreate, and
     * it is the one this class shows.
     */
    private SearchImagesDialogFragment searchImagesDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first, because the toolbar helpers and addHomeUpArrow use the views and toggle
        // the parent sets up.
        super.onCreate(savedInstanceState);

        setToolbarTitle(getResources().getString(R.string.editor_choice));
        setToolbarColor(getResources().getColor(R.color.green));

        addHomeUpArrow();

        EditorsChoiceResultsFragment resultsFragment = new EditorsChoiceResultsFragment();
        // Arguments are set only when the intent carries Offset, so otherwise the fragment gets
        // none. getExtras cannot be null here because hasExtra was true.
        if (getIntent().hasExtra("Offset")) {
            Bundle extras = new Bundle();
            extras.putString("Offset", getIntent().getExtras().getString("Offset"));
            resultsFragment.setArguments(extras);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.drawer_main_layout, resultsFragment);
        transaction.commit();

        searchImagesDialogFragment = new SearchImagesDialogFragment();
        searchImagesDialogFragment.setDialogHolder(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search is handled and consumed here, and every other item goes to DrawerActivity's
        // handler.
        switch (item.getItemId()) {
            case R.id.action_search:
                onSearchDialogShow();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSearchDialogShow() {
        searchImagesDialogFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onSearchDialogDismiss() {

    }
}
