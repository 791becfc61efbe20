/*
 * Runs message loading on its own looper thread and replies on the caller's handler. sendRequest
 * posts a LoadRequest to the worker handler. For a type 0 request, handleMessage fills in the
 * message infos. For other types it turns each info into a page, appends the new pages to the
 * request's page list, sorts the list and records how many were added. The same request object
 * goes back through replyHandler whenever one is set.
 */
package com.quararex.youni.news.paper.loader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LongSparseArray;

import com.quararex.youni.news.NewsMessages;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.news.paper.cache.DiaryFiles;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageOrderComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public final class MessageLoaderThread extends HandlerThread implements Handler.Callback {
    private Handler replyHandler = null;
    private Handler workerHandler = null;
    /**
     * Checked before each info; once it is true, the current load stops with a result count of 0.
     */
    private boolean cancelled = false;

    public MessageLoaderThread(Handler replyHandler) {
        super("get msg loader");
        this.replyHandler = replyHandler;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.obj == null) {
            // A message without a request is left unhandled and gets no reply.
            return false;
        }

        LoadRequest request = (LoadRequest) msg.obj;
        if (request.getType() == 0) {
            request.setInfos(NewsMessages.loadNewsMessages(String.valueOf(request.getId())));
        } else {
            PaperManager manager = PaperManager.getInstance((Context) null);
            String dir = manager.getRootDir();

            LongSparseArray<RequestInfo> infos = request.getInfos();
            int infoCount = infos.size();
            // a cancelled load skips the result count and the sorting below
            process:
            if (infoCount > 0) {
                ArrayList<Page> pages = request.getPages();
                // Counted before the loop so that resultCount covers only the pages this load
                // added; for example, 5 held plus 2 new gives 2.
                int initialCount = pages.size();

                for (int i = 0; i < infoCount; i++) {

                    if (cancelled) {
                        request.setResultCount(0);
                        break process;
                    }

                    // an article the paper already holds (its page has the message's date as data id) is listed once
                    if (holds(pages, infos.keyAt(i))) {
                        continue;
                    }
                    Page page = null;
                    try {
                    	RequestInfo info = infos.valueAt(i);
                        // The info's url field holds the JSON text of the page; a type 7 page also
                        // takes its level and date from the info.
                        page = DiaryFiles.diaryFromJson(new JSONObject(info.url), infos.keyAt(i));
                        if (page != null && page.getType() == 7) {
                            page.setLevel(info.type);
                            page.setDate(info.time);
                        }
                    } catch (Exception e) {
                        // A parse failure falls back to the stored diary below.
                        e.printStackTrace();
                        page = null;
                    }

                    if (page == null) {
                        // Reads the page from the paper's root directory when the JSON gave none.
                        page = DiaryFiles.loadDiary(infos.keyAt(i), dir);
                    }

                    if (page != null) {
                        // Flag 1 and resetArticle apply to every page added here, whichever source
                        // it came from.
                        page.addFlags(1);
                        manager.resetArticle(page);
                        pages.add(page);
                    }
                }

                request.setResultCount(pages.size() - initialCount);
                if (request.getResultCount() > 0) {
                    // Sorted only when something was added, so an unchanged list keeps its order.
                    Collections.sort(pages, new PageOrderComparator());
                }
            } else {
                request.setResultCount(0);
            }
        }

        // The reply carries the same request object, not a copy.
        if (replyHandler != null) {
            Message msg2 = replyHandler.obtainMessage();
            msg2.obj = request;
            replyHandler.sendMessage(msg2);
        }
        return true;
    }

    /**
     * Linear search, so each info costs one pass over the pages.
     */
    private static boolean holds(ArrayList<Page> pages, long dataId) {
        for (Page page : pages) {
            if (page.getDataId() == dataId) {
                return true;
            }
        }
        return false;
    }

    public final void sendRequest(LoadRequest request) {
        // Created on first use from the thread's looper, so the thread must be started before the
        // first request.
        if (workerHandler == null) {
            workerHandler = new Handler(getLooper(), this);
        }

        Message msg = workerHandler.obtainMessage();
        msg.obj = request;
        workerHandler.sendMessage(msg);
    }
}
