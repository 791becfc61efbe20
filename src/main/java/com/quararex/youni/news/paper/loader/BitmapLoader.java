/*
 * Queues image decode requests and hands them one at a time to an ImageLoaderThread that starts on
 * first use. Results reach PaperManager on the main thread. enqueue adds a task and passes the
 * oldest queued task to the worker only when the worker reports idle; otherwise tasks wait in the
 * queue. Each message reaching ResultHandler carries a LoaderResult. decodeScaled is a static
 * helper that fits an image file inside a target size.
 */
package com.quararex.youni.news.paper.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quararex.youni.news.paper.PaperManager;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public final class BitmapLoader
{
    private ImageLoaderThread         loaderThread;
    private PaperManager              callback;
    private ResultHandler             handler;
    /**
     * Holds pending tasks in arrival order; a task leaves it when it is handed to the worker or
     * cancelled.
     */
    private List<ImageTask>           queue = new LinkedList<ImageTask>();

    public BitmapLoader (PaperManager callback)
    {
        this.callback = callback;
        this.handler = new ResultHandler(Looper.getMainLooper());
    }

    /**
     * Quits the worker only if it is idle, and drops the handler reference either way.
     */
    public final void stop()
    {
        if (this.loaderThread != null && this.loaderThread.isIdle())
        {
            this.loaderThread.quit();
        }
        this.handler = null;
    }

    /**
     * The task handed over is the first one queued, which is the new task only when the queue was
     * empty. If the worker is busy nothing is posted, so queued tasks move on a later enqueue.
     * Returns the given sequence unchanged.
     */
    public final int enqueue(int sequence, String src , int width, int height)
    {
        addTask(sequence, src, width, height);
        ImageTask task = nextTask();
        if (task != null)
        {
            if (this.loaderThread == null)
            {
            	this.loaderThread = new ImageLoaderThread(this, this.handler);
                this.loaderThread.start();
            }
            
            ImageLoaderThread loaderThread = this.loaderThread.isIdle() ? this.loaderThread : null;
            if (loaderThread != null)
            {
            	this.queue.remove(task);
            	loaderThread.postTask(task);
            }
        }
        return sequence;
    }
    
    public final synchronized ImageTask nextTask()
    {
    	for (ImageTask task : queue)
        {
    		if (null != task)
    		{
    			return task;
    		}
        }
    	
    	return null;
    }
    
    private synchronized int addTask(int sequence, String src, int width, int height)
    {
        ImageTask task = new ImageTask();
        task.setSequence(sequence);
        task.setUrl(src);
        task.setWidth(width);
        task.setHeight(height);
        queue.add(task);
        return task.getSequence();
    }
    
    /**
     * Cancels a task still waiting in the queue. Returning right after the removal keeps the
     * for-each loop from going on over a modified list. Tasks already posted to the worker are not
     * found.
     */
    public final synchronized boolean removeTask(int sequence)
    {
        for (ImageTask task : queue)
        {
            if (task.getSequence() == sequence)
            {
            	queue.remove(task);
                return true;
            }
        }
        return false;
    }

    /**
     * Idle means nothing is queued and the worker has either never started or reports idle.
     */
    public final boolean isIdle()
    {
        return (this.queue.size() == 0) && ((this.loaderThread == null) || this.loaderThread.isIdle());
    }

    /**
     * The first decode reads only the bounds. scale is the larger of the two source-to-target
     * ratios, and its integer part becomes inSampleSize. Example: 1600x1200 into 400x400 gives
     * ratios 4 and 3, so the sample is 4 and the decode is about 400x300.
     */
    public static final Bitmap decodeScaled(String filename, int width, int height)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            options.inJustDecodeBounds = false;
            float scWidth = 1F * options.outWidth / width;
            float scHeight = 1F * options.outHeight / height;
            float scale = scHeight > scWidth ? scHeight : scWidth;
            // Bounds that could not be read leave the sizes non-positive, so scale is not positive
            // and the sample size falls back to 1.
            if (scale <= 0F)
            {
                options.inSampleSize = 1;
            }
            else
            {
                options.inSampleSize = (int) scale;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
            // Rescale unless the sample factor is already close to 1
            if (!(scale >= 0.8 && scale <= 1))
            {
                int bmWidth = bitmap.getWidth();
                int bmHeight = bitmap.getHeight();
                float srcScaleX = 1F * width / bmWidth;
                float srcScaleY = 1F * height / bmHeight;
                // The smaller ratio makes the bitmap fit inside both limits while keeping its
                // aspect ratio. For 400x300 into 400x400 it is min(1, 1.33) = 1. A 200x100 image
                // gives scale 0.5 and sample 0, which decodes at full size, and then a factor of 2
                // enlarges it to 400x200.
                float srcScale = srcScaleX > srcScaleY ? srcScaleY : srcScaleX;
                Matrix matrix = new Matrix();
                matrix.postScale(srcScale, srcScale);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmWidth, bmHeight, matrix, true);
            }
            return bitmap;
        }
        catch (Exception e)
        {
            // Any failure, including a null bitmap reaching the rescale step, deletes the file and
            // returns null.
            try
            {
            	File f = new File(filename);
            	if (f.exists())
            		f.delete();
            }
            catch (Exception ex)
            {
            }
            return null;
        }
    }

    public final class ResultHandler extends Handler
    {
        public ResultHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            // A result carrying a task reports status 1 when a bitmap was produced and 0
            // otherwise. A result without a payload closes the manager with code 2.
            LoaderResult result = (LoaderResult) msg.obj;
            if (result.payload != null)
            {
                ImageTask task = (ImageTask)result.payload;
                callback.onTaskDone(task.getSequence(), task.getBitmap() == null ? 0 : 1, task);
            }
            else
            {
                callback.close(2);
            }
        }
    }

}
