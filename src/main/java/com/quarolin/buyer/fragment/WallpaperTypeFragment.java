/*
 * Lets the user choose which screens a wallpaper applies to through three radio options, stored in
 * preferences as "home", "lock" or "home_lock". onCreateView preselects the stored choice, the
 * submit button saves the checked one, and both submit and onPause post a ChooseWallpaperTypeEvent
 * on the bus.
 */
package com.quarolin.buyer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;

public class WallpaperTypeFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "com.quarolin.buyer.fragment.WallpaperTypeFragment";

    private RadioGroup rgWallpaperType;

    @Override
    public void onResume() {
        super.onResume();

        mBus.register(this);
    }

    @Override
    public void onPause() {
        // Posted on every pause as well as on submit, so listeners receive it even when the screen
        // is left without pressing submit.
        mBus.post(new WallpaperTypeDialogFragment.ChooseWallpaperTypeEvent());

        mBus.unregister(this);

        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wallpaper_type, container, false);

        rgWallpaperType = view.findViewById(R.id.radio_group_wallpaper_type);

        Button btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);

        String wallpaperType = App.getInstance().getPreferences().getWallpaperType();
        RadioButton selectedOption;
        // Any stored value other than "home" or "lock", null included, preselects the combined
        // home-and-lock option.
        if (wallpaperType != null && wallpaperType.equals("home")) {
            selectedOption = view.findViewById(R.id.option_home);
        } else if (wallpaperType != null && wallpaperType.equals("lock")) {
            selectedOption = view.findViewById(R.id.option_lock);
        } else {
            selectedOption = view.findViewById(R.id.option_home_lock);
        }
        selectedOption.setChecked(true);

        return view;
    }

    @Override
    public void onClick(View v) {
        // With nothing checked, getCheckedRadioButtonId returns -1, which falls to the default and
        // saves "home_lock", the same fallback the preselection uses.
        int selectedButtonId = rgWallpaperType.getCheckedRadioButtonId();
        String wallpaperType;
        switch (selectedButtonId) {
            case R.id.option_home:
                wallpaperType = "home";
                break;
            case R.id.option_lock:
                wallpaperType = "lock";
                break;
            case R.id.option_home_lock:
            default:
                wallpaperType = "home_lock";
                break;
        }
        // Saved before the event is posted, so a listener that reads the preference sees the new
        // value.
        App.getInstance().getPreferences().setWallpaperType(wallpaperType);

        mBus.post(new WallpaperTypeDialogFragment.ChooseWallpaperTypeEvent());
    }
}
