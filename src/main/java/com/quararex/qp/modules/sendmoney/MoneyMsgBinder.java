/*
 * Binds a money message record to a view by loading its full data on a background task, then
 * handing the result to the view. bind stores the task on the record held in the view's tag and
 * cancels a running task that belongs to a different record. The task resolves the record from the
 * store, from a remote expand or as a local-only copy. It then attaches the cash data and saves
 * each status change. On the main thread the result is applied only if the view still exists and
 * its tag record still points at this task.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.quararex.qp.api3.CompatAsyncTask;

import java.lang.ref.WeakReference;

/**
 * 资金短信UI绑定
 *
 */
public final class MoneyMsgBinder {

    public static void bind(Context context, MoneyMsgRecord recordRef, View view) {
        RecordLoadTask oldTask = null;
        // The view's tag is its current record. Any task that record carries may still be running
        // from an earlier bind.
        final Object oldTag = view.getTag();
        if (oldTag instanceof MoneyMsgRecord) {
            oldTask = ((MoneyMsgRecord) oldTag).getLoadTask();
        }

        boolean newTaskNeeded = true;
        // A task that is still pending or running for the same record object is kept, so binding
        // the same record again does not restart the load. Object identity decides this, not
        // equality.
        if (oldTask != null && oldTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (oldTask.record != null && oldTask.record == recordRef) {
                newTaskNeeded = false;
            } else {
                oldTask.cancel(true);
            }
        }

        if (newTaskNeeded) {
            final RecordLoadTask newTask = new RecordLoadTask(context.getApplicationContext(), view);
            final Object newTag = view.getTag();
            // The task is registered on the tag record before it starts, because onPostExecute
            // checks that link. If the tag holds no record, nothing is started.
            if (newTag instanceof MoneyMsgRecord) {
                ((MoneyMsgRecord) newTag).setLoadTask(newTask);
                newTask.execute(new MoneyMsgRecord[]{recordRef});
            }
        }
    }

    static class RecordLoadTask extends CompatAsyncTask {

        private final WeakReference<View> viewRef;
        private Context context;
        MoneyMsgRecord record;

        RecordLoadTask(Context context, View view) {
            this.context = context;
            viewRef = new WeakReference<View>(view);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadRecord((MoneyMsgRecord[]) params);
        }

        private MoneyMsgRecord loadRecord(MoneyMsgRecord... params) {
            this.record = params[0];
            // The class lock lets only one load run at a time across all tasks, so a later load of
            // the same content can find what an earlier one saved.
            synchronized (RecordLoadTask.class) {
                MoneyMsgRecord record = MoneyMsgStore.findRecord(context, this.record.content, true);
                // Status 2 means the stored record is usable as is; status 3 is a local-only copy;
                // status 1 marks a failed lookup.
                if (record != null && record.status == 2) {
                    // 记录完好可直接使用
                } else if (this.record.content.startsWith("000000000000")) {
                    // An existing record with this prefix is kept whatever its status. A new one
                    // is created only when none is found.
                    if (record == null) {
                        // 全零前缀的编号，存一份到数据库，但不发起expand查询
                        record = new MoneyMsgRecord();
                        record.content = this.record.content;
                        record.copyFrom(this.record);
                        record.status = 3;
                        MoneyMsgStore.saveRecord(context, record);
                    }
                } else {
                    // Otherwise the content is expanded remotely. Success is saved as status 2 and
                    // failure as a status 1 copy of the passed record, so both cases leave a
                    // stored row.
                    record = CashCodeApi.expandCashCode(context, this.record.content);
                    if (record != null) {
                        record.status = 2;
                        MoneyMsgStore.saveRecord(context, record);
                    } else {
                        record = new MoneyMsgRecord();
                        record.content = this.record.content;
                        record.copyFrom(this.record);
                        record.status = 1;
                        MoneyMsgStore.saveRecord(context, record);
                    }
                }

                // nothing to fetch without a cash id, or if the cash is already attached
                if (record == null || record.cashId <= 0 || record.item != null) {
                    return record;
                }

                // fetch cash info
                CashStyle cash = CashManager.findCash(context, record.cashId);
                if (cash == null) {
                    cash = CashManager.fetchCashById(context, record.cashId);
                }

                if (cash == null) {
                    // fetch failure
                    record.status = 1;
                    MoneyMsgStore.saveRecord(context, record);
                } else {
                    record.item = cash;
                    // Only a previously failed record is promoted to status 2 once its cash data
                    // arrives; status 3 stays as it is.
                    if (record.status == 1) {
                        record.status = 2;
                        MoneyMsgStore.saveRecord(context, record);
                    }
                }
                return record;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            final MoneyMsgRecord loadedRecord = (MoneyMsgRecord) result;
            if (isCancelled() || loadedRecord == null || viewRef == null) {
                return;
            }
            final View view = viewRef.get();
            if (view == null) {
                return;
            }

            final Object tag = view.getTag();
            if (!(tag instanceof MoneyMsgRecord)) {
                return;
            }

            final MoneyMsgRecord currentRecord = (MoneyMsgRecord) tag;
            // The view may have been bound to another record since this task started. Only the
            // task still registered on the tag record may update the view, and the data is copied
            // into that tag object instead of replacing it.
            if (this == currentRecord.getLoadTask()) {
                currentRecord.copyFrom(loadedRecord);
                if (view instanceof MsgCashView) {
                    ((MsgCashView) view).bind(currentRecord);
                } else if (view instanceof MsgNoteView) {
                    ((MsgNoteView) view).bind(currentRecord);
                } else if (view instanceof MsgInboxView) {
                    ((MsgInboxView) view).bind(currentRecord);
                }
            }
        }
    }
}
