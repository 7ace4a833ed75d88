/*
 * Lists lightboxes in an ArrayAdapter that mirrors its items in its own list, renders each row's
 * title, count, cover and status icons, and feeds cover images to Glide's preloader. getView
 * reuses rows through a tag-stored holder and hands every click and state handler to
 * LightboxesAdapterController, which receives this adapter. Edit mode arrives from the fragment
 * through onEditModeChanged, which flags every lightbox and rebinds all rows; rename mode is
 * tracked by renamedPosition and cleared by onBackPressed. Covers load through a shared parallax
 * builder, while preloads build a cropped, resized bitmap request.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.quarolin.buyer.R;
import com.quarolin.buyer.glide.BitmapBandRemoveTransformation;
import com.quarolin.buyer.glide.Factories;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;
import com.quarolin.buyer.utils.EditModeListener;
import com.quarolin.buyer.utils.RenameModeListener;
import com.quarolin.buyer.views.TargetImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LightboxesAdapter extends ArrayAdapter<Lightbox> implements EditModeListener,ListPreloader.PreloadModelProvider<Lightbox> {

    public RenameModeListener renameModeListener;
    private boolean isEditMode;
    /**
     * -1 means no row is being renamed; onBackPressed checks for it.
     */
    private int renamedPosition = -1;
    /**
     * Mirror of the parent ArrayAdapter's items; getItem and getCount read only from here, so
     * changes must go through the overridden add, addAll, insert and remove, which update both
     * lists.
     */
    private List<Lightbox> lightboxes = new ArrayList<>(0);
    private LightboxListFragment fragment;
    private LightboxesAdapterController controller;
    private ViewPreloadSizeProvider preloadSizeProvider;

    /**
     * Registers this adapter as the fragment's edit mode listener, so constructing it wires up
     * edit mode callbacks.
     */
    public LightboxesAdapter(Context context, LightboxListFragment fragment) {
        super(context, R.layout.cell_lightbox);
        this.fragment = fragment;
        this.fragment.setEditModeListener(this);
        controller = new LightboxesAdapterController(getContext(), this);
    }

    /**
     * Same as the other constructor, plus a size provider that each newly inflated cover view is
     * registered with.
     */
    public LightboxesAdapter(Context context, LightboxListFragment fragment, ViewPreloadSizeProvider preloadSizeProvider) {
        super(context, R.layout.cell_lightbox);
        this.fragment = fragment;
        this.fragment.setEditModeListener(this);
        controller = new LightboxesAdapterController(getContext(), this);
        this.preloadSizeProvider = preloadSizeProvider;
    }

    @Override
    public void remove(Lightbox object) {
        super.remove(object);
        lightboxes.remove(object);
    }

    @Override
    public void add(Lightbox object) {
        super.add(object);
        lightboxes.add(object);
    }

    @Override
    public void addAll(Collection<? extends Lightbox> collection) {
        super.addAll(collection);
        lightboxes.addAll(collection);
    }

    @Override
    public void insert(Lightbox object, int index) {
        super.insert(object, index);
        lightboxes.add(index,object);
    }

    @Override
    public Lightbox getItem(int position) {
        return lightboxes.get(position);
    }

    @Override
    public int getCount() {
        return lightboxes.size();
    }

    /**
     * The image count text uses the count when it parses to at least 1, e.g. "3" fills the _images
     * string with 3, while null or "0" fills it with "No"; a non-numeric count makes parseInt
     * throw.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Lightbox lightbox = lightboxes.get(position);
        // Looked up on every bind to decide which editable row shows the approved icon.
        Lightbox defaultLightbox = Lightbox.getDefaultLightbox(getContext());
        final ViewHolder viewHolder;
        View rowView;
        // Inflates and caches child views only for new rows; recycled rows reuse the holder from
        // the tag, so each view is reset below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.cell_lightbox, parent, false);
            viewHolder.name = rowView.findViewById(R.id.lightbox_title);
            viewHolder.nameEt = rowView.findViewById(R.id.lightbox_title_et);
            viewHolder.imagesCount = rowView.findViewById(R.id.lightbox_images_number);
            viewHolder.sharedBy = rowView.findViewById(R.id.lightbox_shared_by);
            viewHolder.cover = rowView.findViewById(R.id.lightbox_cover);
            viewHolder.renameBtn = rowView.findViewById(R.id.lightbox_rename_btn);
            viewHolder.okBtn = rowView.findViewById(R.id.lightbox_ok_btn);
            viewHolder.iconSelectedLightbox = rowView.findViewById(R.id.lightbox_selected_im);
            viewHolder.iconDelete = rowView.findViewById(R.id.lightbox_delete_im);
            viewHolder.transparentBackground = rowView.findViewById(R.id.lightbox_transparent_view);
            if (preloadSizeProvider != null) {
                preloadSizeProvider.setView(viewHolder.cover);
            }
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        //check all the public lightbox to display icons
        if(lightbox.getLightboxId()!=null) {
            // Reached only for a non-null id: editable lightboxes show approved when their id
            // matches the default's, read-only ones show a lock.
            if (lightbox.isEditable()) {
                viewHolder.iconSelectedLightbox.setImageResource(lightbox.getLightboxId().equals(defaultLightbox.getLightboxId()) ? R.drawable.ic_approved : R.drawable.ic_not_selected);
            } else {
                viewHolder.iconSelectedLightbox.setImageResource(R.drawable.ic_lock);
            }
        }
        //check if scrolled view is in edit mode
        controller.changeMode(viewHolder,lightbox);
        //set lightbox name
        viewHolder.name.setText(lightbox.getName());
        //set lightbox's pictures count
        viewHolder.imagesCount.setText(lightbox.getImagesCount() != null && Integer.parseInt(lightbox.getImagesCount()) >= 1 ? String.format(getContext().getString(R.string._images), lightbox.getImagesCount()) : String.format(getContext().getString(R.string._images),"No"));
        viewHolder.cover.getImageMatrix().postTranslate(0, -100);

        //if the previewImage is null or there are no pictures, clear the cover
        if (lightbox.getPreviewImage() != null && lightbox.getImagesCount() != null && Integer.parseInt(lightbox.getImagesCount()) > 0) {
            // load new image
            showPicture(viewHolder.cover, lightbox.getPreviewImage());
        } else {
            // clear the cover so a recycled cell doesn't keep an old image
            viewHolder.cover.setImageBitmap(null);
        }

        // Handlers are rebound on every call because a recycled row may now show a different
        // lightbox and position.
        controller.sharing(viewHolder,lightbox);
        controller.selectLightbox(viewHolder.iconSelectedLightbox,lightbox);
        controller.renameBtnClicked(viewHolder.renameBtn,lightbox,viewHolder.nameEt,position);
        controller.okBtnClicked(viewHolder.okBtn,lightbox,viewHolder.nameEt, fragment);
        controller.deleteLightbox(viewHolder.iconDelete,lightbox, fragment);
        controller.changeName(viewHolder.name,lightbox,position);

        // Runs after the controller calls, so the rename button, selection icon and delete icon
        // end in the state set here.
        setupEditModeViews(viewHolder,lightbox);
        return rowView;
    }

    /**
     * In edit mode the rename button appears only for editable lightboxes, the selection icon
     * hides and the delete icon shows; otherwise the row shows the selection icon and an arrow.
     */
    private void setupEditModeViews(ViewHolder viewHolder,Lightbox lightbox) {
        if(lightbox.isEditMode()) {
            if(lightbox.isEditable()) {
                viewHolder.renameBtn.setVisibility(View.VISIBLE);
            }else{
                viewHolder.renameBtn.setVisibility(View.GONE);
            }
            viewHolder.iconSelectedLightbox.setVisibility(View.GONE);
            viewHolder.iconDelete.setImageResource(R.drawable.ic_lightbox_delete);
        }else{
            viewHolder.renameBtn.setVisibility(View.GONE);
            viewHolder.iconSelectedLightbox.setVisibility(View.VISIBLE);
            viewHolder.iconDelete.setImageResource(R.drawable.ic_arrow_right_white);
        }
    }

    /**
     * Sets the flag on the adapter and on each lightbox, since rows read the per-item flag, then
     * rebinds all rows.
     */
    @Override
    public void onEditModeChanged(boolean isEditMode) {
        setEditMode(isEditMode);
        for(int i=0; i<getCount(); i++){
            getItem(i).setEditMode(isEditMode);
        }
        notifyDataSetChanged();
    }

    public int getRenamedPosition() {
        return renamedPosition;
    }

    public void setRenamedPosition(int renamedPosition) {
        this.renamedPosition = renamedPosition;
    }

    /**
     * Does nothing unless a rename is active; otherwise clears rename mode on every lightbox and
     * tells the listener, which must have been set by then.
     */
    public void onBackPressed() {
        if(renamedPosition!=-1){
            for(int i=0; i<getCount(); i++){
                getItem(i).setRenameMode(false);
            }
            setRenamedPosition(-1);
            renameModeListener.onRenameMode(false);
        }
    }

    /**
     * Positions past the end clamp to the last lightbox, e.g. 5 items and position 7 give
     * subList(4,5); the list must not be empty, as subList(-1,0) throws.
     */
    @Override
    public List getPreloadItems(int position) {
        if( position >= lightboxes.size())  {
           return lightboxes.subList(lightboxes.size()-1,lightboxes.size());
        }
        return lightboxes.subList(position,position+1);
    }

    /**
     * Without a preview URL the request loads null as a bitmap with no transform; otherwise it
     * applies BitmapBandRemoveTransformation with the preview crop, scales to 640x480 with
     * fitCenter and caches the transformed result on disk.
     */
    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Lightbox item) {
        String imageUrl = item.getPreviewImage() == null ? null: item.getPreviewImage().getPreviewUrl();
        GlideUrl glideUrl = imageUrl == null ? null: new GlideUrl(imageUrl);

        Glide.get(getContext()).getBitmapPool();
        if(imageUrl == null) {
            return Glide.with(getContext())
                    .load(glideUrl)
                    .asBitmap();
        }
        return Glide.with(getContext())
                .load(glideUrl)
                .asBitmap()
                .transform(new BitmapBandRemoveTransformation(getContext(),item.getPreviewImage().getPreviewCrop()))
                .override(640,480)
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .fitCenter();
    }

    /**
     * Loads the preview image.
     *
     * @param imageView     The view where to show the image.
     * @param previewObject The Preview Object.
     */
    private void showPicture(TargetImageView imageView, Lightbox.PreviewImage previewObject) {

        Factories.getParallaxListRequestBuilder(getContext(), previewObject.getPreviewUrl(), previewObject.getPreviewCrop()).into(imageView);
    }

    /**
     * Holds a row's child views, looked up once at inflation and kept in the row's tag.
     */
    public static class ViewHolder {

        EditText nameEt;

        TextView name;

        TextView imagesCount;

        TextView sharedBy;
        TargetImageView cover;
        Button renameBtn;
        Button okBtn;
        ImageView iconSelectedLightbox;
        ImageView iconDelete;
        RelativeLayout transparentBackground;
    }

    /**
     * Adapter-level flag set by onEditModeChanged; rows read each lightbox's own flag instead.
     */
    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    public void setRenameModeListener(RenameModeListener renameModeListener) {
        this.renameModeListener = renameModeListener;
    }
}
