package com.quararex.youni.chat;

import android.net.Uri;
import android.os.AsyncTask;

import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.modules.chat.ChatHelper;
import com.quararex.youni.utils.FileUtils2;

/**
 * Loads the attachment for a picked media uri in the background and hands it to the fragment.
 */
final class MucChatFragment$8 extends AsyncTask
{

    final MucChatFragment fragment;
    private final Uri uri;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        // A detached fragment returns null, skipping the lookup.
        if (fragment.getActivity() == null)
        {
            return null;
        } else
        {
            String s = uri.getPath();
            long l = FileUtils2.getMediaId(s);
            // The key has the form ":<current millis>:<path>", so repeated picks of the same file
            // get distinct keys.
            return ChatHelper.loadAttachmentById((int)l, (new StringBuilder(":")).append(System.currentTimeMillis()).append(":").append(s).toString());
        }
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        obj = (AttachmentRecord)obj;
        super.onPostExecute(obj);
        fragment.setAttachment(((AttachmentRecord) (obj)));
    }

    MucChatFragment$8(MucChatFragment mucChatFragment, Uri uri1)
    {
        fragment = mucChatFragment;
        uri = uri1;
    }
}
