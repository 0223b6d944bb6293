/*
 * Marks the app-wide Glide module, from which Glide generates its GlideApp entry point.
 */
package com.game.ui.login.model;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class ApplicationGlideModule extends AppGlideModule { }
