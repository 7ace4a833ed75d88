/*
 * Dialog that hosts a WallpaperTypeFragment and waits on the bus for a ChooseWallpaperTypeEvent.
 * When the event arrives it refreshes the drawer's wallpaper checkbox if the host is a
 * DrawerActivity. It then asks WallpaperDailyWorker to resync the wallpaper and dismisses the
 * dialog. It listens only between onResume and onPause.
 */
package com.quarolin.buyer.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quarolin.buyer.BaseDialogFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.activity.DrawerActivity;
import com.quarolin.buyer.event.BaseBusEvent;
import com.quarolin.buyer.fragment.WallpaperTypeFragment;
import com.quarolin.buyer.utils.WallpaperDailyWorker;
import com.squareup.otto.Subscribe;

public class WallpaperTypeDialogFragment extends BaseDialogFragment {

    public WallpaperTypeDialogFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
        mBus.register(this);

        Window window = getDialog().getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_wallpaper_type, container, false);

        WallpaperTypeFragment wallpaperTypeFragment = new WallpaperTypeFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.content, wallpaperTypeFragment).commit();
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return v;
    }

    @Subscribe
    public void onChooseWallpaperTypeEvent(ChooseWallpaperTypeEvent event) {
        try {
            // With a host that is not a DrawerActivity, the cast throws; the exception is printed
            // and the resync and dismiss still run.
            DrawerActivity activity = (DrawerActivity) getActivity();
            if (activity.menuDrawer != null) {
                activity.menuDrawer.updateWallpaperCheckbox();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        WallpaperDailyWorker.resyncWallpaper(getActivity());
        dismiss();
    }

    /**
     * Marker event with no data; the user's choice itself is not carried in it.
     */
    public static class ChooseWallpaperTypeEvent extends BaseBusEvent {
    }
}
