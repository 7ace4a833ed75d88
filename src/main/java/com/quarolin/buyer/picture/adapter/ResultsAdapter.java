/*
 * Lays search results out as justified rows of thumbnails and shows each row in a list.
 * loadPictures scales every picture to one thumbnail height and groups the pictures into rows that
 * nearly fill the display width. It holds back an underfilled tail as leftovers for the next page
 * and stores a resize ratio on each row. getView builds each row's own LinearLayout once and then
 * moves it into whatever recycled cell is shown. Methods that change lightbox, edit or delete
 * state empty a row's views so the next getView rebuilds it, and picturePosMap maps image ids to
 * pictureList indices for click callbacks.
 */
package com.quarolin.buyer.picture.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.Picture;
import com.quarolin.buyer.picture.helper.ImageRow;
import com.quarolin.buyer.utils.ArrayAdapter;
import com.quarolin.buyer.utils.Utils;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Results adapter for drawing dynamic search result rows
 *
 */
public class ResultsAdapter extends ArrayAdapter<ImageRow> {

    private static final String TAG = ResultsAdapter.class.getName();
    /**
     * When true, a click on a thumbnail also toggles its delete selection overlay.
     */
    public boolean isEditMode;
    private ArrayList<Picture> pictureList;
    /**
     * Next index that addPictures hands out to picturePosMap; it is reset by clear() and whenever
     * rows are inserted from the top.
     */
    private int position;
    /* used for storing leftover pictures from rows that didn't met the aspect condition
    for bundling in rows */
    private ArrayList<Picture> leftovers = new ArrayList<>();
    /**
     * hasMore and addFromTop keep the flags of the last loadPictures call so reloadPictures can
     * repeat them.
     */
    private boolean hasMore;
    private boolean addFromTop;
    /**
     * Set by clearLBCheckBox. While it is non-null every getView rebuilds its row, and it goes
     * back to null once the row holding the picture with the same image id is rebuilt.
     */
    private Picture picToDelete = null;
    /**
     * Maps an image id to its index in pictureList; that index is passed as the position argument
     * of OnPictureClickListener.
     */
    private HashMap<String, Integer> picturePosMap = new HashMap<>();
    /**
     * The in-lightbox marker is only shown while this is true and the user is logged in.
     */
    public boolean isLightboxVisible = false;
    /**
     * While true, every getView discards and rebuilds its row's views; nothing in this class
     * resets it.
     */
    public boolean needRefresh = false;

    private OnPictureClickListener pictureClickListener;
    private OnPictureLongClickListener pictureLongClickListener;
    private Lightbox defaultLightbox;
    /**
     * Number of rows that the last loadPictures call added or inserted.
     */
    public int numberOfRowsAdded = 0;
    /**
     * Read from R.dimen.default_picture_height. It is used when no user preference is set and as
     * the threshold for asking for high-resolution thumbnails.
     */
    public int mDefaultPictureHeight;

    /**
     * Used as a column identifier for a picture
     */
    public static class ImgWrapper {
        private int width;
        private int height;
        private Picture picture;

        private boolean selectedForDelete;

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public Picture getPicture() {
            return picture;
        }

        public void setPicture(Picture picture) {
            this.picture = picture;
        }

        public boolean isSelectedForDelete() {
            return selectedForDelete;
        }

        public void setSelectedForDelete(boolean selectedForDelete) {
            this.selectedForDelete = selectedForDelete;
        }

    }

    /**
     * Receives the picture, its sized container view and its picturePosMap index.
     */
    public interface OnPictureClickListener {
        void onClick(Picture picture, View clickedView, int position);
    }

    /**
     * Receives the picture and its in-lightbox marker view; after the call the adapter marks the
     * picture as being in the default lightbox.
     */
    public interface OnPictureLongClickListener {
        void onLongClick(Picture picture, View clickedView);
    }

    /**
     * The field holds the caller's list reference, so later additions and clear() change that same
     * list.
     */
    public ResultsAdapter(Context context, ArrayList<Picture> pictures) {
        super(context, R.layout.row_result);
        pictureList = pictures;
        mDefaultPictureHeight = (int) (App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.default_picture_height));
    }

    public ArrayList<Picture> getPictureList() {
        return pictureList;
    }

    @Override
    public void clear() {
        super.clear();
        position = 0;
        pictureList.clear();
        picturePosMap.clear();
        leftovers.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each ImageRow owns a LinearLayout that outlives recycled cells; the cell's ViewHolder
        // only hosts it.
        final ImageRow imageRow = getItem(position);
        // Re-read on every call so the marker test below compares against the current default
        // lightbox.
        defaultLightbox = Lightbox.getDefaultLightbox(getContext());

        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.row_result, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.row = convertView.findViewById(R.id.result_row);
            convertView.setTag(viewHolder);
        }

        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        // Emptying the row forces the loop below to rebuild every cell, which refreshes markers
        // and overlays.
        if(picToDelete != null || needRefresh){
            imageRow.getRow().removeAllViews();
        }

        // Cells are built only when the row is empty, so a row scrolled back into view keeps its
        // existing cells and any image loads already running.
        if ( imageRow.getRow().getChildCount() <= 0){
            for (final ImgWrapper imgWrapper: imageRow.getPictures()) {

                final boolean hiRes;

                int h = imgWrapper.getHeight();
                int w = imgWrapper.getWidth();

                // Rows taller than the default height ask for the high-resolution thumbnail; with
                // a default of 200, a row at 260 sets hiRes.
                if(h > mDefaultPictureHeight){
                    hiRes = true;
                }else{
                    hiRes = false;
                }
                final Picture picture = imgWrapper.getPicture();

                // Rebuilding the row that holds the picture being removed clears its lightbox
                // flag, so the marker below hides, and ends the pending removal.
                if(picToDelete!=null){

                    if(picToDelete.getImageId().equals(picture.getImageId())){
                        picture.setInLightbox(false);
                        picToDelete =null;
                    }
                }

                View delPictureView = LayoutInflater.from(this.getContext()).inflate(R.layout.cell_search_image, null);

                final RelativeLayout container = delPictureView.findViewById(R.id.container);
                final RelativeLayout deleteView = delPictureView.findViewById(R.id.delete_view);

                // Cell size is the wrapper size times the row ratio; for example, 266x200 with a
                // ratio of 1.2 gives 319x240.
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams((int) (w*imageRow.getResizeRatio()), (int) (h*imageRow.getResizeRatio()));

                container.setPadding(4, 4, 4, 4);
                container.setLayoutParams(containerParams);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.MATCH_PARENT);

                final ImageView img = delPictureView.findViewById(R.id.image);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setLayoutParams(params);
                deleteView.setLayoutParams(params);

                final ImageView inLb = delPictureView.findViewById(R.id.image_is_in_lb);
                img.setScaleType(ImageView.ScaleType.FIT_XY);
                img.setLayoutParams(params);
                deleteView.setLayoutParams(params);

                if(imgWrapper.isSelectedForDelete()){
                    deleteView.setVisibility(View.VISIBLE);
                }else{
                    deleteView.setVisibility(View.GONE);
                }

                // The marker shows only for the current default lightbox. If an outer check fails,
                // its visibility stays as inflated, except that it is always hidden below for a
                // logged-out user.
                if(picture.getInLightboxId() != null) {
                    if (defaultLightbox != null && App.getInstance().getUserSession().isLoggedIn() && isLightboxVisible) {
                        if(picture.getInLightboxId().equals(defaultLightbox.getLightboxId()) && picture.getInLightbox()){
                            inLb.setVisibility(View.VISIBLE);
                        }else{
                            inLb.setVisibility(View.GONE);
                        }
                    }
                }



                if(App.getInstance().getUserSession().isLoggedIn() == false){
                    inLb.setVisibility(View.GONE);
                }

                imageRow.getRow().addView(delPictureView);

                // download image asynchronously
                AsyncTask<Void, Void, RequestCreator> task = new AsyncTask<Void, Void, RequestCreator>() {

                    @Override
                    protected RequestCreator doInBackground(Void... params) {
                        return App.getInstance().getPicassoImageLibrary().load(picture.getThumbnailUrl(hiRes));
                    }

                    @Override
                    protected void onPostExecute(RequestCreator requestCreator) {
                        requestCreator.into(img);
                    }
                };

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Edit-mode toggling happens only when a click listener is registered.
                        if (pictureClickListener != null) {
                            Log.d(TAG, picture.getTitle());
                            Log.d(TAG, String.valueOf(picturePosMap.get(picture.getImageId())));
                            pictureClickListener.onClick(picture, container, picturePosMap.get(picture.getImageId()));

                            if(isEditMode){
                                if(imgWrapper.isSelectedForDelete()){
                                    imgWrapper.setSelectedForDelete(false);
                                    deleteView.setVisibility(View.GONE);
                                }
                                else{
                                    imgWrapper.setSelectedForDelete(true);
                                    deleteView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                });

                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The picture is marked as in the default lightbox only when a long-click
                        // listener is set. Returning true consumes the long click, so no click
                        // follows.
                        if (pictureLongClickListener != null) {
                            pictureLongClickListener.onLongClick(picture, inLb);
                            picture.setInLightbox(true);
                            Lightbox lightbox = Lightbox.getDefaultLightbox(getContext());
                            if (lightbox != null) {
                                picture.setInLightboxId(lightbox.getLightboxId());
                            }
                            Log.e(TAG, picture.getImageId());
                        }
                        return true;
                    }
                });

            }

        }

        // A View can have only one parent, so the row is detached from the cell it last lived in
        // before it is added here. The cell's previous row is dropped first.
        viewHolder.row.removeAllViews();

        if (imageRow != null) {
            ViewGroup parent_view = (ViewGroup) imageRow.getRow().getParent();
            if (parent_view != null) {
                parent_view.removeView(imageRow.getRow());
            }
            viewHolder.row.addView(imageRow.getRow());
        }

        return convertView;
    }

    /**
     * The next time the row holding a picture with this image id is rebuilt, getView clears that
     * picture's lightbox flag; until then every row is rebuilt.
     */
    public void clearLBCheckBox(Picture picture){
        picToDelete = picture;
        notifyDataSetChanged();
    }

    /**
     * Entering or leaving edit mode clears all selections and empties every row, so each row is
     * rebuilt with its overlay hidden.
     */
    public void onEditModeChanged(boolean isEditMode){
        this.isEditMode = isEditMode;

        for (int i = 0; i < getCount(); i++) {
            ImageRow imageRow = getItem(i);

            imageRow.getRow().removeAllViews();

            for (final ImgWrapper imgWrapper: imageRow.getPictures()) {
                imgWrapper.setSelectedForDelete(false);
            }
        }
        notifyDataSetChanged();
    }


    /*custom formula for when the overflow is too dramatic and should just start a
    new row
     */
    private boolean overflowCondition(float percent, int wi,
                                      int sumOfWidths, int displayW) {
        // True when adding a picture of width wi pushes past displayW by more than percent of wi.
        // With displayW 1080, sum 900 and wi 266, the overshoot is 86, about 32% of wi, so it
        // counts as overflow at 0.3.
        int over = sumOfWidths + wi - displayW;

        return over > 0 && Math.abs(((float)over / (float)wi)) > percent;
    }

    /*custom formula that marks a row as 'full' and ready for proportional resizing
     */
    private boolean fillCondition(float percent, int sumOfWidths, int displayW) {
        // A row counts as full when its widths cover at least percent of the display; 900 of 1080
        // is 0.83, which is full at 0.7.
        float sumPerDispW = (float)sumOfWidths / (float) displayW ;
        return sumPerDispW >= percent;
    }

    private int sumOfWidths(ArrayList<ImgWrapper> wrapperList) {
        // A null list counts as an empty row.
        if (wrapperList == null) {
            return 0;
        }
        int sum = 0;
        for (ImgWrapper i : wrapperList) {
            sum+=i.getWidth();
        }

        return sum;
    }


    public void addPictures(List<Picture> picturesToAdd) {
        Log.d(TAG, "pictures size: " + picturesToAdd.size());

        // Each picture gets the next sequential index, and a repeated image id overwrites its
        // earlier index in picturePosMap.
        for (Picture picture : picturesToAdd) {
            pictureList.add(picture);
            picturePosMap.put(picture.getImageId(), position++);
        }
    }

    public void addPictures(int pos, List<Picture> picturesToAdd){
        // Inserts without touching picturePosMap or position; the map is rebuilt from pictureList
        // only when loadPictures inserts rows from the top.
        pictureList.addAll(pos, picturesToAdd);
    }

    private int getThumbHeight() {
        // get user preference
        int result = App.getInstance().getPreferences().getThumbHeight();

        // use default if none present
        if (result == 0) {
            result = mDefaultPictureHeight;
        }

        // get bounds
        int minHeight = (int) (App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.min_picture_height));
        int maxHeight = (int) (App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.max_picture_height));

        // clamp picture height between min and max
        result = Math.max(minHeight, result);
        result = Math.min(maxHeight, result);

        return result;
    }

    /**
     * Load pictures in rows
     * @param picturesToAdd pictures t add to the grid
     * @param hasMore flag for determining which results never landed in a row
     * @param addFromTop adds rows from top when applying filters
     */
    public void loadPictures(List<Picture> picturesToAdd, boolean hasMore, boolean addFromTop, boolean replaceAll) {
        // This method reads pictureList but never changes it. With replaceAll the whole
        // pictureList is laid out again from scratch; otherwise only picturesToAdd is laid out,
        // together with the leftovers held back by the previous call.
        this.hasMore = hasMore;
        this.addFromTop = addFromTop;

        // the structure of 'rows' is as follows: Integer(row index) : ArrayList<ImgWrapper> (pictures in row)
        LinkedHashMap<Integer, ArrayList<ImgWrapper>> rows = new LinkedHashMap<>();

        // overflow pictures into next row if not matching conditions
        ArrayList<ImgWrapper> overflowElementsWrapper = new ArrayList<>();

        // pictures that fill a row
        ArrayList<ImgWrapper> filledRowWrapper = new ArrayList<>();

        //these conditions must be satisfied in order for every picture to be fit in a row
        int displayWidth = Utils.getDisplayWidth(this.getContext());

        // Every picture in this call is scaled to this one height.
        int curHeight = getThumbHeight();

        int curRow = 0;

        ArrayList<Picture> tempList = new ArrayList<>();

        // With replaceAll, leftovers are discarded and the layout starts from pictureList.
        if(replaceAll) {
            tempList.addAll(pictureList);
            leftovers.clear();
        }

        // Leftovers go before the new pictures when rows are appended at the bottom, and after
        // them when rows are inserted at the top.
        if(!replaceAll && leftovers.size() > 0 && !addFromTop) {
            tempList.addAll(leftovers);
            leftovers.clear();
        }

        tempList.addAll(picturesToAdd);

        if(!replaceAll && leftovers.size() > 0 && addFromTop){
            tempList.addAll(leftovers);
            leftovers.clear();
        }

        for (int i = 0; i < tempList.size(); i++) {
            Picture picture = tempList.get(i);

            // Width is scaled to keep the aspect ratio at curHeight; 800x600 at height 200 gives
            // 266.
            int newWidth = (int) ((((double) curHeight / (double) picture.getHeight())) * (double) picture.getWidth());

            ImgWrapper imgWrapper = new ImgWrapper();
            imgWrapper.setWidth(newWidth);
            imgWrapper.setHeight(curHeight);
            imgWrapper.setPicture(picture);

            //~~~~~the overflow condition~~~
            final int sumOfWidths = sumOfWidths(filledRowWrapper);

            // Each picture leads to one of three outcomes. On overflow, a row at least 70% full is
            // closed as the next row, and a less full one is parked in overflowElementsWrapper.
            // Without overflow, parked pictures rejoin the row if they and the new picture still
            // pass the 30% rule. In every case the picture then joins filledRowWrapper.
            if(overflowCondition(0.3f, newWidth, sumOfWidths ,displayWidth)){

                //~~~~~the full row condition~~~~
                if(fillCondition(0.7f, sumOfWidths, displayWidth) ){

                    rows.put(curRow, new ArrayList<ImgWrapper>());
                    rows.get(curRow).addAll(filledRowWrapper);
                    filledRowWrapper.clear();
                    curRow++;

                }else{
                    overflowElementsWrapper.addAll(filledRowWrapper);
                    filledRowWrapper.clear();
                }
            }
            // add overflowed images if conditions are met in the new row
            else if(overflowElementsWrapper.size() > 0 && !(overflowCondition(0.3f, newWidth, sumOfWidths(overflowElementsWrapper) ,displayWidth))){
                filledRowWrapper.addAll(overflowElementsWrapper);
                overflowElementsWrapper.clear();
            }
            filledRowWrapper.add(imgWrapper);

        }

        // The last row is held back as leftovers when it is under 70% full and more pages will
        // come; otherwise it is kept even if it is short.
        final int sumOfWidths = sumOfWidths(filledRowWrapper);

        if(fillCondition(0.7f, sumOfWidths, displayWidth) == false && hasMore) {
            leftovers.clear();
            for(ImgWrapper wrapper: filledRowWrapper){
                leftovers.add(wrapper.getPicture());
            }
        }else{
            rows.put(curRow, new ArrayList<>(filledRowWrapper));
            curRow++;
        }

        // Parked pictures wait for the next page when hasMore is true; otherwise they become a
        // final row of their own.
        if (overflowElementsWrapper.size() > 0 ) {
            if(hasMore) {
                for (ImgWrapper wrapper : overflowElementsWrapper) {
                    leftovers.add(wrapper.getPicture());
                }
            }else{
                rows.put(curRow, overflowElementsWrapper);
            }
        }
        //add rows
        if (replaceAll) {
            // super.clear() runs the parent implementation, so only the rows are removed. This
            // class's clear() would also empty pictureList, picturePosMap and leftovers.
            super.clear();
        }

        numberOfRowsAdded = rows.size();

        // add rows to current dataset
        Iterator<Integer> iterator = rows.keySet().iterator();
        // Top insertions land at 0, 1, 2 and so on, so the new rows keep their order above the
        // existing ones.
        int appendIndex = -1;
        while (iterator.hasNext()) {
            // iterate through each row
            AbsListView.LayoutParams rowDim = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);

            ImageRow imageRow = new ImageRow(new LinearLayout(getContext()), rows
                    .get(iterator.next()));

            imageRow.getRow().setLayoutParams(rowDim);


            imageRow.getRow().removeAllViews();

            if(addFromTop){
                appendIndex++;
                insert(imageRow, appendIndex);

                // On each row inserted at the top, picturePosMap is rebuilt from the pictureList
                // order and position restarts at 0.
                picturePosMap.clear();
                position = 0;

                for (Picture picture : pictureList) {
                    picturePosMap.put(picture.getImageId(), position++);
                }

            }else{
                add(imageRow);
            }

            //~~~resize change logic~~~
            int rowWidth = 0;
            for (final ImgWrapper imgWrapper : imageRow.getPictures()) {
                final int w = imgWrapper.getWidth();
                rowWidth += w;
            }

            float resizeRatio = 1f;

            // The ratio stretches or shrinks the row to the display width; a row 900 wide on 1080
            // gives 1.2. Ratios above 1/0.7, about 1.43, are reset to 1 so a sparse row keeps its
            // natural size; a 600-wide short last row would give 1.8. An empty row divides by
            // zero, gives float infinity and is also reset to 1.
            if(rowWidth != displayWidth) {
                resizeRatio = (float) displayWidth / (float) rowWidth;
                if (resizeRatio > 1.4285714285714285714285714285714f) {
                    resizeRatio = 1f;
                }
            }

            imageRow.setResizeRatio(resizeRatio);

        }

    }

    /**
     * Lays out every picture in pictureList again with the stored flags, picking up the current
     * thumbnail height and display width.
     */
    public void reloadPictures() {
        loadPictures(new ArrayList<Picture>(), hasMore, addFromTop, true);
    }

    public void updateLatestImageAddedToLb(List<Picture> latestImageIdList) {
        // A null or empty list does nothing.
        if(latestImageIdList != null){
            if (latestImageIdList.size() == 0) {
                return;
            }
        }else {
            return;
        }

        // Every matching wrapper takes the given lightbox flag and id, and its row is emptied so
        // getView rebuilds the marker; notifyDataSetChanged runs once per match.
        for (int i = 0; i < getCount(); i++) {
            ImageRow imageRow = getItem(i);

            for (final ImgWrapper imgWrapper: imageRow.getPictures()) {

                for(Picture picture : latestImageIdList ){
                    if(imgWrapper.getPicture().getImageId().equals(picture.getImageId())){
                        imageRow.getRow().removeAllViews();

                        imgWrapper.getPicture().setInLightbox(picture.getInLightbox() ? 1 : 0);
                        imgWrapper.getPicture().setInLightboxId(picture.getInLightboxId());
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void removeSpecificImagesFromLightbox(List<Picture> picturesList) {
        Log.d(TAG, "removeSpecificImagesFromLightbox : " + (picturesList != null ? picturesList.size() : 0));
        // Matching pictures are removed only from their rows' wrapper lists. pictureList,
        // picturePosMap and each row's resize ratio stay as they were, and the affected row is
        // rebuilt on the next getView.
        if(picturesList != null){
            if (picturesList.size() == 0) {
                return;
            }
        }else {
            return;
        }

        for (int i = 0; i < getCount(); i++) {
            ImageRow imageRow = getItem(i);
            for (int j = 0; j < imageRow.getPictures().size(); j++) {
                ImgWrapper imgWrapper = imageRow.getPictures().get(j);

                for(Picture picture : picturesList ){
                    if(imgWrapper.getPicture().getImageId().equals(picture.getImageId())){
                        Log.d(TAG, "imgWrapper.getPicture().getImageId().equals(picture.getImageId())" );
                        imageRow.getPictures().remove(imgWrapper);
                        imageRow.getRow().removeAllViews();
                        notifyDataSetChanged();
                        // The next wrapper has moved into index j.
                        j--;
                        // The wrapper is gone, so the remaining ids are not compared with it.
                        break;
                    }
                }
            }
        }
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        pictureClickListener = listener;
    }

    public void setOnPictureLongClickListener(OnPictureLongClickListener listener) {
        pictureLongClickListener = listener;
    }

    /**
     * Holds the cell's container, into which getView moves the ImageRow's own layout.
     */
    private static class ViewHolder {
        LinearLayout row;
    }
}
