/*
 * Backs a grid of wallpaper choices. updateItems merges incoming BackPictureInfo records into a
 * sorted list, and getView draws each cell from a bundled resource, a cached thumbnail bitmap, or
 * a placeholder while the thumbnail loads. A missing thumbnail is queued once per path on a
 * TaskQueueThread; its callback starts a ThumbnailTask that downloads the file from the server
 * thumbnail URL when it is absent, decodes it, caches it and redraws the grid. For server items
 * whose original file is still absent, an overlay shows either the percentage kept in the static
 * downloadProgress map or a text label. release stops the loader thread and empties the bitmap
 * cache.
 */
package com.quararex.youni.modules.backpicture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.transfer.progress.ProgressStore;
import com.quararex.youni.modules.selectfile.TaskQueueThread;
import com.quararex.youni.utils.BitmapUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BackPictureAdapter extends BaseAdapter {

    private final static String TAG = BackPictureAdapter.class.getSimpleName();

    private Context context;

    private LayoutInflater inflater;

    private ArrayList<BackPictureInfo> items = new ArrayList<BackPictureInfo>();

    /**
     * Read by getView with the item's serverId as key and a 0-100 percent as value; a present
     * entry swaps the overlay text for the progress bar. Being static, it is shared by every
     * adapter instance.
     */
    public static ConcurrentHashMap<Integer, Integer> downloadProgress = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Decoded thumbnails keyed by local thumbnail path; emptied on OutOfMemoryError and in
     * release.
     */
    BitmapCache bitmapCache = new BitmapCache();

    /**
     * Started in the constructor; each queued task is handed to thumbCallback on this thread.
     */
    TaskQueueThread thumbLoader = new TaskQueueThread("thumb-loader");

    /**
     * Thumbnail paths already queued, so redrawing a cell does not enqueue the same load twice;
     * cleared per path once its bitmap is cached or its load fails.
     */
    HashSet<String> loadingPaths = new HashSet<String>();

    private Toast toast = null;

    private ProgressStore progressStore;

    private Handler handler;

    /**
     * Compared with item.localOriginalPath to decide which cell shows the in-use icon; null marks
     * the first cell instead.
     */
    private String usingPath;

    /**
     * The loader thread starts here, so every adapter needs a matching release call to stop it.
     */
    public BackPictureAdapter(Context context, Handler handler, String usingPath) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        thumbLoader.start();
        this.handler = handler;
        this.usingPath = usingPath;
        progressStore = new ProgressStore(context);
    }

    /**
     * Incoming items are matched to cached ones by serverId, ignoring -1 ids. A match with status
     * -1 drops the cached item; status 1 copies the server fields into it and rebuilds its local
     * paths, so id 7 with timestamp 1500 gives 7_1500_thumb.jpg and 7_1500_original.jpg under
     * WallpaperDir.wallpaperDir; any other status leaves it unchanged. Unmatched items are
     * appended unless their status is -1. A null list only re-sorts and redraws.
     */
    public final void updateItems(List<BackPictureInfo> list) {
        synchronized (items) {
            // attach new(or updated) items to cached ones
            if (list != null) {
                for (BackPictureInfo t : list) {
                    boolean existed = false;
                    BackPictureInfo target = null;
                    for (BackPictureInfo c : items) {
                        if (t.serverId != -1 && c.serverId != -1
                                && t.serverId == c.serverId) {
                            // new item is an invalid item
                            existed = true;
                            if (t.serverStatus == -1) {
                                target = c;
                                break;
                            }
                            // new item is a valid item
                            else if (t.serverStatus == 1) {
                                c.source = t.source;
                                c.serverOriginalUrl = t.serverOriginalUrl;
                                c.serverOrder = t.serverOrder;
                                c.serverThumbUrl = t.serverThumbUrl;
                                c.screenWidth = t.screenWidth;
                                c.screenHeight = t.screenHeight;
                                c.serverTimestamp = t.serverTimestamp;
                                c.localThumbPath = WallpaperDir.wallpaperDir + File.separator
                                        + t.serverId + "_" + t.serverTimestamp + "_thumb.jpg";
                                c.localOriginalPath = WallpaperDir.wallpaperDir + File.separator
                                        + t.serverId + "_" + t.serverTimestamp + "_original.jpg";
                                target = null;
                                break;
                            }
                            else {
                                break;
                            }

                        }
                    }

                    // target is non-null only when a matched item was marked invalid with status
                    // -1.
                    items.remove(target);

                    if (!existed && t.serverStatus != -1
                            && t.serverStatus != -1) {
                        items.add(t);
                    }

                }
            }
            // Sorting happens inside the same lock as the merge, so loadThumbnail never iterates a
            // half-updated list.
            Collections.sort(items, new OrderComparator());

        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.back_picture_grid_item,
                    null);
            holder = new ViewHolder();
            holder.imageView = (ImageView)convertView
                    .findViewById(R.id.back_picture_grid_item_picture);
            holder.progressBar = (ProgressBar)convertView
                    .findViewById(R.id.back_picture_download_progressbar);
            holder.textView = (TextView)convertView
                    .findViewById(R.id.back_picture_download_text);
            holder.layout = (RelativeLayout)convertView.
                    findViewById(R.id.back_picture_download_layout);
            holder.usingIcon = (ImageView)convertView.
                    findViewById(R.id.back_picture_grid_item_using);
            holder.root = (FrameLayout)convertView.findViewById(R.id.item_root);

            convertView.setTag(holder);
        }

        final BackPictureInfo item = items.get(position);

        // Both overlays are hidden first so a recycled cell never keeps the previous item's
        // progress or in-use mark.
        holder.layout.setVisibility(View.GONE);
        holder.usingIcon.setVisibility(View.GONE);

        if (item.source == BackPictureInfo.ImageSource.RESOURCE) {
            // The concatenation makes a null localOriginalPath compare as the text "null".
            if (usingPath != null &&
                    usingPath.equals("" + item.localOriginalPath)) {
                holder.usingIcon.setVisibility(View.VISIBLE);
            }

            // -1 means the item has no thumbnail resource, and the image is left as it is.
            if (item.resourceThumbId != -1) {
                holder.imageView.setImageResource(item.resourceThumbId);
            }
        } else if (item.source == BackPictureInfo.ImageSource.SERVER) {
            if (usingPath != null && usingPath.equals(item.localOriginalPath)) {
                holder.usingIcon.setVisibility(View.VISIBLE);
            }

            if (item.localThumbPath != null) {

                Bitmap bitmap = bitmapCache.get(item.localThumbPath);
                // A placeholder shows until the load finishes and notifyDataSetChanged redraws the
                // cell from the cache.
                if (bitmap == null) {
                    holder.imageView.setImageResource(R.drawable.grid_item_bg);

                    try {
                        // Checked before enqueueing and set after, so repeated redraws of the same
                        // cell queue the load only once.
                        if (!loadingPaths.contains(item.localThumbPath)) {
                            TaskQueueThread.Task task = new TaskQueueThread.Task();
                            task.type = 3;
                            task.payload = item.localThumbPath;
                            task.callback = thumbCallback;
                            thumbLoader.enqueue(task);
                            loadingPaths.add(item.localThumbPath);
                        }
                    } catch (OutOfMemoryError e) {
                        bitmapCache.clear();
                        e.printStackTrace();
                    }

                } else {
                    holder.imageView.setImageBitmap(bitmap);

                    // The download overlay appears only once the thumbnail is shown and the
                    // original file is not yet on disk.
                    if (!TextUtils.isEmpty(item.localOriginalPath)) {
                        if (!new File(item.localOriginalPath).exists()) {
                            holder.layout.setVisibility(View.VISIBLE);

                            Integer p = downloadProgress.get(item.serverId);
                            if (p != null) {
                                holder.textView.setVisibility(View.GONE);
                                holder.progressBar.setVisibility(View.VISIBLE);
                                holder.progressBar.setProgress(p);
                            } else {
                                holder.textView.setVisibility(View.VISIBLE);
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else {
            holder.imageView.setImageResource(R.drawable.backpicture_default_thumb);
        }

        // Applied after the per-source checks, so with no wallpaper in use the first cell is
        // always marked.
        if (usingPath == null && position == 0){
            holder.usingIcon.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static final class ViewHolder {
        private ImageView usingIcon;
        private ImageView imageView;
        private ProgressBar progressBar;
        private TextView textView;
        public RelativeLayout layout;
        public FrameLayout root;
    }

    /**
     * Runs on the loader thread; it only starts one AsyncTask per path, so the download and decode
     * run on the AsyncTask executor.
     */
    private TaskQueueThread.TaskCallback thumbCallback = new TaskQueueThread.TaskCallback() {

        @Override
        public final void onTask(TaskQueueThread.Task t) {
            try {
                String path = (String)t.payload;
                ThumbnailTask st = new ThumbnailTask(path);
                st.execute(new Void[0]);
            } catch (OutOfMemoryError e) {
                bitmapCache.clear();
                e.printStackTrace();
            }
        }
    };

    /**
     * A single Toast is reused and the one showing is cancelled first, so repeated failures do not
     * stack messages.
     */
    private void showNetworkError() {
        if (toast == null) {
            toast = Toast.makeText(context, R.string.network_exception,
                    Toast.LENGTH_SHORT);
        } else {
            toast.cancel();
            toast.setText(R.string.network_exception);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Loads one thumbnail path: background work fetches or decodes it, and onPostExecute caches
     * the bitmap or reports failure.
     */
    class ThumbnailTask extends AsyncTask<Void, Integer, Bitmap> {

        String path = null;

        public ThumbnailTask(String path) {
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... arg0) {
            return loadThumbnail();

        }

        @Override
        protected void onPostExecute(final Bitmap result) {

            // Caching only happens when the context is an Activity. If the loader has stopped by
            // then, the bitmap is recycled instead of cached.
            if (result != null) {
                if (context instanceof Activity) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        public void run() {
                            if (!thumbLoader.isStopped()) {
                                bitmapCache.put(path, result);
                                notifyDataSetChanged();
                                // Cleared after caching, so later redraws find the bitmap in the
                                // cache instead of queuing again.
                                loadingPaths.remove(path);
                            } else {
                                result.recycle();
                            }
                        }
                    });

                }
            } else {
                // Clearing the mark lets the next redraw of that cell retry the load; the toast
                // reports the failure.
                loadingPaths.remove(path);
                showNetworkError();
            }
        }

        /**
         * When the file is absent, the thumbnail URL is looked up under the items lock by matching
         * localThumbPath, with the last match winning, and downloaded to that path. Download
         * errors are only printed. null is returned if the file is still missing; otherwise the
         * file is decoded with BitmapUtils2.decodeSampledBitmap.
         */
        private Bitmap loadThumbnail() {
            if (!new File(path).exists()) {
                String thumb = null;
                synchronized (items) {
                    Iterator<BackPictureInfo> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        BackPictureInfo item = iterator.next();
                        if (path.equals(item.localThumbPath)) {
                            thumb = item.serverThumbUrl;
                        }
                    }
                }
                if (!TextUtils.isEmpty(thumb)) {
                    try {
                        WallpaperRemote.downloadFile(thumb, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!new File(path).exists()) {
                return null;
            }

            return BitmapUtils2.decodeSampledBitmap(context, 1024 * 16,
                    Uri.fromFile(new File(path)));
        }

    }

    /**
     * Quitting the loader makes pending ThumbnailTask results recycle their bitmaps instead of
     * caching them.
     */
    public final void release() {
        if (thumbLoader != null) {
            thumbLoader.quit();
        }

        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

}
