/*
 * Registers a Glide loader that reads Firebase Storage references as image input streams, so Glide
 * can load photos straight from a StorageReference. The @GlideModule annotation lets Glide's
 * annotation processor find this module.
 */
package com.minonor.visited.photos;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

@GlideModule
public class MyAppGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append keeps Glide's existing loaders and adds this one after them.
        registry.append(StorageReference.class, InputStream.class, new FirebaseImageLoader.Factory());
    }
}
