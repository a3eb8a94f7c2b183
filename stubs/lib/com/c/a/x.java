package com.c.a;

import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;

/**
 * Bridge for the shrunk name of Picasso's RequestCreator, the request that t.a(...) returns.
 */
public class x {

    private final RequestCreator request;

    x(RequestCreator request) {
        this.request = request;
    }

    /**
     * Resizes the image to the target view's size.
     */
    public x a() {
        request.fit();
        return this;
    }

    /**
     * Crops the image to fill the size.
     */
    public x d() {
        request.centerCrop();
        return this;
    }

    /**
     * Scales the image to fit inside the size.
     */
    public x e() {
        request.centerInside();
        return this;
    }

    /**
     * Drawable shown while the image loads.
     */
    public x a(int placeholderResId) {
        request.placeholder(placeholderResId);
        return this;
    }

    /**
     * Loads the image into the view.
     */
    public void a(ImageView target) {
        request.into(target);
    }
}
