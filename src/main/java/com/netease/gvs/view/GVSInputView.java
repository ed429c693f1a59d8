/*
 * Builds a comment input bar from the view_comment_input layout. It holds a text field, a publish
 * button, an image picker panel with gallery, camera and preview, and an emoji panel. Touching the
 * field, the camera button or the emoji button first asks listener.canOpenPanel, then shows one
 * panel while hiding the keyboard and the other panel, and reports the change through
 * InputListener. Panels appear after a 100 ms delay with a 200 ms slide-up of the root view, and
 * toggleImagePicker slides them away. A picked image arrives as an IMAGE_PICK event for the owning
 * fragment's page, is kept in selectedImage and is passed to onPublish with the text.
 */
package com.netease.gvs.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.emoji.EmojiconPageView;
import com.netease.emoji.emoji.Emojicon;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSBaseActivity;
import com.netease.gvs.activity.GVSEventBusActivity;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.event.GVSOtherEvent;
import com.netease.gvs.fragment.GVSEventBusFragment;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;

/**
 * 输入控件
 */
public class GVSInputView extends GVSEventBusView implements View.OnClickListener, View.OnTouchListener, EmojiconPageView.OnEmojiconClickedListener {
    private static final String TAG = GVSInputView.class.getSimpleName();

    /**
     * Public so owners can read or edit the text directly; all focus, touch and IME handling is
     * attached to it in the constructor.
     */
    public EditText inputEditText;
    private TextView publishView;
    private Button cameraButton;
    private View imagePickerView;
    private ImageView imagePreview;
    private View imageFrame;
    private Button emojiButton;
    /**
     * May be null; every callback below is guarded, and a null listener lets every panel open.
     */
    public InputListener listener;
    private View rootView;
    private EmojiconPageView emojiPanel;
    private InputMethodManager inputMethodManager;

    /**
     * Local image path taken from the IMAGE_PICK event's "selected_items" value; null means no
     * image is attached, which also picks the camera button drawable in hideImagePicker.
     */
    private String selectedImage;

    /**
     * Must be set before a gallery or camera tap or an IMAGE_PICK event, since those read its
     * activity (cast to GVSEventBusActivity) and its page id.
     */
    public GVSEventBusFragment fragment;

    public GVSInputView(Context context) {
        this(context, null);
    }

    public GVSInputView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflates into this view, so the findViewById lookups below search the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.view_comment_input, this);

        // Each later use of the input method manager is null-checked.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        rootView = findViewById(R.id.root);
        inputEditText = (EditText) findViewById(R.id.et_input);
        inputEditText.setOnEditorActionListener(editorActionListener);
        inputEditText.setOnTouchListener(this);
        cameraButton = (Button) findViewById(R.id.bt_camera);
        cameraButton.setOnClickListener(this);
        emojiButton = (Button) findViewById(R.id.bt_emoji);
        emojiButton.setOnClickListener(this);
        publishView = (TextView) findViewById(R.id.tv_publish);
        publishView.setOnClickListener(this);
        findViewById(R.id.v_gallery).setOnClickListener(this);
        findViewById(R.id.v_camera).setOnClickListener(this);
        imagePickerView = findViewById(R.id.ll_image_picker);
        imagePreview = (ImageView) findViewById(R.id.iv_image);
        findViewById(R.id.bt_delete).setOnClickListener(this);
        imageFrame = findViewById(R.id.fl_image);
        emojiPanel = (EmojiconPageView) findViewById(R.id.epv_emoji);
        emojiPanel.setOnEmojiconCickedListener(this);
    }

    public InputListener getListener() {
        return listener;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    /**
     * true if有激活的输入窗口
     */
    public final boolean isInputActive() {
        return inputEditText.hasFocus() || isEmojiPanelVisible() || isImagePickerVisible();
    }

    /**
     * 获取输入焦点
     */
    public final void focusInput() {
        // With focus held, toggleImagePicker either slides open panels away or asks for the
        // keyboard, and then reports onPanelOpened.
        inputEditText.requestFocus();
        toggleImagePicker();
    }

    /**
     * 关闭所有面板
     */
    public final void closePanels() {
        // Hides everything at once with no animation, unlike toggleImagePicker, then drops focus
        // and always reports onPanelClosed if a listener is set.
        hideKeyboard();
        hideImagePicker();
        hideEmojiPanel();

        inputEditText.clearFocus();

        if (listener != null) {
            listener.onPanelClosed();
        }
    }

    public final void clearInput() {
        // Resets both the text and the attached image, including the preview bitmap, before
        // closing the panels.
        inputEditText.setText("");
        selectedImage = null;
        imageFrame.setVisibility(View.GONE);
        imagePreview.setImageBitmap(null);
        closePanels();
    }

    public final void disablePublish() {
        // Only the publish view is disabled; the IME send action in editorActionListener still
        // calls onPublish.
        publishView.setEnabled(false);
    }

    public final void enablePublish() {
        publishView.setEnabled(true);
    }

    public final boolean isInputEmpty() {
        // TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
        // counts as not empty.
        return TextUtils.isEmpty(inputEditText.getText());
    }

    public void setInputHint(int resId) {
        inputEditText.setHint(resId);
    }

    public void setInputHint(String hint) {
        inputEditText.setHint(hint);
    }

    private void hideKeyboard() {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    /**
     * Despite the name, this never shows the image picker. If either panel is up, the input slides
     * down over 200 ms and both panels are hidden only when the animation ends, so the panel stays
     * visible while it moves. Otherwise it asks for the soft keyboard. onPanelOpened fires when the
     * input has focus, and onPanelClosed fires otherwise.
     */
    private void toggleImagePicker() {
        if (isImagePickerVisible() || isEmojiPanelVisible()) {
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, imagePickerView.getHeight());
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideImagePicker();
                    hideEmojiPanel();
                }
            });
            rootView.startAnimation(animation);
        } else if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(inputEditText, 0);
        }

        if (listener != null) {
            // Focus picks the callback: the camera and emoji handlers clear focus before calling
            // this, so they report onPanelClosed.
            if (inputEditText.hasFocus()) {
                listener.onPanelOpened();
            } else {
                listener.onPanelClosed();
            }
        }
    }

    private boolean isImagePickerVisible() {
        return imagePickerView.getVisibility() == View.VISIBLE;
    }

    private void hideImagePicker() {
        imagePickerView.setVisibility(View.GONE);
        // The camera button drawable shows whether an image is attached, and it is only refreshed
        // here.
        if (selectedImage != null) {
            cameraButton.setBackgroundResource(R.drawable.comment_add_img_pic_bg_selector);
        } else {
            cameraButton.setBackgroundResource(R.drawable.comment_add_img_bg_selector);
        }
    }

    private void showImagePicker() {
        hideKeyboard();
        hideEmojiPanel();

        // The height is read now, while the panel is still hidden, so it comes from the panel's
        // last layout, or is 0 if it has never been laid out.
        final TranslateAnimation animation = new TranslateAnimation(0, 0, imagePickerView.getHeight(), 0);
        animation.setDuration(200);
        // 延迟显示面板并播放动画
        GVSHandler.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imagePickerView.setVisibility(View.VISIBLE);
                rootView.startAnimation(animation);
            }
        }, 100);

        // Fired at once, before the delayed runnable makes the panel visible, so
        // isImagePickerVisible is still false during this callback.
        if (listener != null) {
            listener.onPanelOpened();
        }
    }

    private boolean isEmojiPanelVisible() {
        return emojiPanel.getVisibility() == View.VISIBLE;
    }

    private void hideEmojiPanel() {
        emojiPanel.setVisibility(View.GONE);
        emojiButton.setBackgroundResource(R.drawable.btn_emoji_bg_selector);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_camera:
                // When the listener refuses, the tap does nothing. When the picker is open, focus
                // is cleared first so the slide-down reports onPanelClosed.
                if (listener == null || listener.canOpenPanel()) {
                    if (isImagePickerVisible()) {
                        inputEditText.clearFocus();
                        toggleImagePicker();
                    } else {
                        showImagePicker();
                    }
                }
                break;
            case R.id.tv_publish:
                if (listener != null) {
                    // Passes the current text and selectedImage, which may be null. The input is
                    // not cleared here; clearInput does that.
                    listener.onPublish(inputEditText.getText().toString(), selectedImage);
                }
                break;
            // Gallery and camera both ask the host activity for an unedited image. The result
            // comes back through onEventMainThread as an IMAGE_PICK event.
            case R.id.v_gallery:
                ((GVSEventBusActivity) fragment.getActivity()).requestImage(fragment,
                        GVSBaseActivity.GVSImagePickupType.GALLERY, GVSBaseActivity.GVSImageEditType.NONE);
                break;
            case R.id.v_camera:
                ((GVSEventBusActivity) fragment.getActivity()).requestImage(fragment,
                        GVSBaseActivity.GVSImagePickupType.CAMERA, GVSBaseActivity.GVSImageEditType.NONE);
                break;
            case R.id.bt_delete:
                // Removes the attachment but leaves the camera button drawable unchanged until
                // hideImagePicker runs next.
                selectedImage = null;
                imageFrame.setVisibility(View.GONE);
                imagePreview.setImageBitmap(null);
                break;
            case R.id.bt_emoji:
                if (listener == null || listener.canOpenPanel()) {
                    if (isEmojiPanelVisible()) {
                        inputEditText.clearFocus();
                        toggleImagePicker();
                    } else {
                        hideKeyboard();
                        hideImagePicker();

                        // Mirrors showImagePicker for the emoji panel: the slide distance is the
                        // emoji panel's height, and the panel is shown after 100 ms.
                        final TranslateAnimation animation = new TranslateAnimation(0, 0, emojiPanel.getHeight(), 0);
                        animation.setDuration(200);
                        // 延迟显示面板并播放动画
                        GVSHandler.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                emojiPanel.setVisibility(View.VISIBLE);
                                rootView.startAnimation(animation);
                            }
                        }, 100);

                        if (listener != null) {
                            listener.onPanelOpened();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        switch (v.getId()) {
            case R.id.et_input:
                // Masking drops the pointer index bits, so only the first touch-down starts this
                // logic.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    if (listener == null || listener.canOpenPanel()) {
                        inputEditText.requestFocus();
                        toggleImagePicker();
                    } else {
                        // Consuming ACTION_DOWN keeps the EditText from handling the touch, so it
                        // takes no focus and shows no keyboard. Returning false otherwise lets
                        // normal editing go on.
                        consumed = true;
                    }
                }
                break;
        }
        return consumed;
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the send action is handled and marked consumed; any other action returns false
            // and gets default handling.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (listener != null) {
                    listener.onPublish(inputEditText.getText().toString(), selectedImage);
                }
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };

    @Override
    public final void onEmojiconClicked(Emojicon emojicon) {
        if (inputEditText == null || emojicon == null) {
            return;
        }

        // getSelectionStart is -1 when the field has no cursor, so the emoji is appended at the
        // end. With a reversed selection, such as start 5 and end 2, min and max replace the span
        // 2..5.
        int start = inputEditText.getSelectionStart();
        int end = inputEditText.getSelectionEnd();
        if (start < 0) {
            inputEditText.append(emojicon.code);
        } else {
            inputEditText.getText().replace(Math.min(start, end),
                Math.max(start, end), emojicon.code, 0,
                emojicon.code.length());
        }
    }

    @Override
    public final void onBackspace() {
        int cursor = inputEditText.getSelectionStart();
        String content = inputEditText.getText().toString();

        if (cursor > 0) {
            // Deletes a whole bracketed token when the cursor sits just after ']' and no ']' comes
            // between it and the nearest earlier '['. For example, "hi[smile]" with the cursor at
            // 9: char 8 is ']', '[' is at 2, and no ']' is found before 8, so 2..9 is deleted,
            // leaving "hi". Otherwise one char is removed. A cursor at 0 or -1 does nothing, and
            // only selectionStart is used.
            int index = content.lastIndexOf("[", cursor - 1);
            if (']' == content.charAt(cursor - 1) && index >= 0
                    && content.lastIndexOf("]", cursor - 2) < index) {
                inputEditText.getText().delete(index, cursor);
            } else {
                inputEditText.getText().delete(cursor - 1, cursor);
            }
        }
    }

    public void onEventMainThread(GVSOtherEvent event) {
        GVSLogger.e(TAG, "onEvent: " + event);
        switch (event.getEventType()) {
            case IMAGE_PICK:
                // The page id check keeps input views on other pages from taking an image picked
                // for this fragment.
                if (event.getBundle().getInt("page_id") == fragment.getPageId()) {
                    imageFrame.setVisibility(View.VISIBLE);
                    showImagePicker();
                    selectedImage = event.getBundle().getString("selected_items");
                    GVSImageHelper.displayLocalImage(selectedImage, imagePreview);
                }
                break;
            default:
                break;
        }
    }

    /**
     * canOpenPanel gates the field touch and the camera and emoji buttons. onPublish comes from
     * the publish view or the IME send action, with imageUrl null when no image is attached.
     */
    public interface InputListener {
        void onPublish(String text, String imageUrl);

        void onPanelOpened();

        void onPanelClosed();

        boolean canOpenPanel();
    }
}
