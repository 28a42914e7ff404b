/*
 * Image helpers: rotateBitmap returns a rotated bitmap and recycles the input when a different
 * bitmap came back, and formatFileSize renders a byte count in binary units. The two load methods
 * queue a Glide request into an ImageView through the application-level RequestManager. They reset
 * its default options each time, so the placeholder, error image and video frame time set here
 * also apply to later loads through that manager. loadImageWithTransform adds a rounded-corner
 * transformation on top.
 */
package com.lantetra.iRecord.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.lantetra.apps.irecord.R;

import java.text.DecimalFormat;

public class ImageUtils {

    /**
     * Rotates the full bitmap, and createBitmap works out the new bounds, so a 90 degree turn of a
     * 200x100 bitmap yields 100x200; null input returns null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        if (null == bitmap) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        mtx.setRotate(degree);

        Bitmap newBmp = Bitmap.createBitmap(bitmap,0,0, w, h,mtx,false);

        // createBitmap can hand back the source itself, so the input is recycled only when a
        // distinct bitmap came back and the returned one is never recycled here.
        if (newBmp.equals(bitmap)) {
            return newBmp;
        } else {
            bitmap.recycle();
            return newBmp;
        }

    }

    /**
     * 转换文件大小
     */
    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("####.00");
        String fileSizeString;
        // Thresholds are powers of 1024: 1536 becomes 1536 / 1024 = 1.5, formatted as "1.50KB",
        // while anything below 1024 keeps the raw count, so 512 gives "512bytes".
        if (fileS < 1024) {
            fileSizeString = fileS + "bytes";
        } else if (fileS < 1048576) {
            fileSizeString = df.format(fileS / 1024.0f) + "KB";
        } else if (fileS < 1073741824) {
            fileSizeString = df.format(fileS / 1024.0f / 1024.0f) + "MB";
        } else if (fileS < 1099511627776L) {
            fileSizeString = df.format(fileS / 1024.0f / 1024.0f / 1024.0f) + "GB";
        } else {
            // Counts of 1024^4 and above are not scaled further and yield this fixed text.
            fileSizeString = "size: error";
        }
        return fileSizeString;
    }

    public static void loadImage(Context context, ImageView imageView, Uri uri) {
        // 获取 requestManager
        RequestManager requestManager = Glide.with(context.getApplicationContext());
        // frame(4000000L) asks Glide for the video frame at 4,000,000 microseconds, that is 4
        // seconds in, when the Uri points to a video.
        requestManager.setDefaultRequestOptions(new RequestOptions()
                .frame(4000000L)
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round));

        // 获取 requestBuilder
        RequestBuilder<Drawable> requestBuilder = requestManager.load(uri);
        requestBuilder.thumbnail(0.1f);
        // 塞入并加载图片
        requestBuilder.into(imageView);
    }

    public static void loadImageWithTransform(Context context, ImageView imageView, Uri uri, int radius) {
        // Glide's RoundedCorners takes the radius in pixels and rejects a radius that is not
        // greater than zero.
        RequestOptions transform = RequestOptions.bitmapTransform(new RoundedCorners(radius));
        RequestManager requestManager = Glide.with(context.getApplicationContext());
        requestManager.setDefaultRequestOptions(new RequestOptions()
                .frame(4000000L)
                .placeholder(R.mipmap.ic_launcher_round)
                .error(R.mipmap.ic_launcher_round));
        // 获取 requestBuilder
        RequestBuilder<Drawable> requestBuilder = requestManager.load(uri);
        requestBuilder.thumbnail(0.1f);
        // 塞入并加载图片
        requestBuilder.apply(transform).into(imageView);
    }
}
