/*
 * Loads cash-style pictures and contact photos into CashView widgets, keeping decoded bitmaps in
 * weak-reference caches that the garbage collector may clear. loadCashImage attaches one
 * LoadCashImageTask to the view's CashStyle. That task decodes a file under CASH_DIR, downloading
 * it there first when it is absent or unreadable. It then caches the bitmap under the URL's last
 * path segment and hands it to every view still bound to the task. Views asking for a URL already
 * in flight join that task, while a view switching to another URL cancels its old one.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.quararex.qp.api3.CompatAsyncTask;
import com.quararex.youni.AppContext;
import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.contact2.ContactFinder;
import com.quararex.youni.utils.AccountUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 圈钱图片的加载与缓存
 */
public final class CashImageLoader {
    /**
     * Created lazily by getInstance; the private constructor keeps it the only instance.
     */
    private static CashImageLoader instance;
    /**
     * Download folder on external storage; each image is stored under its URL's last path segment,
     * as getCashFile builds it.
     */
    public static final String CASH_DIR = Environment.getExternalStorageDirectory() + File.separator + "youni"
            + File.separator + "cash";

    /**
     * Created by the first showCashImage that finds a contact and dropped by release, so it is
     * null in between.
     */
    private ContactPhotoLoader imageLoader;

    /**
     * Decoded drawables by resource id; once a weak value is collected, getResourceBitmap decodes
     * the resource again.
     */
    private ConcurrentHashMap<Integer, WeakReference<Bitmap>> resourceBitmapCache = new ConcurrentHashMap<Integer, WeakReference<Bitmap>>();
    /**
     * Keyed by file name when filled by the load task, or by whatever key cacheBitmap is given.
     */
    private ConcurrentHashMap<String, WeakReference<Bitmap>> urlBitmapCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();

    private CashImageLoader() {

    }

    public static CashImageLoader getInstance() {
        if (instance == null) {
            instance = new CashImageLoader();
        }
        return instance;
    }

    /**
     * Both branches can apply: the own-number badge is set first, then a matching contact's photo
     * is requested by contact id through the shared photo loader.
     */
    public final void showCashImage(CashView v, String remoteNumber) {
        if (AccountUtils.isSelfNumber(remoteNumber)) {
            v.setBadge(PersonInfoManager.getSpritePhoto(true));
        }
        ContactFinder.ContactInfo2 contact = ContactFinder.findContact(remoteNumber);
        if (contact != null) {
            if (imageLoader == null) {
                imageLoader = new ContactPhotoLoader(AppContext.getInstance(), 0, true);
            }
            imageLoader.setPhoto(v, contact.id, 0);
        }
    }

    /**
     * The next showCashImage builds a fresh loader, so calling this does not end later use.
     */
    public final void release() {
        if (imageLoader != null) {
            imageLoader.release();
            imageLoader = null;
        }
    }

    /**
     * A hit needs both an entry and a live referent; a cleared reference or a null decode falls
     * through to decoding again and replaces the entry.
     */
    public final Bitmap getResourceBitmap(Context context, int resourceId) {
        if (resourceBitmapCache.containsKey(resourceId)) {
            WeakReference<Bitmap> bitmapRef = resourceBitmapCache.get(resourceId);
            if (bitmapRef != null) {
                Bitmap bmp = bitmapRef.get();
                if (bmp != null) {
                    return bmp;
                }
            }
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resourceId, opts);
        resourceBitmapCache.put(resourceId, new WeakReference<Bitmap>(bmp));
        return bmp;
    }

    /**
     * Looks up by file name, so "a/b/c.png" and "x/c.png" share the entry "c.png"; returns null
     * when absent or already collected.
     */
    public final Bitmap getCachedBitmap(String cashUrl) {
        WeakReference<Bitmap> bitmapRef = urlBitmapCache.get(getFileName(cashUrl));
        if (bitmapRef != null) {
            Bitmap bmp = bitmapRef.get();
            if (bmp != null) {
                return bmp;
            }
        }
        return null;
    }


    /**
     * Unlike getCachedBitmap, the key is used as given, matching entries put by cacheBitmap.
     */
    public final Bitmap getCachedBitmapByKey(String cashUrl) {
        WeakReference<Bitmap> bitmapRef = urlBitmapCache.get(cashUrl);
        if (bitmapRef != null) {
            Bitmap bmp = bitmapRef.get();
            if (bmp != null) {
                return bmp;
            }
        }
        return null;
    }

    /**
     * The key is stored unchanged; pass the file name if getCachedBitmap should find it.
     */
    public final void cacheBitmap(String cashUrl, Bitmap bmp) {
        urlBitmapCache.put(cashUrl, new WeakReference<Bitmap>(bmp));
    }

    /**
     * One task is tracked per CashStyle: a call for the URL already in flight only registers this
     * view, otherwise a fresh task replaces the old one.
     */
    public final void loadCashImage(Context context, String cashUrl, CashView cashView) {
        LoadCashImageTask previousTask = findLoadTask(cashView);
        boolean startNewTask = true;
        if (previousTask != null && previousTask.getStatus() != AsyncTask.Status.FINISHED) {
            // 当前oldTask未下载完成
            if (previousTask.url == null || !previousTask.url.equals(cashUrl)) {
                // 当前oldTask不是在下载相同的url
                previousTask.cancel(true);
            } else {
                // Joining avoids a second download; addView ignores a view already registered.
                previousTask.addView(cashView);
                startNewTask = false;
            }
        }
        if (startNewTask) {
            // Without a bound CashStyle there is nowhere to record the task, so nothing is loaded.
            CashStyle cashStyle = cashView.getItem();
            if (cashStyle != null) {
                LoadCashImageTask task = new LoadCashImageTask(context, cashView);
                // set now, so that a view bound before the download starts joins this task
                task.url = cashUrl;
                cashStyle.setLoadTask(task);
                task.executeCompat(new String[] { cashUrl });
            }
        }
    }

    /**
     * Returns null when no style is bound, no task was set, or the weakly held task was collected.
     */
    private static LoadCashImageTask findLoadTask(CashView cashView) {
        CashStyle cashStyle = cashView.getItem();
        if (cashStyle != null) {
            return cashStyle.getLoadTask();
        }
        return null;
    }

    /**
     * With no slash lastIndexOf gives -1, so the whole URL becomes the file name.
     */
    public static File getCashFile(String url) {
        int idx = url.lastIndexOf("/") + 1;
        return new File(CASH_DIR, url.substring(idx));
    }

    public static String getFileName(String url) {
        int idx = url.lastIndexOf("/") + 1;
        return url.substring(idx);
    }

    /**
     * Creates missing parent folders as a side effect; the result only says whether the file
     * itself already exists.
     */
    public static boolean prepareFile(File file) {
        String dirPath = file.getParent();
        File dirFile = new File(dirPath);
        if (!dirFile.exists())
            dirFile.mkdirs();
        return file.exists();
    }

    /**
     * Returns true only after the whole body has been copied; every failure path logs and returns
     * false.
     */
    private static boolean downloadToFile(String url, File toFile) {
        URL uri;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        HttpURLConnection conn = null;
        boolean done = false;
        try {
            uri = new URL(url);
            // The cast throws ClassCastException when the URL's connection is not HTTP, handled
            // below like the other failures.
            conn = (HttpURLConnection) uri.openConnection();

            // Connect and read waits are each capped at 30 seconds, so a stalled server surfaces
            // as an IOException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            inputStream = conn.getInputStream();
            outputStream = new FileOutputStream(toFile);
            byte buffer[] = new byte[1024];

            while (true) {
                int readCount = inputStream.read(buffer);
                if (readCount <= 0)
                    break;
                outputStream.write(buffer, 0, readCount);
            }
            done = true;
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null)
                conn.disconnect();
            // A partial file left by a failed copy is removed so a later load does not decode a
            // truncated image.
            if (!done)
                toFile.delete();
        }
        return false;
    }

    /**
     * Recorded in the CashStyle of the view that started it; onPostExecute draws only into views
     * whose style still points to this task.
     */
    final class LoadCashImageTask extends CompatAsyncTask {
        /**
         * Set by loadCashImage before execution so joining calls can compare it, then assigned
         * again from the parameter in doInBackground.
         */
        String url;
        /**
         * 一个Task可以供多个view使用
         */
        private final ArrayList<WeakReference<CashView>> views = new ArrayList<WeakReference<CashView>>();
        private Context context;

        LoadCashImageTask(Context context, CashView cashView) {
            this.context = context;
            views.add(new WeakReference<CashView>(cashView));
        }

        @Override
        protected Object doInBackground(Object... params) {
            url = (String) params[0];
            Bitmap bmp = null;
            File file = getCashFile(url);
            if (prepareFile(file)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Files are treated as 320 dpi and scaled to the screen: a 100-pixel-wide image
                // decodes 150 pixels wide at 480 dpi and 50 at 160 dpi.
                opts.inDensity = 320;
                opts.inTargetDensity = this.context.getResources().getDisplayMetrics().densityDpi;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                // A file that exists but fails to decode is deleted so the step below downloads it
                // again.
                if (bmp != null) {
                    return bmp;
                } else {
                    // 文件损坏
                    file.delete();
                }
            }
            // A file that exists here is decoded directly; otherwise it is downloaded first, and a
            // failed download or decode yields null.
            if (prepareFile(file) || downloadToFile(url, file)) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDensity = 320;
                opts.inTargetDensity = this.context.getResources().getDisplayMetrics().densityDpi;
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                if (bmp != null) {
                    return bmp;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bmp = (Bitmap) result;
            // Keyed by file name to match getCachedBitmap, and written even for a cancelled task.
            if (bmp != null && url != null) {
                urlBitmapCache.put(getFileName(url), new WeakReference<Bitmap>(bmp));
            }
            // A cancelled task reports failure instead of drawing, and only to views still bound
            // to it.
            if (isCancelled())
                bmp = null;
            CashView view;
            WeakReference<CashView> viewRef;
            for (int i = 0, len = views.size(); i < len; i++) {
                viewRef = views.get(i);
                if (viewRef != null && (view = viewRef.get()) != null) {
                    // A view rebound to another style or task meanwhile is skipped, so a late
                    // result never overwrites a newer image.
                    if (this == findLoadTask(view)) {
                        if (bmp != null) {
                            view.setImageBitmap(bmp);
                        } else {
                            view.showMessage(context.getString(R.string.qp_cash_load_fail));
                        }
                    }
                }
            }
        }

        /**
         * Compares by identity against live references, so each view is registered and updated
         * once.
         */
        final void addView(CashView cashView) {
            int i, len = views.size();
            for (i = 0; i < len; i++) {
                WeakReference<CashView> viewRef = views.get(i);
                if (viewRef != null && viewRef.get() == cashView) {
                    break;
                }
            }
            if (i == len) {
                views.add(new WeakReference<CashView>(cashView));
            }
        }
    }
}
