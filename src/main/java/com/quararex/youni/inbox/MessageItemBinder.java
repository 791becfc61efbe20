/*
 * Fills conversation-list rows with a preview of the message that matches each thread's snippet,
 * loads that message off the UI thread and caches it per thread id. bind compares a cached item's
 * original body with the conversation snippet. It then either draws the cached item or starts a
 * MessageLoadTask. The row view holds that task in a keyed tag through a weak reference, so a
 * recycled row can cancel or ignore a load for another thread. When a load finishes, the result is
 * cached and updateContentView draws it according to the ViewHolder view type: long text, image,
 * audio, video or file. onMessageItemChanged evicts a cached entry so the next bind loads it
 * again.
 */
package com.quararex.youni.inbox;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.attachment.AttachmentThumbnailLoader;
import com.quararex.youni.attachment.AudioPlayer;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.data.MessageExtension;
import com.quararex.youni.modules.contact2.Conversation;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.EmotionManager;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.async.BackgroundTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class MessageItemBinder {

    private final String logTag = this.getClass().getSimpleName();
    private Context context;
    /**
     * Maps thread id to the message last loaded for it. An entry is dropped when the snippet no
     * longer matches or when onMessageItemChanged names its message, and a stored null acts like a
     * miss.
     */
    private HashMap<Long, MessageItem> messageCache;

    public MessageItemBinder(Context context) {
        // Keeps only the application context, so this binder and its cache do not hold on to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        this.messageCache = new HashMap<Long, MessageItem>();
    }

    /**
     * Draws what is known at once and loads the rest in the background: a row first drawn with a
     * null item gets its content when the task finishes. The snippet must be non-null whenever a
     * cached item exists, since it is compared with equals.
     */
    public final void bind(View parent, Conversation contactSessionFactory) {
        long threadid = contactSessionFactory.getThreadId();
        String lastmsg = contactSessionFactory.getSnippet();

        MessageItem msgItem = this.messageCache.get(threadid);

        // Nothing is cached for this thread, or a failed load stored null, so a load starts and
        // the unloaded state is drawn meanwhile.
        if (msgItem == null) {
            // 0. new message
            loadMessageAsync(parent, threadid, lastmsg);
            updateContentView(null, parent);
        } else if (lastmsg.equals(msgItem.getOriginalBody())) {
            // 1. not new message
            needsReload(parent, threadid);
            // The needsReload call above is made only for its side effect: it cancels a
            // still-running load that this recycled row started for another thread, whose result
            // this row no longer wants.
            updateContentView(msgItem, parent);
        } else {
            // 2. contact state is not fresh.
            // We always bind the freshest message to view.
            String logMessage = "lazyLoadMessageItem lastMsg is timeout " + lastmsg;
            DebugLog.debug();
            // The snippet changed since the item was cached, so the entry is evicted and the new
            // load's result replaces it.
            this.messageCache.remove(Long.valueOf(threadid));
            loadMessageAsync(parent, threadid, lastmsg);
            updateContentView(null, parent);
        }
    }

    /**
     * @param msgid MessageItem's message id
     */
    public final void onMessageItemChanged(long msgid) {
        String logMessage = "onMessageItemChange msgId:" + msgid;
        DebugLog.debug();
        // Removes at most one entry, the first whose message id matches. Breaking right after the
        // removal keeps the entry-set iterator from advancing on a modified map, which would throw
        // ConcurrentModificationException.
        for (Map.Entry<Long, MessageItem> entry : this.messageCache.entrySet()) {
            MessageItem msgItem = entry.getValue();
            if (msgItem != null) {
                if (msgItem.getMsgId() == msgid) {
                    String hitMessage = "onMessageItemChange hint--" + entry.getKey();
                    DebugLog.debug();
                    this.messageCache.remove(entry.getKey());
                    break;
                }
            }
        }
    }

    public final MessageItem getCachedMessage(long threadId) {
        // Returns null both for a thread never loaded and for one whose load failed.
        return messageCache.get(threadId);
    }

    private void loadMessageAsync(View parent, long threadid, String lastmsg) {
        // A load already running for the same thread on this row is left to finish instead of
        // starting a duplicate.
        if (needsReload(parent, threadid)) {
            MessageLoadTask task = new MessageLoadTask(parent);
            // The task is stored through a weak reference under a resource-id tag key, which
            // View.setTag(int, Object) requires. This keeps it apart from the plain tag that holds
            // the ViewHolder, and onPostExecute later checks this tag against itself.
            parent.setTag(com.quararex.youni.R.string.about_us, new WeakReference<MessageLoadTask>(task));
            task.execute(threadid, lastmsg);
        } else {
            DebugLog.debug();
        }
    }

    /**
     * Returns false only when the row's tagged task is unfinished and loading the same thread. An
     * unfinished task for a different thread is cancelled and true is returned, as it is when
     * there is no task or it has finished.
     */
    private boolean needsReload(View view, long threadid) {
        boolean needsReload = true;

        MessageLoadTask task = getLoadTask(view);
        if (task != null && task.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
            if (task.threadId != threadid) {
                task.cancel(true);
            } else {
                needsReload = false;
            }
        }

        return needsReload;
    }

    /**
     * Updates the content views of a conversation item.
     * 
     * @param msgItem
     *            the loaded message, or null when it is not loaded yet
     * @param parent
     *            the item view holding a ConversationAdapter.ViewHolder tag
     */
    private void updateContentView(MessageItem msgItem, View parent) {

        // The plain tag is the ViewHolder; the keyed tag set in loadMessageAsync does not replace
        // it.
        ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) parent.getTag();
        int tpyeId = holder.viewType;
        // 处理年文显示
        if (tpyeId == 8) {
            String logMessage = "updateLongTextContentView " + msgItem;
            DebugLog.debug();
            if (msgItem != null) {
                String body = msgItem.getDisplayBody();

                // Falls back from the display body, which queryMessage sets for downloaded text
                // files, to the raw body, and finally to two newlines, the same text drawn for the
                // unloaded case below.
                if (TextUtils.isEmpty(body)) {
                    // long text
                    body = msgItem.getOriginalBody();
                    if (TextUtils.isEmpty(body)) {
                        body = "\n\n";
                    }
                }

                CharSequence snippet = SpanFormatter.buildSnippet(context, body, 3);
                holder.contentText.setText(EmotionManager.addInboxEmotionSpans(snippet));
            } else {// empty item list
                holder.contentText.setText("\n\n");
            }
        } else if (tpyeId == 1 || tpyeId == 4) {

            // Types 1 and 4 differ only in the placeholder drawable passed on.
            int defaultRes = (tpyeId == 1)
                    ? R.drawable.message_img_default
                    : R.drawable.message_emoticons_default;

            bindImageContentView(msgItem, holder.contentImage, holder.progressBar,
                    holder.attachStatus, defaultRes);

        } else if (tpyeId == 6 || tpyeId == 2 || tpyeId == 5 || tpyeId == 3) {
            // Rows are recycled between threads, so the attachment progress is hidden first and
            // shown again below only for audio that is playing now.
            int type = holder.viewType;

            // reset to hide progress views.
            holder.attachProgress.setVisibility(View.GONE);

            if (type == 6) {
                holder.attachIcon.setImageResource(R.drawable.icon_sort_audio);
                holder.attachLabel.setText(R.string.inbox_attachment_audio);
                // duration in seconds
                if (msgItem != null) {
                    final int status = msgItem.getAttachmentStatus();
                    if (isSendingStatus(status)) {
                        holder.attachStatus.setImageResource(R.drawable.icon_stat_sending);
                    } else {
                        isFailedStatus(status);
                    }
                    holder.attachStatus.setVisibility(View.GONE);
                    // The attachment progress value is read as seconds and written as minutes
                    // followed by ' and seconds followed by ". For example, 75 gives 1'15", 60
                    // gives 1' and 0 gives an empty string.
                    int duration = msgItem.getAttachmentProgress();
                    StringBuffer durBuf = new StringBuffer();

                    if (duration / 60 > 0) {
                        durBuf.append((duration / 60)).append('\'');
                    }
                    if (duration % 60 > 0) {
                        durBuf.append(duration % 60).append('"');
                    }
                    // display this even 0
                    holder.attachContent.setText(durBuf.toString());

                    // A playing flag is trusted only if AudioPlayer confirms that this message id
                    // is playing. In that case the name view is tagged with the item and bound
                    // with the progress bar; otherwise the flag is cleared on the item.
                    if (msgItem.isMediaPlaying()) {
                        if (AudioPlayer.isPlayingMessage(msgItem.getMsgId())) {
                            holder.nameText.setTag(msgItem);
                            holder.attachProgress.setVisibility(View.VISIBLE);
                            AudioPlayer.bindPlayer(holder.nameText, holder.attachProgress);
                        } else {
                            // No attach audio is played, hide it.
                            msgItem.stopMediaPlaying();
                        }
                    }
                } else {
                    holder.attachContent.setText("");
                }
            } else if (type == 3) {
                holder.attachIcon.setImageResource(R.drawable.icon_sort_video);
                holder.attachLabel.setText(R.string.inbox_attachment_vedio);
                holder.attachContent.setText("");
            } else if (type == 2) {
                if (msgItem != null) {
                    if (msgItem.getAttachmentData() != null) {
                        // The thumbnail is requested into a throwaway ImageView only to learn
                        // whether the attachment yields a bitmap. A bitmap returned now, or a
                        // usable one passed to the callback later, binds the row as video; a null
                        // or recycled bitmap from the callback binds it as a file.
                        Bitmap bitmap = msgItem.getAttachmentData().display(new ImageView(context),
                                new AttachmentThumbnailLoader.ThumbnailCallback() {

                            @Override
                            public final void onLoaded(Bitmap bitmap) {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bindVideoAttachment(holder, msgItem);
                                } else {
                                    bindFileAttachment(holder, msgItem);
                                }
                            }
                        });
                        if (bitmap != null) {
                            bindVideoAttachment(holder, msgItem);
                        }
                    } else {
                        // With no attachment data, a subject, which getFileName treats as a path,
                        // is enough to show the row as a file.
                        if (msgItem.getSubject() != null) {
                            // 如果是文件
                            bindFileAttachment(holder, msgItem);
                        }
                    }
                } else {
                    // INVISIBLE rather than GONE keeps the views' space in the layout while
                    // unloaded; both bind helpers make them visible again.
                    holder.attachIcon.setVisibility(View.INVISIBLE);
                    holder.attachLabel.setVisibility(View.INVISIBLE);
                    holder.attachContent.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * Shows the video icon and label with the file name taken from the subject, or empty text. All
     * three views are made visible because the unloaded state may have hidden them on a recycled
     * row.
     */
    private void bindVideoAttachment(final ConversationAdapter.ViewHolder holder, final MessageItem msgItem) {
        holder.attachIcon.setVisibility(View.VISIBLE);
        holder.attachLabel.setVisibility(View.VISIBLE);
        holder.attachContent.setVisibility(View.VISIBLE);
        holder.attachIcon.setImageResource(R.drawable.icon_sort_video);
        holder.attachLabel.setText(R.string.inbox_attachment_vedio);
        if (msgItem != null && msgItem.getSubject() != null) {
            final String fileName = getFileName(msgItem.getSubject());
            if (!TextUtils.isEmpty(fileName)) {
                holder.attachContent.setText(fileName);
                holder.attachStatus.setVisibility(View.GONE);
            } else {
                holder.attachContent.setText("");
                holder.attachStatus.setVisibility(View.GONE);
            }
        } else {
            holder.attachContent.setText("");
        }
    }

    /**
     * Works like bindVideoAttachment but with the file icon and label. It is used when the
     * thumbnail callback gets no usable bitmap, and when there is no attachment data but there is
     * a subject.
     */
    final void bindFileAttachment(final ConversationAdapter.ViewHolder holder, final MessageItem msgItem) {
        holder.attachIcon.setVisibility(View.VISIBLE);
        holder.attachLabel.setVisibility(View.VISIBLE);
        holder.attachContent.setVisibility(View.VISIBLE);
        holder.attachIcon.setImageResource(R.drawable.icon_sort_file);
        holder.attachLabel.setText(R.string.inbox_attachment_file);
        if (msgItem != null && msgItem.getSubject() != null) {
            final String fileName = getFileName(msgItem.getSubject());
            if (!TextUtils.isEmpty(fileName)) {
                holder.attachContent.setText(fileName);
                holder.attachStatus.setVisibility(View.GONE);
            } else {
                holder.attachContent.setText("");
                holder.attachStatus.setVisibility(View.GONE);
            }
        } else {
            holder.attachContent.setText("");
        }
    }

    /**
     * Returns the part after the last slash with at most one download-state suffix cut off, or an
     * empty string when there is no slash. For example, /x/report.pdf-downloading gives
     * report.pdf.
     */
    private String getFileName(String path) {
        String fileName;
        int index = path.lastIndexOf("/");
        // index is taken before any suffix is cut. This holds because no suffix contains a slash,
        // so the slash keeps its position.
        if (index + 1 > 0) {
            if (path.endsWith("-ready")) {
                path = path.substring(0, path.length() - "-ready".length());
            } else if (path.endsWith("-downloading")) {
                path = path.substring(0, path.length() - "-downloading".length());
            } else if (path.endsWith("-pause")) {
                path = path.substring(0, path.length() - "-pause".length());
            } else if (path.endsWith("-fail")) {
                path = path.substring(0, path.length() - "-fail".length());
            }
            fileName = path.substring(index + 1);
        } else {
            DebugLog.error();
            fileName = "";
        }
        return fileName;
    }

    /**
     * Binds image content with message item. Shows the default image while the attachment is sending, has failed or
     * has no data; otherwise displays the attachment image, which a callback replaces once loaded.
     */
    private void bindImageContentView(final MessageItem msgItem, final ImageView imageView,
            final ProgressBar pb, final ImageView attachStatus, final int defaultRes) {
        if (msgItem != null) {
            int status = msgItem.getAttachmentStatus();
            String logMessage = "bindImageContentView status:" + status + " "
                    + msgItem.getMessageId();
            DebugLog.debug();
            // Sending and failed states both show the placeholder with the progress bar visible;
            // the status icon is swapped but stays hidden.
            if (isSendingStatus(status)) {
                pb.setVisibility(View.VISIBLE);
                imageView.setImageResource(defaultRes);
                attachStatus.setImageResource(R.drawable.icon_stat_sending);
                attachStatus.setVisibility(View.GONE);
            } else if (isFailedStatus(status)) {
                pb.setVisibility(View.VISIBLE);
                imageView.setImageResource(defaultRes);
                attachStatus.setImageResource(R.drawable.icon_stat_fail);
                attachStatus.setVisibility(View.GONE);
            } else {
                if (msgItem.getAttachmentData() != null) {
                    DebugLog.debug();
                    // display may return a bitmap at once, which is set right away. Otherwise the
                    // placeholder stays until the callback delivers the loaded bitmap.
                    Bitmap bitmap = msgItem.getAttachmentData().display(
                            imageView,
                            defaultRes,
                            new AttachmentThumbnailLoader.ThumbnailCallback() {

                                @Override
                                public final void onLoaded(Bitmap bitmap) {
                                    // hide the placeholder
                                    imageView.setImageBitmap(bitmap);
                                }
                            });

                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    // no attachment data is available,
                    // sending and failed states have been dealt with above.
                    imageView.setImageResource(defaultRes);
                }
                // Once an attachment is neither sending nor failed, the progress bar and status
                // icon, which a recycled row may have left visible, are hidden.
                pb.setVisibility(View.GONE);
                attachStatus.setVisibility(View.GONE);
            }
        } else {
            // Unloaded item: only the placeholder image and the hidden status icon are set.
            imageView.setImageResource(defaultRes);
            attachStatus.setVisibility(View.GONE);
        }
    }

    private static boolean isSendingStatus(int status) {
        return status == 3 || status == 21;
    }

    private static boolean isFailedStatus(int status) {
        return status == 4
                || status == 6
                || status == 7;
    }

    /**
     * Returns null when the view is null, has no task tag, or the weakly held task has already
     * been collected.
     */
    private static MessageLoadTask getLoadTask(View view) {
        if (view != null) {
            WeakReference<?> taskRef = (WeakReference<?>) view.getTag(R.string.about_us);
            if (taskRef != null) {
                return (MessageLoadTask) taskRef.get();
            }
        }
        return null;
    }

    /**
     * An inner, non-static class, so onPostExecute can write the binder's cache and call
     * updateContentView. It holds the row only weakly, so a pending query does not keep the view
     * alive.
     */
    final class MessageLoadTask extends BackgroundTask {

        public MessageLoadTask(View parent) {
            viewRef = new WeakReference<View>(parent);
            resolver = AppContext.getContext().getContentResolver();
        }

        private WeakReference<View> viewRef;
        private long threadId;
        private String body;
        private ContentResolver resolver;

        @Override
        protected final Object doInBackground(Object... params) {
            // Expects the parameters in the order loadMessageAsync passes them: the thread id as a
            // Long, then the snippet. threadId is assigned only here, when the task runs, and
            // needsReload reads it to match the task to a thread.
            this.threadId = (Long) params[0];
            this.body = (String) params[1];
            return queryMessage((Long) threadId, body);
        }

        @Override
        protected final void onPostExecute(Object result) {
            MessageItem msgItem = (MessageItem) result;

            String logMessage = "onPostExecute mCurrentBody:" + body + " " + msgItem;
            DebugLog.debug();

            // The result is cached even when it is null after a failed query, and bind then treats
            // the thread as uncached and loads it again.
            messageCache.put(threadId, msgItem);

            releaseTask();

            // Only bind when this view still belongs to this task.
            if (getLoadTask(viewRef.get()) == this) {
                // By now a recycled row may carry another thread's task or none, or the view may
                // be gone. Only a row whose tag still points to this task is redrawn, while the
                // cache update above happens either way.
                updateContentView(msgItem, viewRef.get());
            } else {
                DebugLog.debug();
            }
        }

        private MessageItem queryMessage(Long threadId, String body) {
            String logMessage = "queryMessageItem threadId:" + threadId + " body:" + body;
            DebugLog.debug();
            MessageItem item = null;
            MessageListAdapter.ColumnIndices columnIndices;
            // sqlEscapeString quotes the snippet so quotes inside the body stay inside the
            // literal; a null body becomes the text null.
            String selection = "body=" + DatabaseUtils.sqlEscapeString(String.valueOf(body));

            Cursor cursor = null;
            try {
                // Positive ids query the conversation for the newest message whose body equals the
                // snippet. Other ids query the Threads table by thread_id alone, with no body
                // filter. Both queries put LIMIT 1 in the sort-order string.
                if (threadId > 0) {
                    cursor = resolver.query(
                            ContentUris.withAppendedId(Uri.parse("content://mms-sms/conversations"), threadId),
                            MessageListAdapter.PROJECTION, selection, null, "date desc LIMIT 1");
                } else {
                    cursor = resolver.query(Threads.YmsColumns.CONTENT_URI, MessageListAdapter.PROJECTION,
                            "thread_id=" + threadId, null, "date desc LIMIT 1");
                }

                if (cursor.moveToFirst()) {
                    columnIndices = new MessageListAdapter.ColumnIndices(cursor);
                    String transportType = "sms";

                    // Defaults to sms when the projection has no transport type column.
                    if (columnIndices.transportTypeIndex != -1) {
                        transportType = cursor.getString(columnIndices.transportTypeIndex);
                    }

                    item = new MessageItem(AppContext.getContext(), transportType, cursor, columnIndices);
                    // When the subject splits into a prefix and a name, a text attachment already
                    // in the text directory gets a short text as its display body. The long-text
                    // row shows that text instead of the raw body.
                    String[] result = MessageExtension.splitPrefix(item.getSubject());
                    if (result != null) {
                        String mSubject = result[1];
                        String subjectMessage = "----mSubject:" + mSubject;
                        DebugLog.debug();
                        // 对于文本的处理，如果是已经下载过的，就直接显示内容
                        if (AttachmentHelper.isTextFile(mSubject)) {
                            if (FileUtils2.fileExists(mSubject, AttachmentPaths.textDir)) {
                                DebugLog.debug();
                                item.setDisplayBody(AttachmentHelper.getShortDisplayText(mSubject));
                            }
                        }
                    }
                } else {
                    // With no matching row, an empty item carries the snippet as its original
                    // body, so the next bind finds equal bodies and shows it instead of loading
                    // again.
                    item = MessageItem.createEmpty();
                    item.setOriginalBody(body);
                }
            } catch (Exception e) {
                // Any exception leaves item null; the finally block still closes the cursor.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return item;
        }
    }

}
