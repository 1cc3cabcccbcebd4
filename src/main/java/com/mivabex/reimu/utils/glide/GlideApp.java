package com.mivabex.reimu.utils.glide;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Glide 入口，返回 {@link GlideRequests}，其请求为 {@link GlideRequest}。
 */
public final class GlideApp {
    private GlideApp() {
    }

    // Glide hands out GlideRequests because GeneratedAppGlideModuleImpl gives it their factory.
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // This cast holds only while Glide is configured with this app's module. Otherwise it
        // throws ClassCastException.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        // The request follows the lifecycle of the view's fragment or activity.
        return (GlideRequests) Glide.with(view);
    }
}
