package de.lorvenix.gba.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

public class ImageLoader {

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void load(ImageView view, String url, boolean crossFade) {
        DrawableRequestBuilder<String> request = Glide.with(context).load(url);
        (crossFade ? request.crossFade() : request.dontAnimate()).into(view);
    }
}
