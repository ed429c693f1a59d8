/*
 * Shows a form for proposing a game: a name, a reason and up to three attached pictures, sent
 * together through GVSGameHttp. A text watcher keeps the submit button enabled only while both
 * fields hold non-blank text. Pictures arrive as IMAGE_PICK events carrying this page's id. Each
 * is copied to a temporary JPEG and put in the first empty slot, and deleting a picture shifts the
 * later slots down, so filled slots always start at slot 1. A submitting flag blocks repeat sends
 * until a stored-failure event clears it, and a success event shows a dialog that leads back up.
 */
package com.netease.gvs.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.netease.gvs.R;
import com.netease.gvs.dialog.GVSAvatarSettingDialog;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.http.GVSGameHttp;
import com.netease.gvs.util.GVSFileUtils;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.view.GVSAlertDialogContentView;

/**
 * Game proposals fragment
 * 
 */
public class GVSGameProposalsFragment extends GVSOptionMenuFragment {

    private static final String logTag = GVSGameProposalsFragment.class.getSimpleName();

    private EditText nameInput, reasonInput;

    private View image1Container, image2Container;

    private ImageView image1View, image2View, image3View;

    private ImageButton deleteImage3Button;

    private Button submitButton;

    // Watches the name and reason inputs
    private TextWatcher textWatcher = new ProposalTextWatcher(this);

    /**
     * Local paths of the temporary JPEG copies, filled in order 1, 2, 3; a null slot has no
     * picture, and every slot after it is null too.
     */
    private String imageUrl1, imageUrl2, imageUrl3;

    /**
     * Set when a proposal is sent and cleared only by resetSubmitting after a stored failure, so
     * while it is true further submit clicks do nothing.
     */
    private boolean submitting;

    /**
     * Enables the submit button only when both name and reason are not blank
     */
    public static void updateSubmitButton(GVSGameProposalsFragment fragment) {
        // Trimming first means whitespace-only text counts as empty: a name of three spaces leaves
        // the button disabled whatever the reason holds.
        String name = fragment.nameInput.getText().toString();
        name = name.trim();
        String reason = fragment.reasonInput.getText().toString();
        reason = reason.trim();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(reason)) {
            fragment.submitButton.setEnabled(false);
        }
        else {
            fragment.submitButton.setEnabled(true);
        }
    }

    public static boolean resetSubmitting(GVSGameProposalsFragment fragment) {
        // Clears the flag so the next submit click sends again; the value returned is that of the
        // assignment, so it is always false.
        return fragment.submitting = false;
    }

    public static GVSGameProposalsFragment newInstance() {
        return new GVSGameProposalsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_proposals, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        nameInput = (EditText) view.findViewById(R.id.et_name);
        reasonInput = (EditText) view.findViewById(R.id.et_reason);
        // Both inputs share one watcher, so an edit in either one re-checks both fields.
        nameInput.addTextChangedListener(textWatcher);
        reasonInput.addTextChangedListener(textWatcher);

        image1Container = view.findViewById(R.id.fl_image_1);
        image2Container = view.findViewById(R.id.fl_image_2);
        image1View = (ImageView) view.findViewById(R.id.iv_image_1);
        image2View = (ImageView) view.findViewById(R.id.iv_image_2);
        image3View = (ImageView) view.findViewById(R.id.iv_image_3);
        // Slots 1 and 2 are shown or hidden as whole containers, so their delete buttons only need
        // a listener; slot 3's delete button is kept in a field because it is toggled on its own.
        view.findViewById(R.id.bt_delete_1).setOnClickListener(this);
        view.findViewById(R.id.bt_delete_2).setOnClickListener(this);
        deleteImage3Button = (ImageButton) view.findViewById(R.id.bt_delete_3);
        deleteImage3Button.setOnClickListener(this);
        // The third image view doubles as the add button: while it is enabled, clicking it opens
        // GVSAvatarSettingDialog.
        image3View.setOnClickListener(this);

        submitButton = (Button) view.findViewById(R.id.bt_submit);
        submitButton.setOnClickListener(this);
        view.findViewById(R.id.menu_cancel).setOnClickListener(this);

    }

    @Override
    protected final void hideKeyboard() {
        super.hideKeyboard();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Any view's window token identifies the whole window, so nameInput's token also hides the
        // keyboard when reasonInput has focus.
        inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
    }

    @Override
    protected final String getTitle() {
        return GVSResourceHelper.getString(R.string.title_game_proposals);
    }

    /**
     * Redraws all three slots from imageUrl1, imageUrl2 and imageUrl3; the views are not bound to
     * those fields, so this must be called after any change to them.
     */
    private void updateImageViews() {
        if (imageUrl1 != null) {
            image1Container.setVisibility(View.VISIBLE);

            GVSImageHelper.displayLocalImage(imageUrl1, image1View);
        }
        else {
            image1Container.setVisibility(View.GONE);
        }
        if (imageUrl2 != null) {
            image2Container.setVisibility(View.VISIBLE);

            GVSImageHelper.displayLocalImage(imageUrl2, image2View);
        }
        else {
            image2Container.setVisibility(View.GONE);
        }
        if (imageUrl3 != null) {
            deleteImage3Button.setVisibility(View.VISIBLE);

            GVSImageHelper.displayLocalImage(imageUrl3, image3View);

            // A filled third slot is disabled, so no further clicks open the picker when there is
            // no fourth slot to fill.
            image3View.setEnabled(false);
        }
        else {
            deleteImage3Button.setVisibility(View.GONE);

            // Clearing the bitmap and re-enabling the view turns slot 3 back into the add button.
            image3View.setImageBitmap(null);

            image3View.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_submit:
            // The flag stops a second request from being sent while the first is still in flight.
            if (!submitting) {
                submitting = true;
                // The text is sent untrimmed, even though the enable check trims it.
                GVSGameHttp.getInstance().proposal(nameInput.getText().toString(),
                        reasonInput.getText().toString(), imageUrl1, imageUrl2, imageUrl3);
            }
            break;
        case R.id.menu_cancel:
            mListener.onNavigationUp();
            break;
        case R.id.bt_delete_1:
            // Deleting slot 1 shifts the rest down: pictures A, B, C become B, C and an empty slot
            // 3, which keeps the filled slots at the front.
            imageUrl1 = null;
            if (imageUrl2 != null) {
                imageUrl1 = imageUrl2;
                imageUrl2 = null;
            }
            if (imageUrl3 != null) {
                imageUrl2 = imageUrl3;
                imageUrl3 = null;
            }

            updateImageViews();
            break;
        case R.id.bt_delete_2:
            // The same shift applies to slot 2: A, B, C becomes A, C and an empty slot 3.
            imageUrl2 = null;
            if (imageUrl3 != null) {
                imageUrl2 = imageUrl3;
                imageUrl3 = null;
            }

            updateImageViews();
            break;
        case R.id.bt_delete_3:
            imageUrl3 = null;

            updateImageViews();
            break;
        case R.id.iv_image_3:
            new GVSAvatarSettingDialog(this).show();
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.d(logTag, "onEvent: " + event);
        switch (event.getEventType()) {
        case IMAGE_PICK:
            // An image was selected
            if (event.getBundle().getInt("page_id") == this.getPageId()) {
                GVSLogger.i(logTag, "imgUrl1=" + imageUrl1);
                GVSLogger.i(logTag, "imgUrl2=" + imageUrl2);
                GVSLogger.i(logTag, "imgUrl3=" + imageUrl3);

                // Every pick arrives in the same result file, so the slot keeps a copy of its own.
                String imageUrl = GVSFileUtils.createTempPath(".jpg");
                // The file named under selected_items is decoded and then re-encoded to the new
                // temporary path.
                GVSImageHelper.saveImage(BitmapFactory.decodeFile(event.getBundle().getString("selected_items")), imageUrl);

                // The copy goes to the first empty slot: with slot 1 filled and slot 2 empty, it
                // becomes imageUrl2.
                if (imageUrl1 == null) {
                    imageUrl1 = imageUrl;
                }
                else if (imageUrl2 == null) {
                    imageUrl2 = imageUrl;
                }
                else if (imageUrl3 == null) {
                    imageUrl3 = imageUrl;
                }

                updateImageViews();
            }
            break;
        case GAME_PROPOSAL_SUBMITTED:
            // The proposal was submitted
            GVSAlertDialogContentView contentView = new GVSAlertDialogContentView(getActivity());
            contentView.setMessage(R.string.game_proposals_success);

            AlertDialog.Builder gameProposalsSuccessBuilder = new AlertDialog.Builder(getActivity());
            gameProposalsSuccessBuilder.setTitle(null);
            // The dialog has no title and a single button, whose listener dismisses the dialog and
            // navigates up from this page.
            gameProposalsSuccessBuilder.setPositiveButton(R.string.game_proposals_back_to_mine_page,
                    new ProposalSuccessListener(this));
            gameProposalsSuccessBuilder.setView(contentView);
            gameProposalsSuccessBuilder.create().show();
            break;
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.d(logTag, "onEvent: " + event);
        switch (event.getEventStatus()) {
        // Only a failure with status STORED for a GAME_PROPOSAL request shows the toast and
        // re-enables submitting; any other failure leaves the flag set.
        case STORED:
            switch (event.getEventType()) {
            case GAME_PROPOSAL:
                GVSToastHelper.makeText(R.string.toast_game_proposals_failed);
                resetSubmitting(this);
                break;
            }
            break;
        }
    }

    /**
     * Watches the name and reason inputs.
     */
    static final class ProposalTextWatcher implements TextWatcher {
        private final GVSGameProposalsFragment fragment;

        ProposalTextWatcher(GVSGameProposalsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of either input, so the button's state follows the latest
            // text.
            updateSubmitButton(fragment);
        }
    }

    /**
     * The success dialog's button: back to the page the form was opened from.
     */
    static final class ProposalSuccessListener implements DialogInterface.OnClickListener {
        private final GVSGameProposalsFragment fragment;

        ProposalSuccessListener(GVSGameProposalsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            fragment.mListener.onNavigationUp();
        }
    }
}
