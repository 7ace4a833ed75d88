package com.quarolin.buyer.picture.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.quarolin.buyer.App;
import com.quarolin.buyer.R;
import com.quarolin.buyer.picture.Lightbox;
import com.quarolin.buyer.picture.fragment.LightboxListFragment;
import com.quarolin.buyer.picture.service.PictureService;

/**
 * Wires the click, rename, OK and delete behaviour of one lightbox row. A renamed position of -1
 * means no row is being renamed, and only one row may be renamed at a time.
 */
public class LightboxesAdapterController {

    private Context context;
    private LightboxesAdapter lightboxesAdapter;

    public LightboxesAdapterController(Context context, LightboxesAdapter lightboxesAdapter) {
        this.context = context;
        this.lightboxesAdapter = lightboxesAdapter;
    }

    /**
     * Select a lightbox and remember it.
     */
    public void selectLightbox(View view, final Lightbox lightbox) {
        // Only editable lightboxes can become the default. The lightbox is stored as JSON in user
        // preferences, and the list is redrawn so the selected icon moves to the new row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lightbox.isEditable()) {
                    App.getInstance().getUserPreferences().setDefaultLightbox(Lightbox.buildToJSON(lightbox));
                    lightboxesAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Handle the behavior for renaming a lightbox
     */
    public void renameBtnClicked(View view, final Lightbox lightbox, final EditText nameEt, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the row is in rename mode this button acts as Cancel (changeMode sets its
                // text to cancel); otherwise it starts renaming.
                if (lightbox.isRenameMode()) {
                    /**
                     * If user click on cancel button and lightboxId is null that means is a just created
                     *  lightbox
                     */
                    if (lightbox.getLightboxId() == null) {
                        lightboxesAdapter.remove(lightbox);
                    }

                    /** Hide keyboard */
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Flags 0 hides the keyboard however it was shown.
                    inputManager.hideSoftInputFromWindow(nameEt.getWindowToken(),
                            0);

                    // Reset before notifyDataSetChanged so that setupRenameView, run during the
                    // redraw, undims the other rows and re-enables their delete icons.
                    lightboxesAdapter.setRenamedPosition(-1);

                    lightbox.setRenameMode(false);

                    lightboxesAdapter.notifyDataSetChanged();

                    /** Notify that rename mode is off */
                    lightboxesAdapter.renameModeListener.onRenameMode(false);
                } else {
                    /** There is no other renamed lightbox visible while adapter is not notified */
                    if (lightboxesAdapter.getRenamedPosition() == -1) {
                        lightboxesAdapter.setRenamedPosition(position);
                        lightbox.setRenameMode(true);
                        lightboxesAdapter.notifyDataSetChanged();

                        /** Notify that rename mode is on */
                        lightboxesAdapter.renameModeListener.onRenameMode(true);
                    }
                }
            }
        });
    }

    /**
     * Handle what happen when OK button is pushes.
     */
    public void okBtnClicked(View view, final Lightbox lightbox, final EditText nameEt,
                             final LightboxListFragment fragment){

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /** Change the name of the lightbox */
                if (lightbox.getLightboxId() != null) {
                    // The event carries the typed text, and the local name is set to the same text
                    // so the row shows it before any reply arrives.
                    fragment.mBus.post(new PictureService.UpdateLightboxEvent(lightbox.getLightboxId(), nameEt.getText().toString()));
                    lightbox.setName(nameEt.getText().toString());
                    lightboxesAdapter.notifyDataSetChanged();
                     /** Create a new lightbox */
                } else {
                    // A null id means the lightbox exists only locally, so OK creates it rather
                    // than updating it.
                    lightbox.setName(nameEt.getText().toString());
                    fragment.mBus.post(new PictureService.CreateLightboxEvent(lightbox.getName(),null));
                    lightbox.setEditMode(false);
                }

                // Cleared on both paths so another row can enter rename mode.
                lightboxesAdapter.setRenamedPosition(-1);

                lightbox.setRenameMode(false);

                /** Hide keyboard */
                InputMethodManager inputManager = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputManager.hideSoftInputFromWindow(nameEt.getWindowToken(),
                        0);

                 /** Notify that rename mode is off */
                lightboxesAdapter.renameModeListener.onRenameMode(false);
            }
        });
    }

    /**
     * Lets the lightbox be deleted while the adapter is in edit mode.
     */
    public void deleteLightbox (View view, final Lightbox lightbox, final LightboxListFragment fragment) {

        /** You can delete it only if you are in edit mode */
        if (lightboxesAdapter.isEditMode()) {
            view.setClickable(true);

            view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lightbox.isEditMode()) {
                    deleteLightboxAlertDialog(lightbox, fragment);

                }
            }
        });
        } else {
            // Row views are reused, so clickability is switched off outside edit mode.
            view.setClickable(false);
        }
    }

    /**
     * Handles what happens when lightbox name is clicked.
     * Only if lightbox is editable and is in edit mode can change the name.
     */
    public void changeName(View view, final Lightbox lightbox, final int position){

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /** You can change name of the lightbox only in edit mode and lightbox is editable */
                if (lightbox.isEditable() && lightbox.isEditMode()) {

                    /**
                     * To avoid changing the name of an lightbox while another lightbox name is in
                     * rename mode*/
                    if(lightboxesAdapter.getRenamedPosition() == -1) {
                        lightboxesAdapter.setRenamedPosition(position);
                        lightbox.setRenameMode(true);
                        lightboxesAdapter.notifyDataSetChanged();

                        /** Notify that rename mode is on */
                        lightboxesAdapter.renameModeListener.onRenameMode(true);
                    }
                }
            }
        });
    }

    /**
     * Depending if you are in rename mode, will change some views.
     */
    public void changeMode(final LightboxesAdapter.ViewHolder viewHolder, Lightbox lightbox) {
        /** If rename mode show EditText and Ok button and change the rename button text to cancel.
            Otherwise show the name and icons again. */
        if (lightbox.isRenameMode()) {

            viewHolder.okBtn.setVisibility(View.VISIBLE);

            viewHolder.nameEt.setVisibility(View.VISIBLE);

            viewHolder.name.setVisibility(View.GONE);

            viewHolder.transparentBackground.setVisibility(View.GONE);

            viewHolder.iconSelectedLightbox.setVisibility(View.GONE);

            viewHolder.iconDelete.setVisibility(View.GONE);

            viewHolder.imagesCount.setVisibility(View.GONE);

            viewHolder.renameBtn.setText(context.getString(R.string.cancel));

            // The listener is set before requestFocus so that gaining focus shows the keyboard.
            // Showing it is posted so it runs after the current pass, once the field is attached.
            viewHolder.nameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, final boolean showKeyboard) {
                    viewHolder.nameEt.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showKeyboard) {

                                InputMethodManager inputManager = (InputMethodManager)
                                        context.getSystemService(Context.INPUT_METHOD_SERVICE);

                                inputManager.showSoftInput(viewHolder.nameEt,
                                        InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                }
            });
            viewHolder.nameEt.requestFocus();
            // The text is set before the caret is placed. For a name like "Summer" the caret lands
            // at 6.
            viewHolder.nameEt.setText(lightbox.getName());

            /** Put the caret at the end of the text */
            viewHolder.nameEt.setSelection(viewHolder.nameEt.getText().length());

        } else {

            viewHolder.okBtn.setVisibility(View.GONE);

            viewHolder.nameEt.setVisibility(View.GONE);

            viewHolder.name.setVisibility(View.VISIBLE);

            viewHolder.iconSelectedLightbox.setVisibility(View.VISIBLE);

            viewHolder.transparentBackground.setVisibility(View.GONE);

            viewHolder.iconDelete.setVisibility(View.VISIBLE);

            viewHolder.imagesCount.setVisibility(View.VISIBLE);

            viewHolder.renameBtn.setText(context.getString(R.string.rename));

            /** Processes the background and the deleteIcon */
            setupRenameView(viewHolder);

        }
    }

    /**
     * Make other lightbox thumbnail in a little transparent background.
     * Handle the delete button from other lightbox (the lightbox who is not in rename mode).
     */
    private void setupRenameView(final LightboxesAdapter.ViewHolder viewHolder) {

        if(lightboxesAdapter.getRenamedPosition() != -1) {
            /** Make a little transparent all other lightbox thumbnail */
            viewHolder.transparentBackground.setVisibility(View.VISIBLE);
            /** Disable delete button */
            viewHolder.iconDelete.setEnabled(false);
        } else {
            viewHolder.transparentBackground.setVisibility(View.GONE);
            viewHolder.iconDelete.setEnabled(true);
        }
    }

    /**
     * Who deletes lightbox you can see this alertDialog with some information about this action.
     */
    private void deleteLightboxAlertDialog(final Lightbox lightbox, final LightboxListFragment fragment) {

        AlertDialog deleteAlertDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_lightbox)
                .setMessage(R.string.are_you_sure_you_want_to_delete_the_lightbox_)
                .setIcon(R.drawable.ic_lightbox_delete)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The local item is removed right after the delete event is posted,
                        // without waiting for a result.
                        fragment.mBus.post(new PictureService.DeleteLightboxEvent(lightbox.getLightboxId()));
                        lightboxesAdapter.remove(lightbox);
                        lightboxesAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       /** Nothing to do */
                    }
                })
                .create();

        deleteAlertDialog.show();
    }

    public void sharing(LightboxesAdapter.ViewHolder viewHolder, Lightbox lightbox) {

        if (lightbox.isShared()) {
            viewHolder.sharedBy.setVisibility(View.VISIBLE);

            // The shared_by_ string takes the owner as its format argument. The result is parsed
            // as HTML, so markup in that string is rendered.
            String sharingSnippet = String.format(
                    context.getResources().getString(R.string.shared_by_),
                    lightbox.getOwner());

            viewHolder.sharedBy.setText(Html.fromHtml(sharingSnippet));
        } else {
            viewHolder.sharedBy.setVisibility(View.GONE);
        }
    }
}
