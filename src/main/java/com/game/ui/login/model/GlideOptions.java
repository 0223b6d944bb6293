package com.game.ui.login.model;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's request options type. GlideRequests stores every RequestOptions it is given as one of
 * these.
 */
public final class GlideOptions extends RequestOptions {

}
