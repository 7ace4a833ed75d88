/*
 * Drawer screen for the user's downloads: it sets the title and colour of the shared toolbar, then
 * places a DownloadsFragment in the main container.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.DownloadsFragment;

public class DownloadsActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getResources().getString(R.string.downloads));
        setToolbarColor(getResources().getColor(R.color.green));
        Fragment fragment = new DownloadsFragment();
        // When an Offset extra is present, it is copied as a string into the fragment's arguments;
        // otherwise the fragment gets no arguments.
        if(getIntent().hasExtra("Offset")){
            Bundle bundle = new Bundle();
            bundle.putString("Offset", getIntent().getExtras().getString("Offset"));
            fragment.setArguments(bundle);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.drawer_main_layout, fragment);

        fragmentTransaction.commit();
    }
}
