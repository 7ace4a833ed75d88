/*
 * Shows a full-screen slideshow of showcase pictures behind other content. On creating the view it
 * first displays the last picture saved to disk. On resume it reuses cached URLs or asks for them
 * over the bus, and once URLs arrive a Timer fires every 15 seconds. Each tick hops to the
 * handler's thread and loads the next URL through Picasso at screen size into a SwitchImages
 * target. That target swaps the picture into the ImageSwitcher, fades out the saved-picture view
 * the first time and overwrites the saved file. Pausing cancels the timer and unregisters from the
 * bus, and the position survives recreation through the saved state.
 */
package com.quarolin.buyer.picture.fragment;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.quarolin.buyer.App;
import com.quarolin.buyer.BaseFragment;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.service.PictureService;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundFragment extends BaseFragment implements ViewSwitcher.ViewFactory {
	/**
	 * Used both as the first delay and as the period between pictures.
	 */
	private static final int DISPLAY_TIME = 15000; //miliseconds
	
	/**
	 * Created with the constructing thread's looper; timer ticks run on the Timer's own thread and
	 * post here so that view work happens on this thread.
	 */
	private final Handler handler = new Handler();
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Held in a field so the current Picasso target keeps a strong reference while it loads, since
	 * Picasso holds targets weakly.
	 */
	private SwitchImages mImageSwitcherPicasso;
	/**
	 * Static view that shows the picture saved on the previous visit until the first slideshow
	 * picture replaces it.
	 */
	private ImageView currentHolder;
	/**
	 * Index of the next URL to show; it starts at 1, so with three URLs the first tick shows the
	 * second one.
	 */
	private int currentPicturePosition = 1;
	private ImageSwitcher imageSwitcher;
	/**
	 * Accumulates URLs from every loaded event and survives pause, so a later resume restarts
	 * without asking the bus again.
	 */
	private List<String> pictureUrls;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			currentPicturePosition = savedInstanceState.getInt("currentPicturePosition");
		}

		pictureUrls = new ArrayList<String>();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered before posting, so the reply event can reach onShowcaseImagesLoaded.
		mBus.register(this);

		// use cached urls if we have any
		if (pictureUrls.size() > 0) {
			startTimer(pictureUrls);
		} else {
			mBus.post(new PictureService.GetShowcaseImagesEvent());
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_background, container, false);

		setupViewItems(view);

		return view;
	}

	private void setupViewItems(View view) {
		// Must be found before loadLastShowcaseImage runs, because that method draws into it.
		currentHolder = view.findViewById(R.id.background_primary_pic);
		loadLastShowcaseImage();

		imageSwitcher = view.findViewById(R.id.background_image_switcher);
		// The factory must be set before the switcher can show drawables; the switcher calls
		// makeView to build its child views.
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.background_fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.background_fade_out));
	}
	
	/**
	 * The same file is used for reading and writing, inside a private app directory.
	 */
	private File getShowcaseImageFile() {
		ContextWrapper cw = new ContextWrapper(getActivity());

		File directory = cw.getDir("", Context.MODE_PRIVATE);

		return new File(directory, "showcase.jpg");
	}
	
	/**
	 * A missing file just leaves the holder empty; decode errors are only logged.
	 */
	private void loadLastShowcaseImage() {
		try {
			File file = getShowcaseImageFile();
			if(file.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				currentHolder.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveLastShowcaseImage(final Bitmap bitmap) {
		FileOutputStream fos = null;

        try {
            File file = getShowcaseImageFile();

            fos = new FileOutputStream(file);

            // Quality 100 gives the largest JPEG; the file is rewritten for every picture shown.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try {
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}        	
        }
	}

	@Subscribe
	public void onShowcaseImagesLoaded(final PictureService.GetShowcaseImagesLoadedEvent event) {
		// Appends rather than replaces, so a second reply adds its URLs after those of the first.
		pictureUrls.addAll(event.urls);
		startTimer(pictureUrls);
	}

	public View makeView() {
		ImageView imageView = new ImageView(getActivity());

		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setBackgroundColor(getResources().getColor(R.color.grey_medium));

		return imageView;
	}

	private void startTimer(List<String> urls) {
		// Only one timer runs at a time, and a call while one is running does nothing. The task
		// reads the same list, so URLs added later are still picked up.
		if (mTimer == null) {
			mTimer = new Timer();
			initializeTimerTask(urls);
			// The first picture appears after 15 seconds, then another every 15 seconds.
			mTimer.schedule(mTimerTask, DISPLAY_TIME, DISPLAY_TIME);
		}
	}

	private void initializeTimerTask(final List<String> urls) {
		mTimerTask = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
				        // Wraps to the start once the position has passed the last URL; with three
				        // URLs, the indices shown are 1, 2, 0, 1, 2 and so on.
				        if (currentPicturePosition == urls.size()) {
				        	currentPicturePosition = 0;
				        }

				        try {
				        	mImageSwitcherPicasso = new SwitchImages(getActivity(), imageSwitcher);

				        	// Skips loading once the fragment is detached, but the position still
				        	// advances.
				        	if (isAdded()) {
					        	App.getInstance().getPicassoImageLibrary()
					            .load(urls.get(currentPicturePosition))
					            .resize(getActivity().getResources().getDisplayMetrics().widthPixels, 
					            		getActivity().getResources().getDisplayMetrics().heightPixels)
					            .centerCrop()
					            .into(mImageSwitcherPicasso);
				        	}
				        } catch (IndexOutOfBoundsException e) {
				        	e.printStackTrace();
				        	// Covers a restored position beyond the list: with position 5 and
				        	// three URLs, nothing is shown this tick, and the position becomes 0
				        	// and then 1.
				        	currentPicturePosition = 0;
				        }

				        currentPicturePosition++;
					}
				});
			}
		};
	}

	/**
	 * Nulls the timer so the next startTimer builds a fresh Timer and task, because a cancelled
	 * Timer cannot be scheduled again.
	 */
	public void stopTimerTask() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so the slideshow resumes where it left off.
		outState.putInt("currentPicturePosition", currentPicturePosition);
	}

	@Override
	public void onPause() {
		super.onPause();

		stopTimerTask();
		mBus.unregister(this);
	}
	
	/**
	 * Picasso callback target for the picture of one tick.
	 */
	private class SwitchImages implements Target {
		private ImageSwitcher mImageSwitcher;
		private Context mContext;
		
		public SwitchImages(Context context, ImageSwitcher imageSwitcher) {
			mImageSwitcher = imageSwitcher;
			mContext = context;
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			mImageSwitcher.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));

			// The holder fades out only once; after it is GONE, later pictures just swap in the
			// switcher.
			if (currentHolder.getVisibility() != View.GONE){
				Animation fadeOut = AnimationUtils.loadAnimation(App.getInstance(), R.anim.background_fade_out);
				currentHolder.startAnimation(fadeOut);

				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						currentHolder.setVisibility(View.GONE);
					}
				});
			}

			// save the last image as a background for the fragment
			// when we open this fragment next time
			saveLastShowcaseImage(bitmap);
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable drawable) {
			e.printStackTrace();
		}

		@Override
		public void onPrepareLoad(Drawable drawable) {}
	}
}
