/*
 * Resolves an image URL to a Bitmap through three tiers: a process-wide map of soft references, a
 * blob column in the AppPromotionTable content provider, and an HTTP download run on an AsyncTask.
 * loadBitmap and loadSmallBitmap return a hit at once and otherwise return null, so the downloaded
 * result arrives later through BitmapCallback from the task's onPostExecute. Both loaders and both
 * tasks share the static loadingUrls list. A URL enters it just before a task starts and leaves it
 * after the callback, so a URL already in the list does not start a second task. Downloaded bytes
 * are written back to the provider, so later calls are served from the database tier.
 */
package com.quararex.youni.modules.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.quararex.youni.providers.AppPromotionContracts.AppPromotionTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 后台下载图片并缓存的工具类。本类有两个方法： {@link #loadBitmap(Context, String, boolean,
 * BitmapCallback, boolean)} 和 {@link #loadSmallBitmap(Context, String, BitmapCallback)}
 * 在调用上面两个方法加载图片时，会先在cache(ConcurrentHashMap<String, SoftReference<Bitmap>>)里
 * 根据url查找，如果有图片则直接从cache中拿出来，否则从数据库中查找进行查找，如果数据库中没有的话，就会把图片从网络上下载后
 * 缓存到数据库中、存到cache中，最后通过回调接口返回。 如果不需要回调，请将回调参数设置为null
 */
public final class BitmapLoader {

    /**
     * Keyed by image URL. Values are soft references, so the garbage collector may clear a bitmap
     * under memory pressure; get() then returns null and the loaders fall through to the database.
     * Both loaders write to this one map, so a URL has a single cached bitmap whichever loader
     * stored it. Entries are only put in this class, never removed.
     */
    private static ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

    /**
     * URLs with a download task in flight. ArrayList is not thread-safe, so every access is
     * synchronized on the list itself. Entries are removed in onPostExecute, which AsyncTask runs
     * on the main thread.
     */
    private static ArrayList<String> loadingUrls = new ArrayList<String>();

    /**
     * Receives the result of a background load; bitmap is null when the download or decode failed.
     * It is called only when a task was started, never for a cache or database hit.
     */
    public static interface BitmapCallback {
        void onBitmapLoaded(String url, Bitmap bitmap);
    }

    /**
     * 加载图片<br>
     * 1.如果cache中有图片的话，直接从cache中拿出来这张图片返回<br>
     * 2.如果没cache的话，会从数据库中查找，如果没有图片则开启一个task去后台下载图片，最后通过callback返回<br>
     * 以后调用的话，直接从数据库里取了<br>
     * * 3.如果数据库中有图片的话，直接从数据库中拿出来并返回，此外，cache也会被刷新
     * 
     * @param url
     *            url
     * @param callback
     *            回调方法，Activity等实现BitmapCallback接口，可以在
     *            {@link BitmapCallback#onBitmapLoaded(String, Bitmap)}方法中做相关操作
     * @param altColumn
     *            是否使用备用column，true:使用备用column(column名为"e_d4"), false: 使用默认column
     *            (column名为"i_u")
     * @return 如果有图片，返回图片，否则返回null
     */
    public static Bitmap loadBitmap(Context context, String url, boolean preferGIF,
            BitmapCallback callback, boolean altColumn) {
        // Cache tier. A soft reference that has been cleared yields null here, and the lookup
        // falls through to the database.
        if (bitmapCache.containsKey(url)) {
            SoftReference<Bitmap> bitmapRef = bitmapCache.get(url);
            Bitmap bitmap = bitmapRef.get();
            if (bitmap != null) {
                return bitmap;
            }
        }
        String where;
        String[] projection;
        // altColumn picks the column pair: the URL is matched on e_d4 and the blob is read from
        // e_d7, otherwise it is matched on i_u and read from i_d. ImageDownloadTask writes back by
        // the same flag, so lookup and write-back stay on the same pair.
        if (altColumn) {
            where = "e_d4 = ?";
            projection = new String[] {"e_d7"};
        } else {
            where = "i_u = ?";
            projection = new String[] {"i_d"};
        }
        // Only the first matching row is read. A null blob or bytes that fail to decode fall
        // through to the network path instead of returning.
        Cursor c = context.getContentResolver().query(AppPromotionTable.uri, projection, where, new String[] {
            url
        }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    byte[] blob = c.getBlob(0);
                    if (blob != null) {
                        Bitmap bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        // Cached before returning, so the next call for this URL is served from
                        // memory without a query.
                        if (bm != null) {
                            // 设置屏幕密度
                            bm.setDensity(320);
                            bitmapCache.put(url, new SoftReference<Bitmap>(bm));
                            return bm;
                        }
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released on both the early return and the
                // fall-through.
                c.close();
            }
        }
        // Checked before asking ConnectivityManager, so repeated calls for a URL already
        // downloading return null cheaply. The test is repeated below under the same lock because
        // another thread may add the URL between the two blocks.
        synchronized (loadingUrls) {
            if (loadingUrls.contains(url)) {
                // 表示已经有task在加载这张图片了，所以这里直接跳过
                return null;
            }
        }

        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        // With no usable network, no task starts and the URL is not recorded, so a later call
        // tries the download again from scratch.
        if (ni != null && ni.isAvailable()) {
            synchronized (loadingUrls) {
                if (loadingUrls.contains(url)) {
                    return null;
                }
                // The test and the add share one lock, so two callers cannot both start a task for
                // the same URL.
                loadingUrls.add(url);
            }

            // The application context keeps the task from holding an Activity. The URL is passed
            // twice: params[0] is the value matched in the where clause, and params[1] is the
            // address fetched and the cache key.
            new ImageDownloadTask(context.getApplicationContext(), callback, altColumn)
                    .execute(url, url);
        }
        return null;
    }

    /**
     * 加载小图，根据url判断是否有小图
     * 1.如果cache中有小图的话，直接从cache中拿出来这张图片返回<br>
     * 2.如果没cache的话，会从数据库中查找，如果没有图片则开启一个task去后台下载小图，最后通过callback返回<br>
     * 以后调用的话，直接从数据库里取了<br>
     * * 3.如果数据库中有小图的话，直接从数据库中拿出来并返回，此外，cache也会被刷新
     * 
     * @return 如果有图片，返回图片，否则返回null
     */
    public static Bitmap loadSmallBitmap(Context context, String url, BitmapCallback callback) {
        // A null URL skips every tier and returns null with no callback.
        if (url != null) {
            if (bitmapCache.containsKey(url)) {
                SoftReference<Bitmap> bitmapRef = bitmapCache.get(url);
                Bitmap bitmap = bitmapRef.get();
                if (bitmap != null) {
                    return bitmap;
                }
            }
            // Small images use their own columns, matched on s_i_u and read from s_i_d. Unlike
            // loadBitmap, the decoded bitmap keeps its default density.
            String[] projection = new String[] {"s_i_d"};
            Cursor c = context.getContentResolver().query(AppPromotionTable.uri, projection,
                    "s_i_u = ?", new String[] {
                        url
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        byte[] blob = c.getBlob(0);
                        if (blob != null) {
                            Bitmap bm = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                            if (bm != null) {
                                bitmapCache.put(url, new SoftReference<Bitmap>(bm));
                                return bm;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }
            synchronized (loadingUrls) {
                if (loadingUrls.contains(url)) {
                    // 表示已经有task在加载这张图片了，所以这里直接跳过
                    return null;
                }
            }
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connManager.getActiveNetworkInfo();
            if (ni != null && ni.isAvailable()) {
                synchronized (loadingUrls) {
                    if (loadingUrls.contains(url)) {
                        return null;
                    }
                    loadingUrls.add(url);
                }
                new SmallImageDownloadTask(context.getApplicationContext(), callback).execute(url);
            }
        }
        return null;
    }

    /**
     * doInBackground downloads, decodes, caches and stores the image; onPostExecute delivers it
     * and releases the URL. url is the where-clause value, and cacheKey is the fetched address and
     * the key in bitmapCache and loadingUrls.
     */
    @SuppressWarnings("unchecked")
    private static final class ImageDownloadTask extends AsyncTask {

        private String url;

        private String cacheKey;

        private Context context;

        private BitmapCallback listener;

        private boolean altColumn;

        ImageDownloadTask(Context context, BitmapCallback listener, boolean altColumn) {
            this.context = context;
            this.listener = listener;
            this.altColumn = altColumn;
        }

        /**
         * An OutOfMemoryError during decode is caught and treated as a failed decode, returning
         * null. The provider is updated only after a successful decode, so bytes that cannot be
         * decoded are not stored. If no row matches, the update changes nothing and the bitmap
         * lives only in memory.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            String url = (String) params[0];
            this.url = url;

            cacheKey = (String) params[1];
            byte[] data = downloadBytes(cacheKey);
            if (data != null) {
                Bitmap bm = null;
                try {
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bm != null) {
                    // 设置屏幕密度
                    bm.setDensity(320);
                    bitmapCache.put(cacheKey, new SoftReference<Bitmap>(bm));

                    String where;
                    ContentValues cv = new ContentValues();
                    if (altColumn) {
                        where = "e_d4 = ?";
                        // When the two keys are equal, the bytes go into the column loadBitmap
                        // reads (e_d7 or i_d). A different cacheKey targets e_d8 or g_i_d instead.
                        if (cacheKey.equals(url)) {
                            cv.put("e_d7", data);
                        } else {
                            cv.put("e_d8", data);
                        }
                    } else {
                        where = "i_u = ?";
                        if (cacheKey.equals(url)) {
                            cv.put("i_d", data);
                        } else {
                            cv.put("g_i_d", data);
                        }
                    }
                    context.getContentResolver().update(AppPromotionTable.uri, cv, where,
                            new String[] {
                                url
                            });
                    return bm;
                }
            }
            return null;
        }

        /**
         * The callback fires before the URL leaves loadingUrls. A retry issued from inside the
         * callback after a failure therefore returns null without starting a new task.
         */
        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            if (listener != null) {
                listener.onBitmapLoaded(url, bitmap);
            }
            synchronized (loadingUrls) {
                loadingUrls.remove(cacheKey);
            }
        }

    }

    /**
     * Same flow as ImageDownloadTask, keyed only by url, writing the bytes to s_i_d of rows whose
     * s_i_u equals the URL.
     */
    @SuppressWarnings("unchecked")
    private static final class SmallImageDownloadTask extends AsyncTask {

        private String url;

        private Context context;

        private BitmapCallback listener;

        SmallImageDownloadTask(Context context, BitmapCallback listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            String url = (String) params[0];
            this.url = url;
            byte[] data = downloadBytes(url);
            if (data != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bm != null) {
                    bitmapCache.put(url, new SoftReference<Bitmap>(bm));
                    String where = "s_i_u = ?";
                    ContentValues cv = new ContentValues();
                    cv.put("s_i_d", data);
                    context.getContentResolver().update(AppPromotionTable.uri, cv, where,
                            new String[] {
                                url
                            });
                    return bm;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            if (listener != null) {
                listener.onBitmapLoaded(url, bitmap);
            }
            synchronized (loadingUrls) {
                loadingUrls.remove(url);
            }
        }
    }

    /**
     * Reads the whole response body into memory, with 30-second connect and read timeouts. It
     * returns null on a malformed URL or any IOException, including the one getInputStream throws
     * for an HTTP error status.
     */
    private static byte[] downloadBytes(String imageUrl) {
        InputStream in = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30 * 1000 /* milliseconds */);
            connection.setReadTimeout(30 * 1000 /* milliseconds */);
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;
            // The loop ends when read returns -1 at end of stream. With a non-empty buffer, read
            // does not return 0, so the > 0 test does not stop early.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
