/*
 * Holds a snapshot list of one conversation's messages and binds each into a single shared row
 * layout whose parts are shown or hidden per message. The refresh methods post to the main
 * handler; there reload swaps in the conversation's full message list, hands unsent outgoing
 * messages to the chat manager, redraws and posts a RELOAD chat event, and only after that is the
 * list's selection set. getView reads blameMode and checkedMessages, and its check box listeners
 * write checkedMessages back and toggle the fragment's submit view. Voice rows get a
 * VoicePlayListener, whose static fields are shared by every row so that one player runs at a
 * time.
 */
package com.netease.gvs.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.app.GVSHandler;
import com.netease.gvs.event.GVSChatEvent;
import com.netease.gvs.fragment.GVSChatMainFragment;
import com.netease.gvs.util.GVSExceptionHandler;
import com.netease.gvs.util.GVSImageHelper;
import com.netease.gvs.util.GVSLogger;
import com.netease.gvs.util.GVSTimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded messages of the chat page's conversation, oldest first: received ones on the left,
 * sent ones on the right, with the time over the first one and over any that follows the one
 * before by more than five minutes. View types: 0 received text, 1 sent text, 2 sent picture,
 * 3 received picture, 4 sent voice, 5 received voice. The refresh methods reload the messages on
 * the main thread, send those the page has added but not sent yet, and tell the chat list. In blame
 * mode each row has a check box; the checked messages are the ones to report, and the page's submit
 * button is enabled while there are any.
 */
public class GVSChatMessageAdapter extends BaseAdapter {

    private static final String TAG = GVSChatMessageAdapter.class.getSimpleName();
    /**
     * Five minutes in milliseconds, 300000, the unit in which getView compares getMsgTime values.
     */
    private static final long TIME_GAP = 5 * 60 * 1000;

    private final Context mContext;
    private final String mUsername;
    private final GVSChatMainFragment mFragment;
    private final LayoutInflater mInflater;
    /**
     * Replaced as a whole by reload and never edited here; until the first reload it is empty and
     * the list shows no rows.
     */
    private List<EMMessage> mMessages = new ArrayList<EMMessage>();

    /**
     * Read by getView on each bind; setBlameMode also empties the checks and disables submit,
     * which writing this field directly skips.
     */
    public boolean blameMode;
    /**
     * Filled and emptied by the row check box listeners and emptied by setBlameMode; getView
     * restores each box's state from it.
     */
    public final List<EMMessage> checkedMessages = new ArrayList<EMMessage>();

    public GVSChatMessageAdapter(Context context, String username, GVSChatMainFragment fragment) {
        mContext = context;
        mUsername = username;
        mFragment = fragment;
        mInflater = LayoutInflater.from(context);
    }

    public void refresh() {
        // -1 makes refreshSeekTo leave the scroll position alone.
        refreshSeekTo(-1);
    }

    public void refreshSelectLast() {
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                reload();
                // Set inside the same runnable after reload, so getCount is already the new size;
                // with 5 messages the selection goes to 4.
                mFragment.messageListView.setSelection(getCount() - 1);
            }
        });
    }

    /**
     * Reloads and shows the message at position; a negative position keeps the list where it is.
     */
    public void refreshSeekTo(final int position) {
        GVSHandler.getHandler().post(new Runnable() {
            @Override
            public void run() {
                reload();
                // Zero is a real target, the first message; only a negative position skips the
                // seek.
                if (position >= 0) {
                    mFragment.messageListView.setSelection(position);
                }
            }
        });
    }

    private void reload() {
        // Without a conversation nothing changes: the old list stays, with no redraw and no RELOAD
        // event.
        if (mFragment.conversation == null) {
            return;
        }
        mMessages = mFragment.conversation.getAllMessages();
        for (final EMMessage message : mMessages) {
            // Only outgoing messages still in CREATE status are sent; sent, failed and received
            // ones are left alone.
            if (message.direct == EMMessage.Direct.SEND && message.status == EMMessage.Status.CREATE) {
                EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Errors are only logged; if the message's status becomes FAIL, its failed
                        // marker appears at the row's next bind.
                        GVSLogger.e(TAG, "send to " + mUsername + " failed: " + error);
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
            }
        }
        notifyDataSetChanged();
        // Posted after notifyDataSetChanged, so the event's listeners see the adapter already
        // holding the new list.
        GVSEventBusManager.getEventBus().post(new GVSChatEvent(GVSChatEvent.GVSChatEventType.RELOAD));
    }

    public EMMessage getMessage(int position) {
        return mMessages.get(position);
    }

    public void setBlameMode(boolean blameMode) {
        this.blameMode = blameMode;
        checkedMessages.clear();
        // Nothing is checked right after a switch, so submit starts disabled; rows show or hide
        // their boxes only when getView binds them next, as no redraw is asked for here.
        mFragment.submitView.setEnabled(false);
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so a reload that puts older messages above gives rows new ids;
        // BaseAdapter reports ids as not stable.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the six numbers getItemViewType returns, 0 to 5, so that a recycled row only
        // comes back for a message of the same kind.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        EMMessage message = getMessage(position);
        boolean sent = message.direct == EMMessage.Direct.SEND;
        // A sent VOICE message gives 4 and a received IMAGE gives 3; every type other than IMAGE
        // and VOICE takes the text numbers, 1 or 0.
        switch (message.getType()) {
            case IMAGE:
                return sent ? 2 : 3;
            case VOICE:
                return sent ? 4 : 5;
            default:
                return sent ? 1 : 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // All six view types inflate this one layout; the code below switches its parts per
            // message.
            convertView = mInflater.inflate(R.layout.item_chat_message, parent, false);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
            holder.row = (LinearLayout) convertView.findViewById(R.id.ll_row);
            holder.blameCheck = (CheckBox) convertView.findViewById(R.id.cb_blame);
            holder.bubble = convertView.findViewById(R.id.ll_bubble);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
            holder.pictureImage = (ImageView) convertView.findViewById(R.id.iv_picture);
            holder.voiceText = (TextView) convertView.findViewById(R.id.tv_voice);
            holder.failedText = convertView.findViewById(R.id.tv_failed);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final EMMessage message = getMessage(position);
        boolean sent = message.direct == EMMessage.Direct.SEND;

        // The first row compares against 0, so its time shows. Example: messages at 10:00:00 and
        // 10:05:00 differ by exactly 300000 ms, not more, so the second hides its time; at
        // 10:05:01 it would show.
        long previous = position > 0 ? getMessage(position - 1).getMsgTime() : 0;
        if (message.getMsgTime() - previous > TIME_GAP) {
            holder.timeText.setVisibility(View.VISIBLE);
            // Milliseconds are divided by 1000, so the helper gets seconds.
            holder.timeText.setText(GVSTimeHelper.formatMessageTime(message.getMsgTime() / 1000));
        } else {
            holder.timeText.setVisibility(View.GONE);
        }

        holder.row.setGravity(sent ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(sent ? R.color.chat_bubble_sent : R.color.chat_bubble_received);
        holder.failedText.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);

        // All three content views and the voice click are reset first, because a recycled row may
        // come from a message of another type sharing this layout.
        holder.contentText.setVisibility(View.GONE);
        holder.pictureImage.setVisibility(View.GONE);
        holder.voiceText.setVisibility(View.GONE);
        holder.voiceText.setOnClickListener(null);
        switch (message.getType()) {
            case TXT:
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(((TextMessageBody) message.getBody()).getMessage());
                break;
            case IMAGE:
                holder.pictureImage.setVisibility(View.VISIBLE);
                GVSImageHelper.displayLocalImage(getFilePath((FileMessageBody) message.getBody()),
                        holder.pictureImage);
                break;
            case VOICE:
                holder.voiceText.setVisibility(View.VISIBLE);
                holder.voiceText.setText(mContext.getString(R.string.chat_voice_length,
                        ((VoiceMessageBody) message.getBody()).getLength()));
                // A new listener on each bind; VoicePlayListener compares messages, not listeners,
                // so a tap on a rebound row still stops its own playback.
                holder.voiceText.setOnClickListener(new VoicePlayListener(message, holder.voiceText));
                break;
        }

        // Detached before setChecked, so restoring a recycled box's state does not fire the
        // previous row's listener and add or remove that row's message.
        holder.blameCheck.setOnCheckedChangeListener(null);
        holder.blameCheck.setVisibility(blameMode ? View.VISIBLE : View.GONE);
        holder.blameCheck.setChecked(checkedMessages.contains(message));
        holder.blameCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkedMessages.add(message);
                } else {
                    checkedMessages.remove(message);
                }
                // Submit follows the list: enabled with one or more checked messages, disabled
                // once the last is unchecked.
                mFragment.submitView.setEnabled(!checkedMessages.isEmpty());
            }
        });

        return convertView;
    }

    /**
     * The uploaded copy of a sent file once there is one on this device, as a later pick may
     * overwrite the file the message was made from; else the local copy.
     */
    private static String getFilePath(FileMessageBody body) {
        return body.getRemoteUrl() != null && "file".equals(Uri.parse(body.getRemoteUrl()).getScheme())
                ? Uri.parse(body.getRemoteUrl()).getPath() : body.getLocalUrl();
    }

    private static class ViewHolder {
        TextView timeText;
        LinearLayout row;
        CheckBox blameCheck;
        View bubble;
        TextView contentText;
        ImageView pictureImage;
        TextView voiceText;
        View failedText;
    }

    /**
     * Plays a voice message when its row is tapped. One plays at a time: a tap on another stops the
     * one playing, a tap on the one playing stops it.
     */
    public static class VoicePlayListener implements View.OnClickListener {

        /**
         * Shared by every listener: set together after a successful start and cleared together in
         * stopPlayVoice, so while isPlaying is true currentListener is the one whose player runs.
         */
        public static boolean isPlaying;
        public static VoicePlayListener currentListener;

        private final EMMessage mMessage;
        private final TextView mVoiceText;
        private MediaPlayer mMediaPlayer;

        public VoicePlayListener(EMMessage message, TextView voiceText) {
            mMessage = message;
            mVoiceText = voiceText;
        }

        @Override
        public void onClick(View v) {
            if (isPlaying) {
                // Compared by message reference before stopping, because stopPlayVoice clears
                // currentListener.
                boolean same = currentListener.mMessage == mMessage;
                currentListener.stopPlayVoice();
                // A second tap on the playing message only stops it; a tap on another message
                // falls through and starts that one.
                if (same) {
                    return;
                }
            }
            playVoice();
        }

        private void playVoice() {
            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(getFilePath((FileMessageBody) mMessage.getBody()));
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlayVoice();
                    }
                });
                // prepare is synchronous, so the file is read on the calling thread before start.
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // The shared fields change only after start succeeds; on an exception they stay as
                // onClick left them, with nothing playing.
                isPlaying = true;
                currentListener = this;
                mVoiceText.setSelected(true);
            } catch (Exception e) {
                GVSExceptionHandler.handleException(e);
                // The failed player is released and dropped, so a later stopPlayVoice skips it.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        public void stopPlayVoice() {
            if (mMediaPlayer != null) {
                // Reached from onCompletion as well as from onClick, so the player may already
                // have finished when it is stopped here.
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            // Clears the shared fields whichever listener this is called on.
            mVoiceText.setSelected(false);
            isPlaying = false;
            currentListener = null;
        }
    }
}
