/*
 * Builds the chat list rows from a list of Message2 and picks one of three row layouts for each
 * message: a right-hand row when the user type is 0, a left-hand row for any other user type, and
 * a plain tip row for type 3. Each getView call first decides whether to show a time header by
 * comparing the message with the one before it. It then binds text, voice or image content
 * according to the message type. Thumbnails for this device's own sent images are decoded on a
 * background thread, cached on the message and posted back through the main-thread handler, and
 * the view's tag guards against the row having been recycled in the meantime. Voice rows share one
 * static playing animation, and tapping any image opens ImageActivity with copies of every image
 * message.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import audio.AudioPlayer;
import app.chat.model.AudioMessage;
import app.chat.model.ContentMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.TextMessage;
import base.ViewFinder;
import app.model.User;
import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.ToastUtil;

import com.android.component.views.NetworkImageView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.HeadImageView;
import com.syvitor.smarthome.home.ui.ImageActivity;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 类功能描述:聊天界面adapter
 */
public class ChatAdapter extends BaseAdapter{
    /**
     * Static, so every adapter instance and every row shares it: starting a new playback stops
     * whichever icon was animating before, so at most one icon runs at a time.
     */
    private static AnimationDrawable playingAnimation;
    private Context context;
    private List<Message2> messages;
    private AudioPlayer audioPlayer;
    /**
     * Bound to the main looper so that background decode threads can post thumbnail updates onto
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    //图片区域的边长，像素
    private int imageSize;
    //语音消息左右边距像素 * 语音时长
    private int audioPaddingUnit;
    //语音消息左右边距基数
    private int audioPaddingBase;
    //自己的id
    private int myTerminalId;
    //消息点击事件
    private MessageActionListener actionListener;

    /**
     * Reads the local terminal id once, with -1 when none is stored, and converts the dp sizes to
     * pixels for this device: a 150 dp image area, 2 dp of voice padding per second and a 20 dp
     * base. For a 10-second clip the icon padding comes to 20 dp + 10 × 2 dp = 40 dp, in pixels.
     */
    public ChatAdapter(Context context, List<Message2> messages) {
        this.context = context;
        this.messages = messages;
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        myTerminalId = preferences.getInt("terminalId", -1);
        imageSize = AppPreferences.dpToPx(context, 150);
        audioPaddingUnit = AppPreferences.dpToPx(context, 2);
        audioPaddingBase = AppPreferences.dpToPx(context, 20);
        audioPlayer = AudioPlayer.getInstance();
    }

    /**
     * Builds a fresh list holding a copy of each type-2 (image) message, in current order.
     * ImageActivity pages through this list, and indexOfMessage looks up positions in it.
     */
    private List<Message2> copyImageMessages() {
        List<Message2> messageList = new ArrayList<>();
        for (Message2 message : messages) {
            if (message.getType() == 2) { //图片
                messageList.add(message.copy());
            }
        }

        return messageList;
    }

    /**
     * 缩小版的消息list中指定消息的索引
     */
    private int indexOfMessage(Message2 message, List<Message2> messageList) {
        // Matches on messageId when the tapped message has a nonzero one, otherwise on the local
        // id when that is nonzero, since && binds before ||. If nothing matches, index stays 0 and
        // the viewer opens at the first image. Example: a message with messageId 0 and id 7
        // matches the copy whose id is 7.
        int index = 0;
        for (int i = 0; i < messageList.size(); i++) {
            Message2 message2 = messageList.get(i);
            if (message.getMessageId() != 0 && message.getMessageId() == message2.getMessageId() ||
                message.getId() != 0 && message.getId() == message2.getId()) {
                index = i;
                break;
            }
        }

        return index;
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns (0, 1 and 2), so that
        // ListView only hands getView a convertView inflated for the same kind of row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 3 is a tip row whatever the sender. Otherwise user type 0 maps to the right-hand
        // (sent) layout and any other value maps to the left-hand (received) layout.
        Message2 message = messages.get(position);
        if (message.getType() == 3) { //提示
            return 2;
        } else {
            if (message.getUserType() == 0) { //户主
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * 绑定收到的消息
     */
    private void bindReceivedMessage(final View view, final Message2 message) {
        // The sender may be null; the avatar and name then get empty strings instead of the calls
        // being skipped, so a recycled row does not keep the previous sender's avatar or name.
        final User user = message.getUser();
        //头像
        HeadImageView headImageView = ViewFinder.find(view, R.id.left_head_view);
        headImageView.setImageUri(user == null ? "" : user.getHeadUrl());

        //昵称
        TextView titleView = ViewFinder.find(view, R.id.left_title_view);
        titleView.setText(user == null ? "" : user.getName());

        //消息内容
        RelativeLayout textLayout = ViewFinder.find(view, R.id.left_text_layout);
        TextView textView = ViewFinder.find(view, R.id.left_text_view);
        final LinearLayout voiceLayout = ViewFinder.find(view, R.id.left_voice_layout);

        final NetworkImageView imageView = ViewFinder.find(view, R.id.left_image_view);
        // Each case sets the visibility of all three content views, because the row may have been
        // recycled from a message of a different type.
        switch (message.getType()) {
            case 0: { //文本
                textLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                TextMessage textMessge = (TextMessage)message;
                textView.setText(textMessge.getContent());
                break;
            }
            case 1: { //语音
                textLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                AudioMessage audioMessage = (AudioMessage)message;
                bindReceivedVoice(view, voiceLayout, audioMessage);
                break;
            }
            case 2: { //图片
                textLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                ImageMessage imageMessage = (ImageMessage)message;
                bindReceivedImage(imageView, imageMessage);
                break;
            }
        }
    }

    /**
     * 绑定发送的消息
     */
    private void bindSentMessage(View view, final Message2 message) {
        final User user = message.getUser();
        //头像
        HeadImageView headImageView = ViewFinder.find(view, R.id.right_head_view);
        headImageView.setImageUri(user == null ? "" : user.getHeadUrl());

        //消息内容
        RelativeLayout textLayout = ViewFinder.find(view, R.id.right_text_layout);
        TextView textView = ViewFinder.find(view, R.id.right_text_view);
        final LinearLayout voiceLayout = ViewFinder.find(view, R.id.right_voice_layout);
        RelativeLayout imageLayout = ViewFinder.find(view, R.id.right_image_layout);
        final NetworkImageView imageView = ViewFinder.find(view, R.id.right_image_view);
        ProgressBar progressBar = ViewFinder.find(view, R.id.progress_view);

        //消息状态
        final ImageView statusView = ViewFinder.find(view, R.id.status_view);
        // Status -1 means failed, 0 pending and 1 sent. For image messages the progress bar and
        // 50% alpha appear only while pending. The retry click handler is attached only to failed
        // messages and calls whichever listener was registered with setActionListener, if one was.
        switch (message.getStatus()) {
            case -1: { //发送失败
                statusView.setVisibility(View.VISIBLE);
                if (message.getType() == 2) { //图片
                    progressBar.setVisibility(View.GONE);
                    imageView.setAlpha(1f);
                }
                statusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionListener != null) {
                            actionListener.onMessageAction(message);
                        }
                    }
                });
                break;
            }
            case 0: { //未发送
                statusView.setVisibility(View.GONE);
                if (message.getType() == 2) { //图片
                    progressBar.setVisibility(View.VISIBLE);
                    imageView.setAlpha(0.5f);
                }
                break;
            }
            case 1: { //已发送
                statusView.setVisibility(View.GONE);
                if (message.getType() == 2) { //图片
                    progressBar.setVisibility(View.GONE);
                    imageView.setAlpha(1f);
                }
                break;
            }
        }

        switch (message.getType()) {
            case 0: { //文本
                textLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                TextMessage textMessge = (TextMessage)message;
                textView.setText(textMessge.getContent());
                break;
            }
            case 1: { //语音
                textLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.VISIBLE);
                imageLayout.setVisibility(View.GONE);
                AudioMessage audioMessage = (AudioMessage)message;
                bindSentVoice(view, voiceLayout, audioMessage);
                break;
            }
            case 2: { //图片
                textLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                ImageMessage imageMessage = (ImageMessage)message;
                // Images carrying this device's terminal id are shown from the local file through
                // bindSentImage. Images from other terminals with the same user type load from the
                // network.
                if (message.getTerminalId() == myTerminalId) {
                    bindSentImage(imageView, imageMessage);
                } else {
                    // Clears any message time left on this recycled view. A thumbnail decode still
                    // running for an earlier own image then finds a null tag in updateThumbnail
                    // and does not overwrite the network image.
                    imageView.setTag(null);
                    bindReceivedImage(imageView, imageMessage);
                }
                break;
            }
        }
    }

    /**
     * Posts to the main thread and applies the bitmap only if the view's tag still equals the
     * message time the decode was started for. A view recycled for another message since then
     * carries another tag and is skipped. A null bitmap shows the default photo.
     */
    private void updateThumbnail(final ImageView imageView, final long time, final Bitmap thumbnail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Object currentTime = imageView.getTag();
                if (currentTime == null || (long)currentTime != time) {
                    return;
                }

                if (thumbnail != null) {
                    imageView.setImageBitmap(thumbnail);
                } else {
                    imageView.setImageResource(R.drawable.default_photo);
                }
            }
        });
    }

    /**
     * 绑定发送的图片消息
     */
    private void bindSentImage(final NetworkImageView imageView, final ImageMessage message) {
        // The tag must be set before the decode thread starts, so that updateThumbnail can tell
        // whether this view still shows the same message.
        imageView.setTag(message.getTime());
        int imageWidth = message.getWidth();
        int imageHeight = message.getHeight();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // Fits the image inside an imageSize square, keeping its aspect ratio and using integer
        // division. Example with imageSize 300: a 400×200 image becomes 300×150 and a 200×400
        // image becomes 150×300. A square image takes the else branch and becomes 300×300.
        if (imageWidth > imageHeight) {
            layoutParams.width = imageSize;
            layoutParams.height = layoutParams.width * imageHeight / imageWidth;
        } else {
            layoutParams.width = imageWidth * imageSize / imageHeight;
            layoutParams.height = imageSize;
        }
        imageView.setLayoutParams(layoutParams);
        // After the first decode the thumbnail is cached on the message, so later binds of the
        // same message set it directly. Until the background decode finishes, the view keeps
        // whatever drawable it already had.
        if (message.getThumbnail() != null) {
            imageView.setImageBitmap(message.getThumbnail());
        } else {
            new Thread() {
                @Override
                public void run() {
                    // Each bind without a cached thumbnail starts a new thread, which decodes the
                    // local file with a limit of 512 off the UI thread.
                    Bitmap bitmap = BitmapUtils.decodeSampled(message.getLocalUrl(), 512);
                    message.setThumbnail(bitmap);
                    updateThumbnail(imageView, message.getTime(), bitmap);
                }
            }.start();
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image list is copied at click time, so the viewer gets the images present
                // right now, together with the start position of the tapped one.
                List<Message2> imageMessages = copyImageMessages();
                Intent intent = new Intent(context, ImageActivity.class);
                intent.putExtra("position", indexOfMessage(message, imageMessages));
                intent.putExtra("messages", (Serializable)imageMessages);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 绑定收到的图片消息
     */
    private void bindReceivedImage(NetworkImageView imageView,  final ImageMessage message) {
        // No tag is set here, unlike in bindSentImage; NetworkImageView loads the URI itself.
        // Sizing uses the same aspect-ratio fit as for sent images.
        String url = message.getImageUri();
        int imageWidth = message.getWidth();
        int imageHeight = message.getHeight();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (imageWidth > imageHeight) {
            layoutParams.width = imageSize;
            layoutParams.height = layoutParams.width * imageHeight / imageWidth;
        } else {
            layoutParams.width = imageWidth * imageSize / imageHeight;
            layoutParams.height = imageSize;
        }
        imageView.setLayoutParams(layoutParams);
        imageView.setImageUri(url);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Message2> imageMessages = copyImageMessages();
                Intent intent = new Intent(context, ImageActivity.class);
                intent.putExtra("position", indexOfMessage(message, imageMessages));
                intent.putExtra("messages", (Serializable)imageMessages);
                context.startActivity(intent);
            }
        });
    }

    /**
     * 绑定收到的语音消息
     */
    private void bindReceivedVoice(final View view, final LinearLayout layout, final AudioMessage message) {
        TextView durationView = ViewFinder.find(view, R.id.left_duration_view);
        // The duration is shown with a trailing apostrophe, so 5 seconds appears as 5'.
        durationView.setText(message.getDuration() + "\'");
        final ImageView voiceIcon = ViewFinder.find(view, R.id.left_voice_icon);
        // The right padding grows with duration so that longer clips get a wider bubble: base +
        // seconds × unit.
        voiceIcon.setPadding(0, 0, audioPaddingBase + message.getDuration() * audioPaddingUnit, 0);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the remote audio URI. The callbacks share the static playingAnimation, so
                // the previous icon stops before this one starts.
                audioPlayer.play(message.getAudioUri(), new AudioPlayer.AudioPlaybackListener() {
                    @Override
                    public void onStart() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                            voiceIcon.clearAnimation();
                        }

                        // The cast requires the icon's drawable to be an AnimationDrawable.
                        playingAnimation = (AnimationDrawable)voiceIcon.getDrawable();
                        playingAnimation.start();
                    }

                    @Override
                    public void onStop() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                            voiceIcon.clearAnimation();
                        }
                    }

                    @Override
                    public void onError() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                            voiceIcon.clearAnimation();
                        }
                    }
                });
            }
        });
    }

    /**
     * 绑定发送的语音消息
     */
    private void bindSentVoice(final View view, LinearLayout layout, final AudioMessage message) {
        TextView durationView = ViewFinder.find(view, R.id.right_duration_view);
        durationView.setText(message.getDuration() + "\'");
        final ImageView voiceIcon = ViewFinder.find(view, R.id.right_voice_icon);
        // Sent bubbles are padded on the left instead, mirroring the received layout.
        voiceIcon.setPadding(audioPaddingBase + message.getDuration() * audioPaddingUnit, 0, 0, 0);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Voice messages from this device's own terminal play from the local file; all
                // others play from the remote URI.
                String url = message.getTerminalId() == myTerminalId ? message.getLocalUrl() : message.getAudioUri();
                audioPlayer.play(url, new AudioPlayer.AudioPlaybackListener() {
                    @Override
                    public void onStart() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                        }

                        playingAnimation = (AnimationDrawable)voiceIcon.getDrawable();
                        playingAnimation.start();
                    }

                    @Override
                    public void onStop() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                        }
                    }

                    @Override
                    public void onError() {
                        if (playingAnimation != null && playingAnimation.isRunning()) {
                            playingAnimation.stop();
                        }

                        // On an error this path also shows a toast saying the voice file was
                        // deleted or cannot be recognised.
                        ToastUtil.show(context, "语音文件已被删除或无法识别");
                    }
                });
            }
        });
    }

    /**
     * 显示时间
     *
     * @param position
     */
    private void bindTimestamp(View view, int position) {
        TextView timeView = ViewFinder.find(view, R.id.time_view);

        boolean showTime; //是否需要显示信息产生的时间
        Message2 message = messages.get(position);
        // The first row, or a list with only one message, always shows the time.
        if (messages.size() <=1 || position == 0) { //只有一条，或者是第一条，显示时间
            showTime = true;
        } else {
            Message2 preMessage = messages.get(position - 1);
            // Times are in seconds, since they are multiplied by 1000 below, so 600 means ten
            // minutes. Example: previous message at 1000 s and this one at 1500 s gives 500, so
            // the header is hidden; this one at 1700 s gives 700, so it is shown.
            if (Math.abs(message.getTime() - preMessage.getTime()) < 600) { //间隔小于十分钟不显示时间
                showTime = false;
            } else {
                showTime = true;
            }
        }

        if (showTime) {
            timeView.setVisibility(View.VISIBLE);
            Format format;
            String day = "";
            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(message.getTime() * 1000);

            // Day labels apply only within the same calendar year and month. A distance of 0, 1 or
            // 2 gives today, yesterday or the day before yesterday; 3 to 6 gives the weekday name;
            // 7 or more shows month and day. Outside the month, the year decides whether the year
            // is printed. Example: today is the 20th and the message is from the 16th, so distance
            // 4 gives the weekday label plus HH:mm.
            if ((today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                    && (today.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))) { //是否同年同月
                int distance = today.get(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH);
                //同年同月且距今天小于7天
                if (distance == 0) {
                    day = "今天 ";
                    format = new SimpleDateFormat("HH:mm");
                } else if(distance == 1) {
                    day = "昨天 ";
                    format = new SimpleDateFormat("HH:mm");
                } else if(distance == 2) {
                    day = "前天 ";
                    format = new SimpleDateFormat("HH:mm");
                } else if(distance < 7){
                    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.MONDAY: {
                            day = "星期一 ";
                        } break;
                        case Calendar.TUESDAY: {
                            day = "星期二 ";
                        } break;
                        case Calendar.WEDNESDAY: {
                            day = "星期三 ";
                        } break;
                        case Calendar.THURSDAY: {
                            day = "星期四 ";
                        } break;
                        case Calendar.FRIDAY: {
                            day = "星期五 ";
                        } break;
                        case Calendar.SATURDAY: {
                            day = "星期六 ";
                        } break;
                        case Calendar.SUNDAY: {
                            day = "星期天 ";
                        } break;
                    }

                    format = new SimpleDateFormat("HH:mm");
                } else {//否则直接显示日期
                    format = new SimpleDateFormat("MM月dd日 HH:mm");
                }
            } else if(today.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {//是否同年
                format = new SimpleDateFormat("MM月dd日 HH:mm");
            } else { //年份不同
                format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            }
            String time = day + format.format(message.getTime() * 1000);
            timeView.setText(time);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused only when it is non-null. Because the view type decides the
        // layout, a recycled view always already has the layout for its type. Every kind of row
        // gets the timestamp, tips included.
        Message2 message = messages.get(position);
        int type = getItemViewType(position);
        if (type == 0) {
            if(convertView == null) {
                // Inflated without a parent, so the root layout's own size attributes are not
                // turned into list layout params.
                convertView = LayoutInflater.from(context).inflate(R.layout.view_chat_right_item, null);
            }
            bindTimestamp(convertView, position);
            bindSentMessage(convertView, message);
        } else if (type == 1) {
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_chat_left_item, null);
            }
            bindTimestamp(convertView, position);
            bindReceivedMessage(convertView, message);
        } else if (type == 2) {
            if(convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_chat_time_item, null);
            }
            bindTimestamp(convertView, position);
            // Tip rows are cast to ContentMessage, so every type-3 message must be of that class.
            ContentMessage contentMessage = (ContentMessage)message;
            TextView textView = ViewFinder.find(convertView, R.id.tip_text_view);
            textView.setText(contentMessage.getContent());
        }

        return convertView;
    }

    /**
     * 回收缩略图
     */
    public void recycleThumbnails() {
        // Recycles each cached image thumbnail. The bitmaps stay referenced by their messages, so
        // image rows must not be bound again after this call.
        if (messages != null) {
            for (Message2 message : messages) {
                if (message.getType() == 2) { //图片
                    ImageMessage imageMessage = (ImageMessage)message;
                    if (imageMessage.getThumbnail() != null) {
                        imageMessage.getThumbnail().recycle();
                    }
                }
            }
        }
    }

    /**
     * 设置消息状态事件
     */
    public void setActionListener(MessageActionListener actionListener) {
        // Only one listener is held; setting another replaces it, and null turns retry clicks off
        // because the click handler checks for null.
        this.actionListener = actionListener;
    }

    /**
     * Receives the failed message when its status icon is tapped.
     */
    public interface MessageActionListener {
        void onMessageAction(Message2 message);
    }
}
