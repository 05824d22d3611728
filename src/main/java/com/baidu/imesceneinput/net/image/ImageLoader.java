/*
 * Thin static wrappers that have Picasso load a file or URL into an ImageView.
 */
package com.baidu.imesceneinput.net.image;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageLoader {
  public static void load(final Context context, File file, ImageView imageView) {
    Picasso
	    .with(context)
	    .load(file)
	    .into(imageView);
  }

  public static void load(final Context context, String url, ImageView imageView) {
    Picasso
	    .with(context)
	    .load(url)
	    .into(imageView);
  }

  /**
   * centerInside with resize scales the image to fit within width by height while keeping its
   * aspect ratio, so neither side exceeds the bounds.
   */
  public static void load(final Context context, String url, int width, int height, ImageView imageView) {
    Picasso
	    .with(context)
	    .load(url)
	    .centerInside()
	    .resize(width, height)
	    .into(imageView);
  }
}
