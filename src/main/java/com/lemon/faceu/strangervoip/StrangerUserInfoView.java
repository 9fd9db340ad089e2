/*
 * Shows a stranger's avatar, name and gender icon. The avatar comes from the image cache, from a
 * download, or from a gendered placeholder. setAvatar and setSex share the stored sex and avatar
 * URL. While no avatar bitmap is available, the placeholder follows the sex value, so calling
 * setSex after setAvatar still updates an empty-URL avatar. Downloaded bitmaps are applied through
 * a handler on the main looper.
 */
package com.lemon.faceu.strangervoip;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.view.CircleImageView;
import com.lemon.faceuoversea.R;

public class StrangerUserInfoView extends RelativeLayout {

    View emptyView;

    CircleImageView avatarView;
    TextView nameText;
    ImageView sexIcon;

    int sex;
    String avatarUrl;
    /**
     * Handler bound to the main looper, used to apply downloaded bitmaps on the UI thread.
     */
    Handler mainHandler;

    public StrangerUserInfoView(final Context context) {
        this(context, null);
    }

    public StrangerUserInfoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_stranger_user_info, this);
        avatarView = (CircleImageView) findViewById(R.id.iv_stranger_user_info_avatar);
        nameText = (TextView) findViewById(R.id.tv_stranger_user_info_name);
        sexIcon = (ImageView) findViewById(R.id.iv_stranger_user_info_sex_icon);

        emptyView = findViewById(R.id.info_empty_view);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void showEmptyView() {
        emptyView.setVisibility(VISIBLE);
    }

    /**
     * Without a URL, the placeholder is shown. A cache hit is shown at once. On a miss, the
     * placeholder is shown first and replaced when the download completes.
     */
    public void setAvatar(final String avatarUrl) {
        this.avatarUrl = avatarUrl;

        if (StringUtils.isEmpty(avatarUrl)) {
            setDefaultAvatar();
        } else {
            final Bitmap bitmap = AppContext.getCache().get(avatarUrl, ImageOptions.getDefault(), null);
            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            } else {
                setDefaultAvatar();
                setUpAvatarWithoutCache(avatarUrl);
            }
        }
    }

    // Downloads the avatar and applies it on the main thread.
    void setUpAvatarWithoutCache(final String avatarUrl) {
        ImageDownloader.getInstance().loadBitmap(avatarUrl, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
            @Override
            public void onBitmapLoaded(final String s, final Bitmap bitmap) {
                // Posting to the main looper means the view is touched only on the UI thread,
                // whatever thread delivers the callback. A null bitmap leaves the placeholder in
                // place.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            avatarView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void setName(final String name) {
        nameText.setText(name);
    }

    /**
     * Values other than 1 and 2 leave the current gender icon unchanged.
     */
    public void setSex(final int sex) {
        this.sex = sex;

        if (this.sex == 1) {
            sexIcon.setImageResource(R.drawable.ic_user_info_male_small);
        } else if (this.sex == 2) {
            sexIcon.setImageResource(R.drawable.ic_user_info_female_small);
        }

        // The placeholder depends on sex, so it is redrawn when sex changes and no avatar URL is
        // set.
        if (StringUtils.isEmpty(avatarUrl)) {
            setDefaultAvatar();
        }
    }

    /**
     * Picks the placeholder from the stored sex: 1 male, 2 female, and any other value a neutral
     * image.
     */
    void setDefaultAvatar() {
        switch (sex) {
            case 1:
                avatarView.setImageResource(R.drawable.chat_avatar_male);
                break;
            case 2:
                avatarView.setImageResource(R.drawable.chat_avatar_female);
                break;
            default:
                avatarView.setImageResource(R.drawable.chat_avatar_no);
                break;
        }
    }
}
