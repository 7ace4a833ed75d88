/*
 * Shows the app's main screen by putting MainFragment into the drawer layout, and turns launch
 * extras and VIEW deep links into navigation. onCreate and onStart read the intent's extras: they
 * open the drawer, expand the explore panel, open a URL or show a report-success dialog. onResume
 * registers on the event bus, reschedules the wallpaper work and the login reminder, and shows the
 * first-use wallpaper prompt once. It then passes the current intent through onNewIntent, so a
 * link that launched the activity is handled the same way as a later one. Image-details links post
 * a load request and wait for onPaidImageLoaded. The flags isDeepLinking and
 * isImageDetailsDeepLinkingActive are shared across these callbacks and stop a link from being
 * handled twice.
 */
package com.quarolin.buyer.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.dialogs.WallpaperTypeDialogFragment;
import com.quarolin.buyer.fragment.MainFragment;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;
import com.quarolin.buyer.picture.fragment.ReportImageSuccessDialogFragment;
import com.quarolin.buyer.picture.service.PictureService;
import com.quarolin.buyer.preferences.Preferences;
import com.quarolin.buyer.service.IntentExtras;
import com.quarolin.buyer.service.LoggedNotificationPublisher;
import com.quarolin.buyer.user.UserSession;
import com.quarolin.buyer.user.service.UserService;
import com.quarolin.buyer.utils.OnUserLoggedIn;
import com.quarolin.buyer.utils.Utils;
import com.quarolin.buyer.utils.WallpaperDailyWorker;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

public class MainActivity extends DrawerActivity
{
	private static final String TAG = MainActivity.class.getCanonicalName();
	/**
	 * Boolean intent extra; when true, onCreate opens the drawer and also marks the main fragment
	 * as expanding.
	 */
	public static final String OPEN_DRAWER_FOR_LOGIN = "OPEN_DRAWER_FOR_LOGIN";
	/**
	 * Boolean intent extra that only opens the drawer; unlike OPEN_DRAWER_FOR_LOGIN, it does not
	 * expand the main fragment.
	 */
	public static final String KEY_OPEN_MENU = "key_open_menu";
	/**
	 * Public so the main screen can be reached from outside; onBackPressed reads its sliding panel
	 * to decide whether back collapses the panel or leaves.
	 */
	public MainFragment mainFragment;
	private NotificationManager notificationManager;
	/**
	 * Built on the first showProgress call and reused after that; onPaidImageLoaded dismisses it
	 * only when it exists.
	 */
	private ProgressDialog progressDialog;
	/**
	 * True from the moment an image-details link posts its load until the loaded event arrives;
	 * while it is true, onNewIntent ignores every VIEW intent.
	 */
	boolean isImageDetailsDeepLinkingActive = false;
	/**
	 * Set once any link has been acted on, and nothing in this class clears it. Any later pass
	 * through onNewIntent with a recognised link therefore finishes the activity.
	 */
	boolean isDeepLinking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is added, so this comes ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setupActionBar();
		mainFragment = new MainFragment();
		
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.drawer_main_layout, mainFragment)
				.commit();
		UserSession userSession = App.getInstance().getUserSession();
		if(userSession.isLoggedIn()) {
			mBus.post(new UserService.GetUserEvent(false));
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		boolean fromLoginNotification = getIntent().getBooleanExtra(OPEN_DRAWER_FOR_LOGIN, false);

		// Fragment commits run later, so setting the field right after commit still reaches the
		// fragment before it builds its view.
		mainFragment.isExpanding = getIntent().getBooleanExtra(MainFragment.KEY_OPEN_EXPLORE, false) || fromLoginNotification;

		if (getIntent().getExtras() != null) {
			boolean fromDetailsNotification = getIntent().getBooleanExtra(KEY_OPEN_MENU, false);
			if ((fromDetailsNotification) || fromLoginNotification) {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		}

		if (userSession.isLoggedIn()) {
			Preferences pref = App.getInstance().getPreferences();
			// Dates are compared as strings, which orders them by date only when the stored value
			// and Utils.getDate use the same sortable format. FCM registration runs when no date
			// is stored or the stored date sorts before today.
			String date = pref.getGcmLastRegistered();
			if (date == null ||  date.compareTo(Utils.getDate()) < 0) // register fcm
			{
				App.getInstance().fcmRegister();
			}
		}
		uninstallOldApp();
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Pairs with the register call in onResume, so bus events reach this activity only while
		// it is in the foreground.
		mBus.unregister(this);
	}

	/**
	 * Shows the dialog before setting its content view, so the custom layout replaces the default
	 * progress layout. The transparent background leaves only that layout visible. A
	 * BadTokenException, thrown when the window can't be attached, is swallowed and the dialog is
	 * still returned.
	 */
	private ProgressDialog createProgressDialog(Context context)
	{
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		try {
			progressDialog.show();
		}catch (WindowManager.BadTokenException e){}
		progressDialog.setCancelable(false);
		progressDialog.setContentView(R.layout.dialog_progress);
		return progressDialog;
	}

	/**
	 * The first call builds the dialog, which already shows it, and then makes it cancelable again
	 * after createProgressDialog made it non-cancelable. Later calls reshow the same instance.
	 */
	private void showProgress(){
		if(progressDialog == null){
			progressDialog = createProgressDialog(this);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}else {
			progressDialog.show();
		}
	}

	/**
	 * Reached both from the system and from onResume with the launching intent. Example: an image
	 * link on a fresh activity posts the load and sets both flags. A second link while the load is
	 * pending is ignored. A recognised link arriving after that, or the launching link again on a
	 * later resume, finishes the activity.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		String action = intent.getAction();
		String data = intent.getDataString();

		Log.d(TAG, "action: " +action);
		Log.d(TAG, "data: " + data);
		Log.d(TAG, "deepLink: " + isDeepLinking);

		if (Intent.ACTION_VIEW.equals(action) && data != null && !isImageDetailsDeepLinkingActive) {
			Uri url = Uri.parse(data);

			// A null result means the URL maps to no known screen, and the intent is then dropped.
			Intent navigationIntent = App.getInstance().getDeepLinkService().buildNavigationIntentFromUrl(url);
			if(navigationIntent != null ) {
				if (!isDeepLinking && "ImageDetails".equals(navigationIntent.getStringExtra("target"))) {
					// The image is fetched first, and onPaidImageLoaded opens its details once the
					// loaded event arrives; the progress dialog covers the wait.
					mBus.post(new PictureService.GetPaidImageEvent(navigationIntent.getStringExtra("ImageId"), false));
					showProgress();
					isImageDetailsDeepLinkingActive = isDeepLinking = true;
				} else if (!isDeepLinking) {
					startActivity(navigationIntent);
					isDeepLinking = true;
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Opens the auth dialog and starts the given intent only after the user has logged in through
	 * it.
	 */
	private void showLoginDialog(final Intent intent) {
		AuthDialogFragment dialog = new AuthDialogFragment();
		dialog.setOnUserLoggedIn(new OnUserLoggedIn() {
			@Override
			public void userLoggedIn() {
				startActivity(intent);
			}
		});
		dialog.show(getSupportFragmentManager(), AuthDialogFragment.class.getCanonicalName());
	}

	@Subscribe
	public void onPaidImageLoaded(PictureService.GetPaidImageLoadedEvent event){
		// The image a deep link asked for opens in its details screen. Clearing the flag lets a
		// later VIEW intent start another image load. The dialog exists only if showProgress ran.
		if (isImageDetailsDeepLinkingActive)
			openImageDetails(event.picture);
		isImageDetailsDeepLinkingActive = false;

		if(progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void setupViewItems()
	{
		super.setupViewItems();
		// The main screen has no toolbar, so the wrapper the base class sets up is hidden here.
		toolbarWrapper.setVisibility(View.GONE);
	}

	@Override
	protected void onStart()
	{
		// Each extra is removed once it has been acted on, so returning to the activity and
		// running onStart again does not repeat the navigation or the dialog.
		super.onStart();
		Intent intent = getIntent();

		if (intent.hasExtra(IntentExtras.EXTRA_NAVIGATION_TYPE)) {
			navigate(intent);
		}

		if (intent.hasExtra(IntentExtras.EXTRA_SHOW_CONTENT_REPORT_SUCCESS)) {
			intent.removeExtra(IntentExtras.EXTRA_SHOW_CONTENT_REPORT_SUCCESS);
			showContentReportSuccessDialog();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Registered before onNewIntent runs below, so the loaded event for an image link can
		// reach onPaidImageLoaded.
		mBus.register(this);
		Preferences pref = App.getInstance().getPreferences();
		WallpaperDailyWorker.resyncWallpaper(this);
		//unregister from weekly notification
		Utils.stopScheduledLogInNotification(this);
		// Any login reminder already on screen is removed each time the activity resumes.
		notificationManager.cancel(LoggedNotificationPublisher.NOTIFICATION_LOGIN, LoggedNotificationPublisher.NOTIFICATION_LOGIN_ID);

		// 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which fits in an int. A user who has never
		// logged in gets a reminder scheduled one week after the latest resume.
		if (!App.getInstance().getPreferences().wasUserLoggedIn()) {
			// one week in milliseconds
			Utils.sendScheduledLogInNotification(this, 7 * 24 * 60 * 60 * 1000);
		}

		if (pref.isFirstUse()) {
			// The flag is cleared before the dialog is shown, so the prompt appears only once even
			// if the activity is recreated.
			pref.setFirstUse(false);
			showWallpaperFirstUseDialog();
		}

		onNewIntent(getIntent());
	}

	@Override
	public void onBackPressed()
	{
		// An open lightbox list gets first say. When it refuses back, it handles the press itself.
		// Otherwise an expanded panel on the visible main fragment is collapsed before back leaves
		// the screen.
		LightboxListFragment lightboxListFragment = (LightboxListFragment) getSupportFragmentManager().findFragmentByTag(LightboxListFragment.class.getCanonicalName());
		if (lightboxListFragment != null) {
			if (lightboxListFragment.allowBackPressed()) {
				super.onBackPressed();
			} else {
				lightboxListFragment.onBackPressed();
			}
		} else {
			if (mainFragment.mSlidingUpPanelLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED) && mainFragment.isVisible()) {
				mainFragment.mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onFragmentInteraction(Uri uri)
	{
	}

	/**
	 * "No" stores "none" as the wallpaper type. "Yes" before API 24 stores "home_lock" directly;
	 * from API 24 on, where home and lock wallpapers can be set separately, the user picks a type
	 * in WallpaperTypeDialogFragment. In both direct branches the drawer checkbox is refreshed and
	 * the wallpaper worker is resynced.
	 */
	private void showWallpaperFirstUseDialog()
	{
		DialogInterface.OnClickListener dialogOnClick = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE: //cancel
						App.getInstance().getPreferences().setWallpaperType("none");
						if (menuDrawer != null) menuDrawer.updateWallpaperCheckbox();
						
						WallpaperDailyWorker.resyncWallpaper(MainActivity.this);
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE: //allow
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							App.getInstance().getPreferences().setWallpaperType("home_lock");
							
							if (menuDrawer != null) menuDrawer.updateWallpaperCheckbox();
							
							WallpaperDailyWorker.resyncWallpaper(MainActivity.this);
						}
						else {
							WallpaperTypeDialogFragment pickType = new WallpaperTypeDialogFragment();
							pickType.show(getSupportFragmentManager(), WallpaperTypeDialogFragment.class.getCanonicalName());
						}
						dialog.dismiss();
						break;
				}
			}
		};
		// Creating and Building the Dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(getString(R.string.daily_wallpaper_alert_title));
		dialogBuilder.setMessage(getString(R.string.daily_wallpaper_alert_msg));
		dialogBuilder.setNegativeButton(getString(R.string.no), dialogOnClick);
		dialogBuilder.setPositiveButton(getString(R.string.yes), dialogOnClick);
		dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return false;
			}
		});
		dialogBuilder.show();
	}


	/**
	 * Runs when the package under App.OLD_APP_ID is installed; OK opens the system uninstall
	 * screen for that package through a package: URI.
	 */
	public void uninstallOldApp()
	{
		if(Utils.isPackageInstalled(App.OLD_APP_ID, MainActivity.this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(getString(R.string.uninstall_old_version))
					.setMessage(getString(R.string.uninstall_old_message))
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Uri packageUri = Uri.parse("package:" + App.OLD_APP_ID);
							Intent uninstallIntent =
									new Intent(Intent.ACTION_DELETE, packageUri);
							startActivity(uninstallIntent);
						}
					});
			builder.show();
		}
	}

	/**
	 * onStart calls this only when the navigation-type extra exists. Only the URL type leads
	 * anywhere, and only with a non-null destination. Both extras are removed in every case.
	 */
	private void navigate(Intent intent) {
		String navType = intent.getStringExtra(IntentExtras.EXTRA_NAVIGATION_TYPE);
		String dest = intent.getStringExtra(IntentExtras.EXTRA_NAVIGATE_TO);
		if (navType.equals(IntentExtras.EXTRA_NAVIGATION_TYPE_URL)) {
			if (dest != null) {
				Utils.openUrlInBrowser(this, dest);
			}
		}
		intent.removeExtra(IntentExtras.EXTRA_NAVIGATION_TYPE);
		intent.removeExtra(IntentExtras.EXTRA_NAVIGATE_TO);
	}

	private void showContentReportSuccessDialog() {
		ReportImageSuccessDialogFragment reportImageSuccessDialogFragment = new ReportImageSuccessDialogFragment();
		reportImageSuccessDialogFragment.show(getSupportFragmentManager(), "dialog");
	}

	private void _dumpKeyhash()
	{
	}
}
