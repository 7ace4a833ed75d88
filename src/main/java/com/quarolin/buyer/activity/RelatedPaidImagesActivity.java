/*
 * Shows related paid images in the drawer layout under a toolbar title taken from the intent, or
 * "similar images" when none is given. The "More" parcelable from the launching intent is passed
 * on as the only argument of RelatedPaidImagesResults.
 */
package com.quarolin.buyer.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.fragment.RelatedPaidImagesResults;

public class RelatedPaidImagesActivity extends DrawerActivity
{

	private static final String TAG = RelatedPaidImagesResults.class.getCanonicalName();
	/**
	 * Optional title extra; when absent, the similar_images string is used.
	 */
	public static final String KEY_TITLE = "title";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reads the extras bundle directly, so the launching intent must carry extras.
		String title = getIntent().getExtras().getString(KEY_TITLE, getResources().getString(R.string.similar_images));
		setToolbarTitle(title);
		addHomeUpArrow();
		Bundle bundle = new Bundle();

		RelatedPaidImagesResults fragment = new RelatedPaidImagesResults();

		// Pass the needed information
		bundle.putParcelable("More", getIntent().getExtras().getParcelable("More"));

		// Fragment Transaction
		fragment.setArguments(bundle);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Uses add, so this results fragment sits in the drawer layout on top of anything the base
		// class placed there.
		fragmentTransaction.add(R.id.drawer_main_layout, fragment);
		fragmentTransaction.commit();
	}

}
