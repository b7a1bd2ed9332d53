// Stand-in for Android-Query's AQuery under its obfuscated name: a(View) = id, b(int) = progress, c(int) = image(res),
// a(String[, d]) = image(url[, options]), b(String) = getCachedFile. A URL loads off the main thread (URLConnection +
// BitmapFactory, kept in the file cache), the progress view shows meanwhile, the fallback drawable shows on failure.
package com.b;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class a_2 {
    private final Context context;
    private View view;
    private View progress;

    public a_2(Context context) {
        this.context = context;
    }

    public a_2 a(View view) {
        this.view = view;
        progress = null;
        return this;
    }

    public a_2 b(int viewId) {
        progress = view != null ? view.getRootView().findViewById(viewId) : null;
        if (progress == null && context instanceof Activity) progress = ((Activity) context).findViewById(viewId);
        return this;
    }

    public a_2 c(int resId) {
        if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
        return this;
    }

    public a_2 a(String url) {
        com.b.b.d options = new com.b.b.d();
        options.a = options.b = true;
        return a(url, options);
    }

    public a_2 a(final String url, final com.b.b.d options) {
        if (!(view instanceof ImageView)) return this;
        final ImageView imageView = (ImageView) view;
        final View progressView = progress;
        if (progressView != null) progressView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(url, options.b);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) imageView.setImageBitmap(bitmap);
                        else if (options.f != 0) imageView.setImageResource(options.f);
                        if (progressView != null) progressView.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
        return this;
    }

    public File b(String url) {
        File file = cacheFile(url);
        return file.exists() ? file : null;
    }

    private File cacheFile(String url) {
        return new File(context.getCacheDir(), "aquery-" + Integer.toHexString(url.hashCode()));
    }

    private Bitmap load(String url, boolean fromFileCache) {
        try {
            File file = cacheFile(url);
            if (!fromFileCache || !file.exists()) {
                URLConnection connection = new java.net.URL(url).openConnection();
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                File part = new File(file.getPath() + ".part");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                if (!part.renameTo(file)) return null;
            }
            return BitmapFactory.decodeFile(file.getPath());
        } catch (Exception e) {
            return null;
        }
    }
}
