/*
 * Decodes drawable resources into 16-bit bitmaps and wraps them in views. The result is either a
 * centered ImageView or a full-size FrameLayout with a background color that holds one. Both view
 * builders share createLowMemoryBitmap, and when decoding yields null the view is returned without
 * an image.
 */
package com.baidu.imesceneinput.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.imesceneinput.R;

public class BitmapUtil {

    public static Bitmap createLowMemoryBitmap(Resources resObj, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        // The purgeable and shareable flags let older Android versions free and re-decode the
        // pixel data under memory pressure; newer versions ignore them.
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // RGB_565 stores 2 bytes per pixel and no alpha. A 1000x500 image takes 1,000,000 bytes
        // instead of 2,000,000 with ARGB_8888, and transparent areas lose their transparency.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(resObj, resId, opts);
    }

    public static ImageView createImageView(Resources resObj, int resId, Context ctx) {
        ImageView iv = new ImageView(ctx);
        // These are FrameLayout params with center gravity, so the gravity only takes effect when
        // the parent is a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        iv.setLayoutParams(layoutParams);

        Bitmap bitmap = createLowMemoryBitmap(resObj, resId);
        // decodeResource returns null when the resource cannot be decoded, and the view is then
        // returned empty.
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }

        // CENTER_CROP scales the image to cover the view's bounds and crops whatever overflows.
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return iv;
    }

    public static View createBitmapLayout(Resources resObj, int resId, Context ctx) {
        FrameLayout layout = new FrameLayout(ctx);
        // The layout fills its parent and paints a fixed color behind the image, so any area the
        // image leaves uncovered shows that color.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        layout.setBackgroundResource(R.color.color_explan_background);

        ImageView iv = new ImageView(ctx);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Bitmap bitmap = createLowMemoryBitmap(resObj, resId);

        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        }

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(iv);
        return layout;
    }
}
