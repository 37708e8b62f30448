/*
 * Starts the loading animation on the main looper when the delayed message from createLoadingView
 * arrives, by setting the loading drawable as the image background and starting it.
 */
package com.mellario.appmanager.activity.listing;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.mellario.appmanager.R;

/** Loading View Handler */
final class LoadingHandler extends Handler {

    final AsyncPage page;
    private final ImageView imageView;

    LoadingHandler(AsyncPage page, Looper looper, ImageView imageView) {
        super(looper);
        this.page = page;
        /** this is the image used for loading */
        this.imageView = imageView;
    }

    @Override
    public final void handleMessage(Message msg) {
        imageView.setBackgroundResource(R.drawable.loading);
        // The cast assumes the loading drawable is an AnimationDrawable; any message starts it.
        AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
        anim.start();
    }
}
