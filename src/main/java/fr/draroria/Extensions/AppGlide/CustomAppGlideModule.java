/*
 * Registers one model loader with Glide's registry so an ApplicationInfo can be loaded into a
 * Drawable. The factory builds an AppIconLoader holding the module's Context, and that loader's
 * fetcher asks the PackageManager for the app's icon and hands it straight to Glide's callback.
 * Icons are keyed by package name only.
 */
package fr.draroria.Extensions.AppGlide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;

/**
 * The app's Glide module: Glide's annotation processor makes GlideApp from it. It also lets Glide
 * load the icon of an installed app from its ApplicationInfo (the share sheet's app list).
 */
@GlideModule
public class CustomAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull final Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // append places this loader after any already registered for ApplicationInfo. teardown has
        // nothing to release because each loader only holds the Context.
        registry.append(ApplicationInfo.class, Drawable.class, new ModelLoaderFactory<ApplicationInfo, Drawable>() {
            @NonNull
            @Override
            public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new AppIconLoader(context);
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static class AppIconLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final Context context;

        AppIconLoader(Context context) {
            this.context = context;
        }

        @Override
        public LoadData<Drawable> buildLoadData(@NonNull final ApplicationInfo info, int width, int height, @NonNull Options options) {
            // The cache key is the package name alone, so width, height and options do not change
            // it, and two ApplicationInfo objects of one package share a cached icon.
            return new LoadData<>(new ObjectKey(info.packageName), new DataFetcher<Drawable>() {
                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
                    // The icon is fetched synchronously in one call and reported as ready; this
                    // fetcher never calls onLoadFailed.
                    callback.onDataReady(context.getPackageManager().getApplicationIcon(info));
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @NonNull
                @Override
                public Class<Drawable> getDataClass() {
                    return Drawable.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    return DataSource.LOCAL;
                }
            });
        }

        @Override
        public boolean handles(@NonNull ApplicationInfo info) {
            // Every ApplicationInfo is accepted, so Glide never skips this loader for one.
            return true;
        }
    }
}
