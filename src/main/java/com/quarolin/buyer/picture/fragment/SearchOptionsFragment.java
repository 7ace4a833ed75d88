package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.service.PictureService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Search filters shown as a tab of the search dialogs and in the filter popup of the results
 * screens. The choices are kept in the SharedPreferences file named TAG, so every instance starts
 * from the last saved choices. Subclasses bind their views in setupOptionMenu/setupViewItems, read
 * and write the file in restoreView/saveView and turn the choices into search keys in getApiKeys.
 */
public abstract class SearchOptionsFragment extends Fragment {

    public static final String TAG = SearchOptionsFragment.class.getCanonicalName();

    protected SharedPreferences mPrefs;
    protected OptionsVisibleListener optionsVisibleListener;
    private OnOptionSelectedListener optionSelectedTarget;
    /**
     * True while restoreView sets the saved choices, so those changes are neither saved back nor
     * reported as a user selection.
     */
    private boolean isRestoring;

    /**
     * Subclasses call this on every option change. It saves the choices at once, so another
     * instance (the popup or the dialog tab) starts from them, and then tells the listener set
     * with setOnOptionSelectedListener, if any. It is never null.
     */
    protected OnOptionSelectedListener onOptionSelectedListener = new OnOptionSelectedListener() {
        @Override
        public void onOptionSelected() {
            if (isRestoring) {
                return;
            }
            saveView();
            if (optionSelectedTarget != null) {
                optionSelectedTarget.onOptionSelected();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupOptionMenu(view);
        setupViewItems();
        isRestoring = true;
        restoreView();
        isRestoring = false;
    }

    protected abstract void setupViewItems();

    protected abstract void setupOptionMenu(View rootView);

    protected abstract void restoreView();

    protected abstract void saveView();

    /**
     * Returns the keys used on the server api to carry out the search.
     */
    public abstract HashMap<String, Object> getApiKeys(String keywords, int page, String sortBy);

    /**
     * Adds 8dp between the box and its text.
     */
    protected void setCheckBoxPadding(CheckBox checkBox) {
        int padding = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
        checkBox.setPadding(checkBox.getPaddingLeft() + padding, checkBox.getPaddingTop(),
                checkBox.getPaddingRight(), checkBox.getPaddingBottom());
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener onOptionSelectedListener) {
        this.optionSelectedTarget = onOptionSelectedListener;
    }

    public void setOptionsVisibleListener(OptionsVisibleListener optionsVisibleListener) {
        this.optionsVisibleListener = optionsVisibleListener;
    }

    /**
     * Folds the options away, e.g. while the user types in the search field. Subclasses with
     * foldable options fold them and call super.
     */
    public void hideOptions() {
        notifyOptionsVisible(false);
    }

    protected void notifyOptionsVisible(boolean visible) {
        if (optionsVisibleListener != null) {
            optionsVisibleListener.onOptionsVisible(visible);
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected();
    }

    public interface OptionsVisibleListener {
        void onOptionsVisible(boolean visible);
    }

    /**
     * The paid image filters. Each filter is a check box saved under its API key and sent as 1
     * (checked) or 0. The filters are grouped under headers; tapping a header folds or unfolds its
     * group.
     */
    public static class Main extends SearchOptionsFragment {

        /**
         * API key, check box id and the value used when nothing is saved.
         */
        private static final Object[][] OPTIONS = {
                {PictureService.API_KEY_PHOTOS, R.id.options_photos, true},
                {PictureService.API_KEY_ILLUSTRATIONS, R.id.options_illustrations, true},
                {PictureService.API_KEY_ROYALTY_FREE, R.id.options_rf, true},
                {PictureService.API_KEY_EDITORIAL, R.id.options_editorial, true},
                {PictureService.API_KEY_EXCLUSIVE, R.id.options_exclusive, false},
                {PictureService.API_KEY_CONTENT_FILTER, R.id.options_content_filter, true},
                {PictureService.API_KEY_ONLY_WITH_PEOPLE, R.id.options_only_with_people, false},
                {PictureService.API_KEY_COLOR, R.id.options_color, true},
                {PictureService.API_KEY_MONOCHROME, R.id.options_monochrome, true},
                {PictureService.API_KEY_LANDSCAPE, R.id.options_landscape, true},
                {PictureService.API_KEY_PORTRAIT, R.id.options_portrait, true},
                {PictureService.API_KEY_SQUARE, R.id.options_square, true},
                {PictureService.API_KEY_PANORAMA, R.id.options_panorama, true},
        };

        private static final int[] HEADERS = {R.id.options_header_type, R.id.options_header_license,
                R.id.options_header_content, R.id.options_header_color, R.id.options_header_orientation};
        private static final int[] GROUPS = {R.id.options_group_type, R.id.options_group_license,
                R.id.options_group_content, R.id.options_group_color, R.id.options_group_orientation};

        private final Map<String, CheckBox> checkBoxes = new LinkedHashMap<>();
        private final View[] groups = new View[GROUPS.length];

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.view_search_options, container, false);
        }

        @Override
        protected void setupViewItems() {
            View root = getView();
            for (int i = 0; i < GROUPS.length; i++) {
                final View group = root.findViewById(GROUPS[i]);
                groups[i] = group;
                root.findViewById(HEADERS[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean show = group.getVisibility() != View.VISIBLE;
                        group.setVisibility(show ? View.VISIBLE : View.GONE);
                        if (show) {
                            notifyOptionsVisible(true);
                        }
                    }
                });
            }
        }

        @Override
        protected void setupOptionMenu(View rootView) {
            CompoundButton.OnCheckedChangeListener optionCheckListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    onOptionSelectedListener.onOptionSelected();
                }
            };
            checkBoxes.clear();
            for (Object[] option : OPTIONS) {
                CheckBox checkBox = rootView.findViewById((Integer) option[1]);
                setCheckBoxPadding(checkBox);
                checkBox.setOnCheckedChangeListener(optionCheckListener);
                checkBoxes.put((String) option[0], checkBox);
            }
        }

        @Override
        protected void restoreView() {
            mPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            for (Object[] option : OPTIONS) {
                checkBoxes.get(option[0]).setChecked(mPrefs.getBoolean((String) option[0], (Boolean) option[2]));
            }
        }

        @Override
        protected void saveView() {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                editor.putBoolean(entry.getKey(), entry.getValue().isChecked());
            }
            editor.apply();
        }

        @Override
        public HashMap<String, Object> getApiKeys(String keywords, int page, String sortBy) {
            HashMap<String, Object> apiKeys = new HashMap<>();
            if (keywords != null) {
                apiKeys.put(PictureService.API_KEY_KEYWORDS, keywords);
            }
            apiKeys.put(PictureService.API_KEY_PAGE, page);
            if (sortBy != null) {
                apiKeys.put(PictureService.API_KEY_SORT_BY, sortBy);
            }
            for (Map.Entry<String, CheckBox> entry : checkBoxes.entrySet()) {
                apiKeys.put(entry.getKey(), entry.getValue().isChecked() ? 1 : 0);
            }
            return apiKeys;
        }

        @Override
        public void hideOptions() {
            for (View group : groups) {
                if (group != null) {
                    group.setVisibility(View.GONE);
                }
            }
            super.hideOptions();
        }
    }
}
