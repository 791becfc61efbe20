package com.quararex.youni.chat;

import android.os.AsyncTask;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.wine.model.WineResource;

/**
 * Resolves a wine resource into an attachment off the UI thread, then continues sending with it.
 */
final class MucChatFragment$24 extends AsyncTask
{

    final MucChatFragment fragment;
    private final String key;
    private final long time;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return ChatHelper.loadAttachmentFromWine(((WineResource[]) aobj)[0]);
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        obj = (AttachmentRecord)obj;
        // A null record shows a toast, but the flow still continues with a null attachment.
        if (obj == null) {
            Toast.makeText(fragment.getActivity(), R.string.unsupported_attachment_format, Toast.LENGTH_SHORT).show();
        }
        fragment.pendingAttachment = ((AttachmentRecord) (obj));
        fragment.sendPending(key, true, 0L, time);
    }

    MucChatFragment$24(MucChatFragment mucChatFragment, String s, long l)
    {
        fragment = mucChatFragment;
        key = s;
        time = l;
    }
}
