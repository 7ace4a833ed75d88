/*
 * Holds two check boxes, free images and CC0, that filter a free-image search. setupOptionMenu
 * binds them and reports every toggle through onOptionSelectedListener. restoreView and saveView
 * keep their states in private SharedPreferences named by TAG. getApiKeys turns the two states
 * into a CC0 request parameter and adds Keywords and Page.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quarolin.buyer.R;

import java.util.HashMap;

public class SearchFreeOptionsFragment extends SearchOptionsFragment {

    protected CheckBox freeImages;
    protected CheckBox cc0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_free_search_options, container, false);
    }

    @Override
    protected void setupViewItems() {
    }

    @Override
    protected void setupOptionMenu(View rootView) {
        freeImages = rootView.findViewById(R.id.options_free_images);
        cc0 = rootView.findViewById(R.id.options_cc0);
        setCheckBoxPadding(freeImages);
        setCheckBoxPadding(cc0);

        // One listener serves both boxes, since either toggle only has to tell the listener that
        // the options changed.
        CompoundButton.OnCheckedChangeListener optionCheckListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                if (onOptionSelectedListener != null) {
                    onOptionSelectedListener.onOptionSelected();
                }
            }
        };
        freeImages.setOnCheckedChangeListener(optionCheckListener);
        cc0.setOnCheckedChangeListener(optionCheckListener);
    }

    @Override
    protected void restoreView() {
        mPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Both options start checked when nothing has been saved yet.
        freeImages.setChecked(mPrefs.getBoolean("search_option_free_images", true));
        cc0.setChecked(mPrefs.getBoolean("CC0", true));

    }

    @Override
    protected void saveView() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("search_option_free_images", freeImages.isChecked());
        editor.putBoolean("CC0", cc0.isChecked());
        // apply writes to disk in the background; this preferences object sees the new values at
        // once.
        editor.apply();
    }

    /**
     * Returns the keys used on the server api to carry out the search
     * @return HashMap containing the options parameters set by the user
     */
    @Override
    public HashMap<String, Object> getApiKeys(String keywords, int lastPageLoaded, String sortBy) {
        mPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        HashMap<String, Object> apiKeys = new HashMap<>();
        // Keywords is left out when null.
        if (keywords != null) {
            apiKeys.put("Keywords", keywords);
        }
        // Mapping: CC0 alone gives CC0=1 and free images alone gives CC0=0. When both boxes are
        // checked or both are unchecked, no CC0 key is added.
        if (!freeImages.isChecked() && cc0.isChecked()) {
            apiKeys.put("CC0", 1);
        }
        if (freeImages.isChecked() && !cc0.isChecked()) {
            apiKeys.put("CC0", 0);
        }
        // Page is always sent.
        apiKeys.put("Page", lastPageLoaded);
        return apiKeys;
    }
}
