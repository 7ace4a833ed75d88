/*
 * Drives the app's lightbox screens through Robolectric against the server Host runs, and checks
 * both what the screens show and what the server's account holds afterwards. Each test signs in
 * through Host or makes an account, then seeds lightboxes and pictures with api() under its own
 * token. The UI side goes through open, start and back, which keep a stack of ActivityControllers
 * so that only the top screen is resumed. Host.settle() follows each action, so that queued work
 * and server replies have run on the paused looper before anything is asserted. Server state is
 * read through lightboxes(), and the app's default lightbox through defaultId().
 */
package com.quarolin.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quarolin.buyer.activity.EditorsChoiceActivity;
import com.quarolin.buyer.activity.ImageDetailsActivity;
import com.quarolin.buyer.activity.LightboxPicturesActivity;
import com.quarolin.buyer.activity.LightboxesActivity;
import com.quarolin.buyer.activity.MainActivity;
import com.quarolin.buyer.activity.SubcategoryActivity;
import com.quarolin.buyer.dialogs.AuthDialogFragment;
import com.quarolin.buyer.host.HostRunner;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.adapter.LightboxesAdapter;
import com.quarolin.buyer.picture.adapter.ResultsAdapter;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;
import com.quarolin.buyer.picture.fragment.MobileLightbox;
import com.quarolin.buyer.picture.fragment.SubcategoryFragment;
import com.quarolin.buyer.picture.helper.ImageRow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/** The lightbox jobs, signed in against the stand-in: list, edit mode, pictures, copy, the mobile strip. */
@RunWith(HostRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LightboxTest {
    /**
     * Host.signIn and newAccount both use this password, and token() authenticates with it, so
     * every account these tests touch must have it.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Static, so it keeps counting across tests even though JUnit makes a new instance for each
     * test; newAccount appends it to each name.
     */
    private static int counter;
    /** The started screens, the shown one last (the ones under it paused and stopped, as on a device). */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        // Runs before every test; its return value, the Application, is not needed here.
        Host.prepare();
    }

    // ---- jobs

    @Test
    public void accountWithNoneGetsTheMobileLightboxAsDefault() throws Exception {
        String user = Host.signIn(PASSWORD);
        LightboxesActivity activity = openLightboxes();
        // Read from the server, so the created lightbox is checked where it is stored and not only
        // in the adapter.
        JSONArray lightboxes = lightboxes(user);
        assertEquals(1, lightboxes.length());
        assertEquals("Mobile lightbox", lightboxes.getJSONObject(0).getString("Name"));
        assertEquals(1, adapter(activity).getCount());
        assertEquals(lightboxes.getJSONObject(0).getString("LightboxId"), defaultId());
    }

    @Test
    public void listShowsCoverCountAndSharingPagesAndTheFirstBecomesDefault() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        String first = null;
        // 22 lightboxes are more than the list's first page of 20 (asserted below), so a second
        // page holds the last 2; first keeps Box 1's id.
        for (int i = 1; i <= 22; i++) {
            String id = api(token, "CreateLightbox", "LightboxName", "Box " + i).getString("LightboxId");
            if (first == null) first = id;
        }
        // One picture in Box 1 gives its row a cover and "1 images", while Box 2 stays empty for
        // the "No images" case.
        api(token, "AddLightboxImage", "LightboxId", first, "ImageId", image(0));
        LightboxesActivity activity = openLightboxes();
        assertEquals(20, adapter(activity).getCount());
        assertEquals(first, defaultId());
        View row = row(activity, "Box 1");
        assertEquals("1 images", text(row, R.id.lightbox_images_number));
        assertNotNull(((ImageView) row.findViewById(R.id.lightbox_cover)).getDrawable());
        assertEquals(View.GONE, row.findViewById(R.id.lightbox_shared_by).getVisibility());
        // The default lightbox's row shows the ic_approved drawable, which is checked by the
        // resource it was created from.
        assertEquals(R.drawable.ic_approved, shadowOf(((ImageView) row.findViewById(R.id.lightbox_selected_im)).getDrawable()).getCreatedFromResId());
        assertEquals("No images", text(row(activity, "Box 2"), R.id.lightbox_images_number));
        ListView list = activity.findViewById(R.id.lightbox_list);
        // Selecting the last adapter position scrolls to the end, which asks for the next page;
        // after settling, 20 + 2 = 22.
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle();
        assertEquals(22, adapter(activity).getCount());
    }

    @Test
    public void pullOnTheFirstPageThenScrollingLoadsTheNextPageOnce() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        for (int i = 1; i <= 22; i++) api(token, "CreateLightbox", "LightboxName", "Box " + i);
        LightboxesActivity activity = openLightboxes();
        assertEquals(20, adapter(activity).getCount());
        // the pull gesture on the list's top: there is no page above the first
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The pull is offered on the first page, but it brings nothing new, so the count stays at
        // 20.
        assertTrue(swipe.isEnabled());
        Host.pull(swipe);
        Host.settle();
        assertEquals(20, adapter(activity).getCount());
        ListView list = activity.findViewById(R.id.lightbox_list);
        list.setSelection(list.getAdapter().getCount() - 1);
        Host.settle();
        assertEquals(22, adapter(activity).getCount());
        // With 22 items and Box 1 still at position 0, the second page was added after the first
        // page rather than replacing it.
        assertEquals("Box 1", adapter(activity).getItem(0).getName());
    }

    @Test
    public void editModeCreatesRenamesDeletesAndPicksTheDefault() throws Exception {
        String user = Host.signIn(PASSWORD);
        LightboxesActivity activity = openLightboxes();
        // The same menu item switches edit mode on and off; later in this test it is clicked twice
        // to switch it off and on again.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Host.settle();
        assertTrue(adapter(activity).isEditMode());
        // create: the header row, a name, OK
        ListView list = activity.findViewById(R.id.lightbox_list);
        // In edit mode the list's first child is the create row; clicking it turns that row into a
        // title field with an OK button.
        list.getChildAt(0).performClick();
        Host.settle();
        View row = list.getChildAt(0);
        ((EditText) row.findViewById(R.id.lightbox_title_et)).setText("Trips");
        row.findViewById(R.id.lightbox_ok_btn).performClick();
        Host.settle();
        // The new lightbox is at index 1 in the account's array, after the Mobile lightbox at
        // index 0.
        assertEquals("Trips", lightboxes(user).getJSONObject(1).getString("Name"));
        // rename
        row = row(activity, "Mobile lightbox");
        row.findViewById(R.id.lightbox_rename_btn).performClick();
        Host.settle();
        // Looked up again after the rename click, so that the row now holding the title field is
        // used.
        row = row(activity, "Mobile lightbox");
        ((EditText) row.findViewById(R.id.lightbox_title_et)).setText("Phone picks");
        row.findViewById(R.id.lightbox_ok_btn).performClick();
        Host.settle();
        assertEquals("Phone picks", lightboxes(user).getJSONObject(0).getString("Name"));
        // delete after confirming (the new row joins edit mode when it is next switched on)
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Host.settle();
        row(activity, "Trips").findViewById(R.id.lightbox_delete_im).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete lightbox", shadowOf(confirm).getTitle().toString());
        // Before the positive button is clicked, both lightboxes are still on the server; the
        // delete icon only asks.
        assertEquals(2, lightboxes(user).length());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(1, lightboxes(user).length());
        assertEquals(1, adapter(activity).getCount());
        // pick the default (out of edit mode)
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Host.settle();
        row(activity, "Phone picks").findViewById(R.id.lightbox_selected_im).performClick();
        assertEquals(lightboxes(user).getJSONObject(0).getString("LightboxId"), defaultId());
    }

    @Test
    public void createRefusedByTheServerShowsItsMessage() throws Exception {
        String user = Host.signIn(PASSWORD);
        LightboxesActivity activity = openLightboxes();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        ListView list = activity.findViewById(R.id.lightbox_list);
        Host.settle();
        list.getChildAt(0).performClick();
        Host.settle();
        View row = list.getChildAt(0);
        ((EditText) row.findViewById(R.id.lightbox_title_et)).setText("Mobile lightbox");
        row.findViewById(R.id.lightbox_ok_btn).performClick();
        Host.settle();
        // A duplicate name is refused by the server, and its message is shown in an alert dialog;
        // nothing is created, as the count of 1 shows.
        assertEquals("You already have a lightbox named Mobile lightbox",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertEquals(1, lightboxes(user).length());
    }

    @Test
    public void lightboxPicturesPageOpenDetailsAndRemoveTheSelected() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        String id = api(token, "CreateLightbox", "LightboxName", "Pics").getString("LightboxId");
        // 42 pictures, so the grid may need more than one load to list them all.
        for (int i = 0; i < 42; i++) api(token, "AddLightboxImage", "LightboxId", id, "ImageId", image(i));
        LightboxesActivity lightboxes = openLightboxes();
        ListView list = lightboxes.findViewById(R.id.lightbox_list);
        // The click on the Pics row makes the list screen ask for LightboxPicturesActivity, which
        // start() then builds from that request.
        list.performItemClick(list.getChildAt(1), 1, 0);
        LightboxPicturesActivity activity = start(LightboxPicturesActivity.class);
        ListView grid = activity.findViewById(R.id.search_results_wrapper);
        ResultsAdapter results = results(grid);
        // Scrolls to the end only when the first load brought fewer than 42, so the check holds
        // whatever the page size is.
        if (results.getPictureList().size() < 42) {
            grid.setSelection(grid.getAdapter().getCount() - 1);
            Host.settle();
        }
        assertEquals(42, results.getPictureList().size());
        // a tap opens the details
        cell(grid, id(results, 0)).findViewById(R.id.image).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details request carries the ids of all 42 loaded pictures, not only the one tapped.
        assertEquals(42, details.getParcelableArrayListExtra("ImageIds").size());
        // edit mode: select two, remove them
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Host.settle();
        // Read before the removal, because the list shrinks and shifts afterwards.
        String removed = id(results, 1);
        cell(grid, removed).findViewById(R.id.image).performClick();
        cell(grid, id(results, 2)).findViewById(R.id.image).performClick();
        View remove = activity.findViewById(R.id.search_results_remove_container);
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals("Remove 2 selected images", text(activity.getWindow().getDecorView(), R.id.searchresults_selected_images_number));
        remove.performClick();
        Host.settle();
        JSONObject box = lightboxes(user).getJSONObject(0);
        // The server's count comes back as a string: 42 - 2 = "40".
        assertEquals("40", box.getString("ImagesCount"));
        assertEquals(40, results.getPictureList().size());
        for (Picture p : results.getPictureList()) assertFalse(removed.equals(p.getImageId()));
        // back on the list, the lightbox shows its new count
        back();
        assertEquals("40 images", text(row(lightboxes, "Pics"), R.id.lightbox_images_number));
    }

    @Test
    public void copyingMakesANamedCopyAndOpensIt() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        String id = api(token, "CreateLightbox", "LightboxName", "Shared").getString("LightboxId");
        api(token, "AddLightboxImage", "LightboxId", id, "ImageId", image(3));
        // a lightbox the user cannot edit (one shared with them) offers Copy instead of Edit
        Lightbox shared = Lightbox.buildFromJSON(lightboxes(user).getJSONObject(0));
        shared.setEditable("0");
        LightboxPicturesActivity activity = open(LightboxPicturesActivity.class, new Intent().putExtra(Lightbox.KEY_LIGHTBOX, shared));
        // On a lightbox that cannot be edited, the action_edit item makes the copy.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Host.settle();
        // The copy is the account's second lightbox; its picture count "1" matches the one picture
        // added to Shared.
        JSONObject copy = lightboxes(user).getJSONObject(1);
        assertEquals("Shared copy", copy.getString("Name"));
        assertEquals("1", copy.getString("ImagesCount"));
        // After copying, the screen asks for a new LightboxPicturesActivity showing the copy, and
        // start() builds it.
        activity = start(LightboxPicturesActivity.class);
        assertEquals("Shared copy", activity.mToolbarTitle.getText().toString());
        assertEquals(1, results(activity.findViewById(R.id.search_results_wrapper)).getPictureList().size());
    }

    @Test
    public void stripAddsOnLongPressPagesRemovesAndOpensDetails() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        JSONArray choice = api(token, "GetEditorsChoiceImages").getJSONArray("Images");
        String outside = choice.getJSONObject(0).getString("ImageId");
        String id = api(token, "CreateLightbox", "LightboxName", "Strip").getString("LightboxId");
        // The loop skips outside, so outside is in the grid and not in the strip's lightbox; the
        // long press below has a picture to add.
        for (int i = 0; i < 42; i++) if (!image(i).equals(outside)) api(token, "AddLightboxImage", "LightboxId", id, "ImageId", image(i));
        openHome();
        EditorsChoiceActivity activity = open(EditorsChoiceActivity.class, null);
        MobileLightbox strip = strip(activity);
        ViewGroup thumbs = strip.getView().findViewById(R.id.lightbox_images_container);
        // The strip's first load shows 20 thumbnails.
        assertEquals(20, thumbs.getChildCount());
        // the strip loads more at its end
        strip.getView().findViewById(R.id.search_results_lightbox_bigWrapper).performClick();
        Host.settle();
        // Scrolling the strip's scroll view by the container's width reaches its end, which loads
        // the next 20.
        strip.getView().findViewById(R.id.search_results_lightbox_scroll).scrollTo(thumbs.getWidth(), 0);
        Host.settle();
        assertEquals(40, thumbs.getChildCount());
        // a long press on a result adds it to the default lightbox and marks it
        ListView grid = activity.findViewById(R.id.search_results_wrapper);
        ResultsAdapter results = results(grid);
        cell(grid, outside).findViewById(R.id.image).performLongClick();
        Host.settle();
        assertEquals("42", lightboxes(user).getJSONObject(0).getString("ImagesCount"));
        // After settling, the added picture's cell shows the in-lightbox mark.
        assertEquals(View.VISIBLE, cell(grid, outside).findViewById(R.id.image_is_in_lb).getVisibility());
        // already there: the message
        cell(grid, outside).findViewById(R.id.image).performLongClick();
        // The second long press finds the picture already there and shows a toast; no server call
        // is needed, so there is no settle first.
        assertEquals("This image is already in the lightbox", ShadowToast.getTextOfLatestToast());
        // a tap on a thumbnail opens its details
        thumbs.getChildAt(1).findViewById(R.id.thumbnail_img).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent is written to a Parcel and read back, as when the system delivers it,
        // so ImageIds is checked after parceling; it holds one id per thumbnail, 40 here.
        Parcel parcel = Parcel.obtain();
        details.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(thumbs.getChildCount(), Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra("ImageIds").size());
        parcel.recycle();
        // long press then tap on the thumbnail removes it and clears its mark in the grid
        View first = thumbs.getChildAt(0).findViewById(R.id.thumbnail_img);
        first.performLongClick();
        first.performClick();
        Host.settle();
        assertEquals("41", lightboxes(user).getJSONObject(0).getString("ImagesCount"));
        // The mark on outside goes away, so the first thumbnail was the picture just added.
        assertEquals(View.GONE, cell(grid, outside).findViewById(R.id.image_is_in_lb).getVisibility());
    }

    @Test
    public void stripEmptiesOnResumeWhenItsPicturesWereRemovedElsewhere() throws Exception {
        String user = Host.signIn(PASSWORD);
        String token = token(user);
        String id = api(token, "CreateLightbox", "LightboxName", "Strip").getString("LightboxId");
        for (int i = 1; i <= 2; i++) api(token, "AddLightboxImage", "LightboxId", id, "ImageId", image(i));
        openHome();
        EditorsChoiceActivity activity = open(EditorsChoiceActivity.class, null);
        View strip = strip(activity).getView();
        ViewGroup thumbs = strip.findViewById(R.id.lightbox_images_container);
        assertEquals(2, thumbs.getChildCount());
        assertEquals("2 images", text(strip, R.id.search_results_lightbox_images_text));
        // the screen is left; both pictures are removed on the website meanwhile; the screen comes back
        screens.getLast().pause().stop();
        for (int i = 1; i <= 2; i++) api(token, "DeleteLightboxImage", "LightboxId", id, "ImageId", image(i));
        screens.getLast().restart().resume();
        Host.settle();
        // On resume the strip reloads and finds no pictures: no thumbnails, the "No images" text,
        // and the info text shown.
        assertEquals(0, thumbs.getChildCount());
        assertEquals("No images", text(strip, R.id.search_results_lightbox_images_text));
        assertEquals(View.VISIBLE, strip.findViewById(R.id.lightbox_info_txt).getVisibility());
    }

    @Test
    public void signedOutLongPressAsksToSignInAndThenTheStripLoads() throws Exception {
        String user = newAccount();
        String token = token(user);
        String id = api(token, "CreateLightbox", "LightboxName", "Mine").getString("LightboxId");
        api(token, "AddLightboxImage", "LightboxId", id, "ImageId", image(5));
        EditorsChoiceActivity activity = open(EditorsChoiceActivity.class, null);
        ListView grid = activity.findViewById(R.id.search_results_wrapper);
        ResultsAdapter results = results(grid);
        // Signed out, a long press cannot add anything, so it asks for sign-in with an
        // AuthDialogFragment tagged by its class name.
        cell(grid, id(results, 0)).findViewById(R.id.image).performLongClick();
        Host.settle();
        // The dialog lives in the child fragment manager of the strip's parent fragment, not in
        // the activity's manager.
        AuthDialogFragment dialog = (AuthDialogFragment) strip(activity).getParentFragment().getChildFragmentManager()
                .findFragmentByTag(AuthDialogFragment.class.getCanonicalName());
        assertNotNull(dialog);
        signInOnTheDialog(dialog, user);
        assertTrue(App.getInstance().getUserSession().isLoggedIn());
        // After the dialog's sign-in, the account's only lightbox becomes the default, and the
        // strip loads its one picture.
        assertEquals(id, defaultId());
        ViewGroup thumbs = strip(activity).getView().findViewById(R.id.lightbox_images_container);
        assertEquals(1, thumbs.getChildCount());
    }

    @Test
    public void signingInFromACategoryMarksThePicturesOfTheFirstLightbox() throws Exception {
        String user = newAccount();
        String id = api(token(user), "CreateLightbox", "LightboxName", "Mine").getString("LightboxId");
        String tiling = "54120142";
        api(token(user), "AddLightboxImage", "LightboxId", id, "ImageId", tiling);
        // Tilings has no subcategories: its one page lists the tilings, latest first
        SubcategoryActivity activity = open(SubcategoryActivity.class, new Intent().putExtra("key_category_id", "63")
                .putExtra("key_category_name", "Tilings"));
        Fragment page = null;
        // Keeps the SubcategoryFragment whose arguments carry category "63", the page opened for
        // Tilings.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SubcategoryFragment && "63".equals(f.getArguments().getString("key_category_id"))) page = f;
        }
        ListView grid = page.getView().findViewById(R.id.search_results_wrapper);
        cell(grid, tiling).findViewById(R.id.image).performLongClick();
        Host.settle();
        AuthDialogFragment dialog = (AuthDialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(AuthDialogFragment.class.getCanonicalName());
        signInOnTheDialog(dialog, user);
        // Signing in from the category page makes the account's first lightbox the default, and
        // the page marks its picture.
        assertEquals(id, defaultId());
        assertEquals(View.VISIBLE, cell(grid, tiling).findViewById(R.id.image_is_in_lb).getVisibility());
    }

    @Test
    public void theDefaultLightboxIsKeptPerUser() throws Exception {
        Host.signIn(PASSWORD);
        // Opening the list sets the first user's default; back() returns to home, where the
        // drawer's sign-out is clicked.
        openLightboxes();
        back();
        screens.getLast().get().findViewById(R.id.drawer_item_sign_out).performClick();
        Host.settle();
        // another user, who has a lightbox and no default yet
        String second = Host.signIn(PASSWORD);
        String own = api(token(second), "CreateLightbox", "LightboxName", "Own").getString("LightboxId");
        openLightboxes();
        // The second user gets their own lightbox as default, not the one kept for the first user.
        assertEquals(own, defaultId());
    }

    // ---- helpers

    /**
     * The user signs in on the dialog's sign-in tab. Host: the stand-in answers at once while Robolectric's main
     * thread is slow, so the user fetch the dialog asks for could come back before the dialog has gone; requests
     * get a network's latency.
     */
    private static void signInOnTheDialog(AuthDialogFragment dialog, String user) throws InterruptedException {
        ((android.widget.TabHost) dialog.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Host.settle();
        ((EditText) dialog.getView().findViewById(R.id.username)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.password)).setText(PASSWORD);
        // Every AsyncTask from now on runs on a new thread after a 300 ms sleep, so server replies
        // come back with a delay.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            task.run();
        }).start());
        dialog.getView().findViewById(R.id.login).performClick();
        Host.settle();
        // Settled twice, so that work queued by the first round's results also runs before the
        // caller's checks.
        Host.settle();
    }

    private static String newAccount() {
        // The clock modulo 100000000 gives at most 8 digits, then the counter follows: for example
        // "lb" + 12345678 + 0 gives "lb123456780".
        String user = "lb" + (System.nanoTime() % 100000000) + (counter++);
        Host.server().createAccount(user, PASSWORD, user + "@example.com");
        return user;
    }

    /** One call to the stand-in, for the test's own setup (its own session, not the app's). */
    private static JSONObject api(String token, String verb, Object... kv) throws Exception {
        JSONObject request = new JSONObject().put("Verb", verb);
        if (token != null) request.put("AuthToken", token);
        // kv holds key/value pairs: even indexes are keys and must be Strings; an odd length fails
        // on the missing value.
        for (int i = 0; i < kv.length; i += 2) request.put((String) kv[i], kv[i + 1]);
        JSONObject answer = Host.call(request);
        // The whole answer is the assertion message, so a failed call shows the server's reply.
        assertEquals(answer.toString(), "Success", answer.getString("Status"));
        return answer;
    }

    private static String token(String user) throws Exception {
        // Authenticate gives the test a token of its own, separate from the session the app signs
        // in with.
        return api(null, "Authenticate", "Username", user, "Password", PASSWORD).getString("AuthToken");
    }

    /** The n-th picture of the stand-in's catalogue. */
    private static String image(int n) {
        // Ids count up from 54120001: image(0) is "54120001" and image(41) is "54120042".
        return String.valueOf(54120001 + n);
    }

    /** The account's lightboxes on the stand-in. */
    private static JSONArray lightboxes(String user) throws Exception {
        return Host.account(user).getJSONArray("Lightboxes");
    }

    private static String defaultId() throws Exception {
        // The preference stores the default lightbox as JSON text; its LightboxId is read, and the
        // call fails when no default is stored.
        return new JSONObject(App.getInstance().getUserPreferences().getDefaultLightbox()).getString("LightboxId");
    }

    private void openHome() throws Exception {
        // MainActivity is opened only when nothing else is open, so it stays at the bottom of the
        // stack.
        if (screens.isEmpty()) open(MainActivity.class, null);
    }

    /** The drawer → Lightboxes. */
    private LightboxesActivity openLightboxes() throws Exception {
        openHome();
        // The drawer item only asks for LightboxesActivity; start() builds the requested screen.
        screens.getLast().get().findViewById(R.id.drawer_item_lightboxes).performClick();
        return start(LightboxesActivity.class);
    }

    /** Shows a new screen over the current one. */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // The current top is paused and stopped before the new screen is set up, so only one
        // screen is resumed at a time.
        if (!screens.isEmpty()) screens.getLast().pause().stop();
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.addLast(screen);
        // Lets the requests the new screen sent on setup return before it is handed back.
        Host.settle();
        return screen.get();
    }

    /** Starts the screen the current one asked for, as the system does. */
    private <T extends Activity> T start(Class<T> cls) throws Exception {
        // Uses the intent the current screen recorded, so its extras reach the new screen; it
        // fails when a different screen was asked for.
        Intent next = shadowOf(screens.getLast().get()).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return open(cls, next);
    }

    /** Back: the current screen ends and the one under it comes back. */
    private void back() throws Exception {
        // The top controller leaves the stack and is destroyed; the new top is restarted and
        // resumed, and it may reload.
        screens.removeLast().pause().stop().destroy();
        screens.getLast().restart().resume();
        Host.settle();
    }

    private static LightboxesAdapter adapter(LightboxesActivity activity) {
        // The list fragment is found by its canonical class name as tag, and its adapter holds the
        // loaded lightboxes.
        return ((LightboxListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LightboxListFragment.class.getCanonicalName())).getLightboxesAdapter();
    }

    /** The list row that shows the named lightbox. */
    private static View row(LightboxesActivity activity, String name) {
        ListView list = activity.findViewById(R.id.lightbox_list);
        // Only rows the list has built are searched, so the named row must be on screen; children
        // without a title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.lightbox_title);
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ResultsAdapter results(ListView grid) {
        // The grid has header views, so its adapter is a HeaderViewListAdapter around the
        // ResultsAdapter.
        return (ResultsAdapter) ((HeaderViewListAdapter) grid.getAdapter()).getWrappedAdapter();
    }

    /** The grid cell of a picture (scrolled into view when its row was not built). */
    private static View cell(ListView grid, String imageId) throws Exception {
        ResultsAdapter results = results(grid);
        // Each adapter item is an ImageRow holding its pictures and the row view whose children
        // are their cells, in the same order.
        for (int r = 0; r < results.getCount(); r++) {
            ImageRow row = results.getItem(r);
            for (int i = 0; i < row.getPictures().size(); i++) {
                if (!row.getPictures().get(i).getPicture().getImageId().equals(imageId)) continue;
                // A row that has not been built has no children: its adapter position is offset by
                // the headers (r = 3 with 1 header selects 4), and settling lets the list build
                // it.
                if (row.getRow().getChildCount() == 0) {
                    grid.setSelection(r + grid.getHeaderViewsCount());
                    Host.settle();
                }
                return row.getRow().getChildAt(i);
            }
        }
        throw new AssertionError("no cell for " + imageId);
    }

    private static String id(ResultsAdapter results, int n) {
        // n counts pictures in the order they were loaded, across rows.
        return results.getPictureList().get(n).getImageId();
    }

    private static MobileLightbox strip(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The strip is a child fragment of one of the activity's fragments, found in each
            // child manager by the class name tag.
            Fragment strip = f.getChildFragmentManager().findFragmentByTag(MobileLightbox.class.getCanonicalName());
            if (strip != null) return (MobileLightbox) strip;
        }
        throw new AssertionError("no strip");
    }
}
