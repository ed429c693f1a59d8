/*
 * Lets the user give a video a description and a game, then either sends an update for a video
 * that already has an id or queues a new upload task and leaves the page. The video is looked up
 * in GVSDataCache by id. On recreation the id comes from the saved state, otherwise from the
 * arguments set by newInstance, and onSaveInstanceState writes it back so the same lookup works
 * again. isModify is fixed once in onCreate and decides which menu is shown, how the preview is
 * loaded and which branch the next button takes. The chosen game arrives as a VIDEO_GAME_SELECTED
 * event after the game button posts a page event. Update results come back as GVSVideoEvent or
 * GVSHttpFailedEvent, and each is matched to this video by id.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.data.GVSDataCache;
import com.netease.gvs.dialog.GVSProgressDialog;
import com.netease.gvs.entity.GVSGame;
import com.netease.gvs.entity.GVSVideo;
import com.netease.gvs.entity.GVSVideoUploadTask;
import com.netease.gvs.event.GVSEvent;
import com.netease.gvs.event.GVSHttpFailedEvent;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.event.GVSPageEvent;
import com.netease.gvs.event.GVSVideoEvent;
import com.netease.gvs.http.GVSVideoHttp;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSResourceHelper;
import com.netease.gvs.util.GVSToastHelper;
import com.netease.gvs.util.GVSVideoHelper;
import com.netease.gvs.util.GVSVideoUploader;

public class GVSVideoPublishFragment extends GVSOptionMenuFragment implements View.OnClickListener {
    private static final String TAG = GVSVideoPublishFragment.class.getSimpleName();
    /**
     * One key serves both the argument bundle and the saved-state bundle, so onCreate reads the id
     * the same way whichever one it finds.
     */
    private static final String ARG_VIDEO = "video";

    private GVSVideo mVideo;
    /**
     * Set from the video in modify mode, otherwise only by a VIDEO_GAME_SELECTED event. onClick
     * reads its game id after the button-text check, so a game must have been delivered before the
     * next button can pass validation.
     */
    private GVSGame mGame;

    private ImageView ivPreview;
    private TextView tvDuration;
    private EditText etDescription;
    private Button btGame;
    private TextView tvGameName;
    private EditText etGameName;
    private Button btNext;

    private boolean isModify;


    public static GVSVideoPublishFragment newInstance(int videoId) {
        GVSVideoPublishFragment fragment = new GVSVideoPublishFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VIDEO, videoId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so a recreated fragment uses the id that
        // onSaveInstanceState stored rather than the one it was first created with.
        if (savedInstanceState != null) {
            mVideo = GVSDataCache.getInstance().getVideo(savedInstanceState.getInt(ARG_VIDEO));
        } else if (getArguments() != null) {
            mVideo = GVSDataCache.getInstance().getVideo(getArguments().getInt(ARG_VIDEO));
        }

        // A positive id marks an existing video to edit, while 0 or below marks a new one to
        // queue. For example, id 42 gives isModify true and mGame taken from the video; id 0
        // leaves mGame unset until a game is chosen.
        isModify = mVideo.getVideoId() > 0;
        if (isModify) {
            mGame = mVideo.getGame();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_VIDEO, mVideo.getVideoId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_upload_publish, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView(getView());
        initData();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The bottom bar is hidden while this page is shown and restored in onHide, so the two
        // calls must stay paired.
        mListener.hindBottomBar();
    }

    @Override
    protected void onHide() {
        super.onHide();
        mListener.showBottomBar();
    }

    private void initView(View view) {
        ivPreview = (ImageView) view.findViewById(R.id.iv_preview);
        tvDuration = (TextView) view.findViewById(R.id.tv_duration);
        etDescription = (EditText) view.findViewById(R.id.et_description);
        btGame = (Button) view.findViewById(R.id.bt_game);
        tvGameName = (TextView) view.findViewById(R.id.tv_game_name);
        etGameName = (EditText) view.findViewById(R.id.et_game_name);
        btNext = (Button) view.findViewById(R.id.bt_next);

        // The keyboard is dismissed as soon as the description field loses focus.
        etDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hindSoftInput();
                }
            }
        });
        btNext.setOnClickListener(this);
        btGame.setOnClickListener(this);

        // When editing, a field is prefilled only if the video's status reason does not flag it. A
        // flagged description or game is left empty, so the empty checks in onClick force the user
        // to enter it again.
        if (isModify) {
            if (!mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_DESCRIPTION)) {
                etDescription.setText(mVideo.getTitle());
            }
            if (!mVideo.isStatusReason(GVSVideo.GVSStatusReason.ERROR_GAME)) {
                btGame.setText(mVideo.getGame().getGameName());
            }
        }
    }

    private void hindSoftInput() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etDescription.getWindowToken(), 0);
    }

    private void initData() {
        if (isModify) {
            // An existing video shows its first preview image, so getPreviews() needs at least one
            // element. A new video gets a thumbnail built from its local path.
            GVSImageHelper.displayVideoImage(mVideo.getPreviews()[0], ivPreview);
        } else {
            ivPreview.setImageBitmap(GVSVideoHelper.getThumb(mVideo.getLocalUrl()));
        }
        tvDuration.setText(mVideo.getFormatDuration());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only a new video swaps the menu for video_publish, whose items onOptionsItemSelected
        // handles. In modify mode the inherited menu is left as it is.
        if (!isModify) {
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.video_publish, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.menu_cancel:
                // Goes up the same three navigation levels that backToMainPage does after queuing
                // an upload.
                for (int i = 0; i < 3; i++) {
                    mListener.onNavigationUp();
                }

                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected String getTitle() {
        return GVSResourceHelper.getString(R.string.title_video_publish);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_next:
                // Checks run in order: description, game button text, then the free-text name for
                // game 99. The first one that fails shows its toast and breaks out without sending
                // anything.
                if (TextUtils.isEmpty(etDescription.getText())) {
                    GVSToastHelper.makeText(R.string.toast_video_publish_description_empty);
                    break;
                }
                if (TextUtils.isEmpty(btGame.getText())) {
                    GVSToastHelper.makeText(R.string.toast_video_publish_game_none);
                    break;
                }
                // game id 99 takes its name from the free-text field
                if ((mGame.getGameId() == 99)
                        && TextUtils.isEmpty(etGameName.getText())) {
                    GVSToastHelper.makeText(R.string.toast_video_publish_game_name);
                    break;
                }

                if (mGame.getGameId() == 99) {
                    mGame.setGameName(etGameName.getText().toString());
                }

                // The progress dialog opened here is closed only by the UPDATE handler below, so
                // the page stays open until the server answer is stored.
                if (isModify) {
                    GVSProgressDialog.show(getActivity());
                    GVSVideoHttp.getInstance().update(mVideo, etDescription.getText().toString(),
                            mGame);
                } else {
                    mVideo.setTitle(etDescription.getText().toString());
                    mVideo.setGame(mGame);
                    mVideo.setLocalUrl(mVideo.getUrl());

                    // The task is keyed by the video id, which is 0 or below for a new video, and
                    // it carries the video with its title, game and local URL already set.
                    GVSVideoUploadTask task = new GVSVideoUploadTask(mVideo.getVideoId());
                    task.setVideo(mVideo);
                    task.setVideoId(mVideo.getVideoId());
                    GVSVideoUploader.getInstance().addUploadTask(task);
                    // The page is left right after queuing, and this page does not track the
                    // upload itself.
                    backToMainPage();
                }
                break;

            case R.id.bt_game:
                // Opens game selection through the event bus. The chosen game comes back as a
                // GVSOtherEvent, handled below.
                GVSEventBusManager.getEventBus().post(
                        new GVSPageEvent(GVSPageEvent.GVSPageEventType.PAGE_VIDEO_SELECT_GAME));
                break;
        }
    }

    private void backToMainPage() {
        for (int i = 0; i < 3; i++) {
            mListener.onNavigationUp();
        }
    }

    /**
     * The event bus calls this on the main thread, so views can be changed directly.
     */
    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        switch (event.getEventType()) {
            case VIDEO_GAME_SELECTED:
                // The game id is read from the event bundle under the key GVSGame's simple class
                // name, and the game object itself is taken from the cache.
                mGame = GVSDataCache.getInstance().getGame(
                        event.getBundle().getInt(GVSGame.class.getSimpleName()));
                GVSLogger.e(TAG, "onEvent=" + mGame);
                btGame.setText(mGame.getGameName());
                break;
        }
    }

    public void onEventMainThread(GVSVideoEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // Only stored events for this video's id count. A successful UPDATE closes the dialog and
        // goes back one level, unlike the three levels used after a new upload.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
                && mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case UPDATE:
                    GVSProgressDialog.close();
                    mListener.onNavigationUp();
                    break;
            }
        }
    }

    public void onEventMainThread(GVSHttpFailedEvent event) {
        GVSLogger.v(TAG, "onEvent: " + event);

        // A failed update for this video only shows a toast, and the page stays open.
        if (event.getEventStatus() == GVSEvent.GVSEventStatus.STORED
                && mVideo.getVideoId() == event.getObjectId()) {
            switch (event.getEventType()) {
                case VIDEO_UPDATE:
                    GVSToastHelper.makeText(R.string.toast_modify_video_failed);
                    break;
            }
        }
    }
}
