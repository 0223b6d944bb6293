package com.game.ui.login.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point that hands out the app's GlideRequests. Glide builds its request managers through
 * the factory in com.bumptech.glide.GeneratedAppGlideModuleImpl, so every manager it returns is a
 * GlideRequests.
 */
public final class GlideApp {

    private GlideApp() {

    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
