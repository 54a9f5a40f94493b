// Stand-in for the torrotra ad SDK's image loader (com.torrotra.sdk.ling.ic.bh.image.ImageLoaderImp): fetches nothing, so the views keep the layout's placeholders.
package com.torrotra.sdk.ling.ic.bh.image;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoaderImp {
    public ImageLoaderImp(Context context, String tag) {
    }

    public void loadImage(String url, ImageView view) {
    }

    public void loadIcon(String url, ImageView view) {
    }
}
