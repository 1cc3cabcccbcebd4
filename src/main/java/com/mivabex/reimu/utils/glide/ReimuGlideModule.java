/*
 * Replaces Glide's loader for GlideUrl to InputStream with one built on the OkHttp client that
 * NetClient provides, so images are fetched through the same client as the app's pages. Glide
 * finds this module by its annotation.
 */
package com.mivabex.reimu.utils.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.mivabex.reimu.repo.remote.NetClient;

import java.io.InputStream;

/**
 * Glide 配置：图片与页面走同一个 OkHttp 客户端（博客域名用 HttpDns 解析）。
 */
@GlideModule
public final class ReimuGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // replace drops Glide's default URL loader rather than adding a second one, so URL images
        // cannot bypass this client.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(NetClient.INSTANCE.provideOkHttpClient()));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // False stops Glide from scanning the manifest for older-style modules.
        return false;
    }
}
