package com.c.a;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;

/**
 * Bridge for the shrunk name of the image loader Picasso.
 */
public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    /**
     * The shared loader.
     */
    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    /**
     * A request for the image at the given Uri.
     */
    public x a(Uri uri) {
        return new x(picasso.load(uri));
    }

    /**
     * A request for the given drawable resource.
     */
    public x a(int resourceId) {
        return new x(picasso.load(resourceId));
    }
}
