package com.lorvitec.core.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lorvitec.core.Helper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Decoding and saving of bitmaps on the device.
 */
public class BitmapHelper {

    public static final int JPEG_QUALITY = 90;

    /**
     * Decodes the file at path so that it has at most maxPixels pixels (width * height). A budget
     * of 1 or less keeps the full size. A null, empty or unreadable path gives null.
     */
    public static Bitmap getBitmap(String path, int maxPixels) {
        if (path == null || path.equals("") || !new File(path).isFile())
            return null;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            return null;

        if (maxPixels <= 1)
            return BitmapFactory.decodeFile(path);

        // Halve while a halved image would still hold the budget, then scale the rest of the way
        // exactly.
        int sampleSize = 1;
        while ((long) (bounds.outWidth / (sampleSize * 2)) * (bounds.outHeight / (sampleSize * 2)) >= maxPixels)
            sampleSize *= 2;

        Bitmap bitmap = BitmapFactory.decodeFile(path, getBitmapOptions(sampleSize));
        if (bitmap == null)
            return null;

        long pixels = (long) bitmap.getWidth() * bitmap.getHeight();
        if (pixels <= maxPixels)
            return bitmap;

        double scale = Math.sqrt((double) maxPixels / pixels);
        int width = Math.max(1, (int) (bitmap.getWidth() * scale));
        int height = Math.max(1, (int) (bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }

    /**
     * Writes the bitmap as a JPEG, creating the folder if needed. Returns false on failure.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null)
            return false;

        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null && !folder.exists())
            folder.mkdirs();

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
            return saved;
        } catch (Exception e) {
            Helper.logE(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Helper.logE(e);
                }
            }
        }
    }

    /**
     * Bitmap of a drawable resource. Resources that are not image files (shapes, colours) are
     * drawn onto a bitmap of their intrinsic size.
     */
    public static Bitmap getBitmapResource(Resources res, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap != null)
            return bitmap;

        try {
            Drawable drawable = res.getDrawable(resId);
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            Helper.logE(e);
            return null;
        }
    }

    public static BitmapFactory.Options getBitmapOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return options;
    }
}
