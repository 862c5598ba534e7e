/*
 * Holds one process-wide Volley RequestQueue and ImageLoader, built lazily on the first
 * getInstance from the application context. Every request the queue sends passes through
 * rewriteUrl via HurlStack's UrlRewriter, which swaps scheme and host for the base in the
 * pelnovex.api.url system property when it is set. The ImageLoader issues its requests on the same
 * queue and keeps decoded bitmaps in an in-memory LRU cache keyed by URL.
 */
package au.com.pelnovex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    // When set (e.g. http://127.0.0.1:8080), every request goes to this base instead of the host
    // written in its URL; path and query are kept.
    private static final String API_URL_PROPERTY = "pelnovex.api.url";

    private static VolleySingleton mInstance;
    private final Context mCtx;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private VolleySingleton(Context context) {
        mCtx = context;
        // The queue must exist before the ImageLoader, which is built on it.
        mRequestQueue = getRequestQueue();

        mImageLoader = new ImageLoader(mRequestQueue,
                new ImageLoader.ImageCache() {
                    // in kilobytes: an eighth of what this process may use
                    private final LruCache<String, Bitmap> cache =
                            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                                @Override
                                protected int sizeOf(String key, Bitmap bitmap) {
                                    // Sized in kilobytes to match the capacity: with a 256 MB heap
                                    // the cap is 262144/8 = 32768 KB, and a 1000x1000 ARGB_8888
                                    // bitmap counts 4000000/1024 = 3906 KB, so about eight fit.
                                    return bitmap.getByteCount() / 1024;
                                }
                            };

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            // Synchronized so two first callers cannot build two instances; the application
            // context keeps the singleton from holding on to an activity.
            mInstance = new VolleySingleton(context.getApplicationContext());
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built once; the rewriter is consulted for every request URL the stack opens.
            mRequestQueue = Volley.newRequestQueue(mCtx, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return VolleySingleton.rewriteUrl(originalUrl);
                }
            }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    // "https://host/api/x?a=1" with the property "http://127.0.0.1:8080" gives
    // "http://127.0.0.1:8080/api/x?a=1". Read on every request, so it may be set at any time.
    private static String rewriteUrl(String url) {
        String base = System.getProperty(API_URL_PROPERTY);
        // Unset or empty property, or a null URL, leaves the URL unchanged.
        if (base == null || base.isEmpty() || url == null)
            return url;
        int schemeEnd = url.indexOf("://");
        // A URL without "://" has no host to replace and passes through.
        if (schemeEnd < 0)
            return url;
        int authorityStart = schemeEnd + 3;
        int pathStart = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int idx = url.indexOf(c, authorityStart);
            if (idx >= 0 && idx < pathStart)
                pathStart = idx;
        }
        while (base.endsWith("/"))
            base = base.substring(0, base.length() - 1);
        return base + url.substring(pathStart);
    }

}
