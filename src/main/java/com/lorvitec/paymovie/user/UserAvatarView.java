package com.lorvitec.paymovie.user;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.lorvitec.core.Helper;
import com.lorvitec.core.tool.BitmapHelper;
import com.lorvitec.core.view.LoadingImageView;
import com.lorvitec.paymovie.R;

/**
 * A round user picture. The file name is loaded from the image host, or from the media folder
 * when it is a local copy; an empty name shows the grey placeholder circle.
 */
public class UserAvatarView extends LoadingImageView {

    Path clipPath = new Path();

    public UserAvatarView(Context context) {
        super(context);
        init();
    }

    public UserAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Set after the super constructor, which clears the background.
        setBackgroundResource(R.drawable.user_avatar_placeholder);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void reloadUI(String avatarFileName) {
        reloadUI(avatarFileName, false);
    }

    /**
     * fromSDCard reads the local thumbnail THUMBNAIL_ + name in the media folder, as
     * FeaturedImageView does.
     */
    public void reloadUI(String avatarFileName, boolean fromSDCard) {
        if (avatarFileName == null || avatarFileName.isEmpty()) {
            // Clearing the tag lets the same name load again later.
            setTag(null);
            clearImage();
            return;
        }
        if (fromSDCard) {
            setTag(null);
            clearImage();
            setImageBitmap(BitmapHelper.getBitmap(Helper.getExternalMediaFolderPath() + "THUMBNAIL_" + avatarFileName, 1));
        } else {
            loadImage(avatarFileName);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
