/*
 * Shows images similar to one paid image: the ImageId extra from the launching intent is passed to
 * SimilarPaidImagesResults, which replaces whatever fills the drawer layout.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.SimilarPaidImagesResults;

public class SimilarPaidImagesResultActivity extends DrawerActivity 
{
	private final static String TAG = SimilarPaidImagesResultActivity.class.getCanonicalName();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		Log.d(TAG, TAG);

		Bundle bundle = new Bundle();

		Fragment fragment;

		setToolbarTitle(getResources().getString(R.string.similar_images));
		addHomeUpArrow();
		Log.d(TAG, "oncreate: SimilarPaidImagesResultActivity");
		fragment = new SimilarPaidImagesResults();

		// The launching intent must carry extras; a missing ImageId is passed as null.
		bundle.putString("ImageId", getIntent().getExtras().getString("ImageId"));

		fragment.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Uses replace, so any fragment already in the drawer layout is removed first.
		fragmentTransaction.replace(R.id.drawer_main_layout, fragment);
		fragmentTransaction.commit();
	}

}
