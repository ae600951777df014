/*
 * Shows one image message per page in a ViewPager, and tapping any page closes the hosting
 * Activity. Images sent from this device's terminal under user type 0 are decoded from the local
 * file on a background thread, cached on the message and posted back through the main-thread
 * handler. All other images load from their URI through NetworkPhotoView. Every message is cast to
 * ImageMessage, so the list must hold only image messages, as the chat adapter's copied image list
 * does.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import base.ViewFinder;
import app.util.AppPreferences;
import app.util.BitmapUtils;

import com.android.component.views.NetworkPhotoView;
import com.android.component.views.photo.PhotoView;
import com.syvitor.smarthome.R;

import java.util.List;

/**
 * 类功能描述:查看聊天图片分页adapter.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private Context context;
    private List<Message2> messages;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int myTerminalId;

    public PhotoPagerAdapter(Context context, List<Message2> messages) {
        this.context = context;
        this.messages = messages;

        SharedPreferences preferences = AppPreferences.getPreferences(context);
        // Defaults to -1 when no terminal id is stored, and is compared against each message's
        // terminal id to pick local or network loading.
        myTerminalId = preferences.getInt("terminalId", -1);
    }

    private void updateThumbnail(final ImageView imageView, final long time, final Bitmap thumbnail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // loadThumbnail always sets the tag before starting a decode, so it is unboxed
                // here without a null check. A view bound to another message since then carries a
                // different time and is skipped.
                long currentTime = (long)imageView.getTag();
                if (currentTime != time) {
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

    private void loadThumbnail(final ImageView imageView, final ImageMessage message) {
        // Set before the decode starts so that updateThumbnail can check it. The decode limit of
        // 2048 is larger than the chat rows' 512, and the result is cached on the message for
        // later pages.
        imageView.setTag(message.getTime());
        if (message.getThumbnail() != null) {
            imageView.setImageBitmap(message.getThumbnail());
        } else {
            new Thread() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapUtils.decodeSampled(message.getLocalUrl(), 2048);
                    message.setThumbnail(bitmap);
                    updateThumbnail(imageView, message.getTime(), bitmap);
                }
            }.start();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Message2 message = messages.get(position);
        // Inflated without a parent and added to the container at the end. The view itself is
        // returned as the page key.
        View view = LayoutInflater.from(context).inflate(R.layout.view_photo_item, null);
        //接收到的图片
        final NetworkPhotoView networkPhotoView = ViewFinder.find(view, R.id.network_photo_view);
        //发送的图片
        PhotoView photoView = ViewFinder.find(view, R.id.photo_view);

        // Only user type 0 combined with this device's terminal id reads the local file; every
        // other combination loads from the network URI.
        if (message.getUserType() == 0) {
            if (message.getTerminalId() == myTerminalId) { //自己的消息
                networkPhotoView.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);
                loadThumbnail(photoView, (ImageMessage)message);
                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity)context).finish();
                    }
                });
            } else {
                networkPhotoView.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.GONE);
                ImageMessage imageMessage = (ImageMessage)message;
                networkPhotoView.setImageUri(imageMessage.getImageUri());
                networkPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((Activity)context).finish();
                    }
                });
            }
        } else {
            networkPhotoView.setVisibility(View.VISIBLE);
            photoView.setVisibility(View.GONE);
            ImageMessage imageMessage = (ImageMessage)message;
            networkPhotoView.setImageUri(imageMessage.getImageUri());
            networkPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity)context).finish();
                }
            });
        }

        container.addView(view);
        return view;
    }

    /**
     * 回收缩略图
     */
    public void recycleThumbnails() {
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

    @Override
    public boolean isViewFromObject(View v, Object o) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return v == o;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all pages on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }
}
