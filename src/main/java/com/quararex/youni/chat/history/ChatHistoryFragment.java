package com.quararex.youni.chat.history;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.ContactPhotoLoader;
import com.quararex.youni.R;
import com.quararex.youni.mms.ui.MessageItem;
import com.quararex.youni.mms.ui.MessageListAdapter;
import com.quararex.youni.modules.chat.ChatListCallback;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.Threads;

import java.util.ArrayList;

/**
 * A room's cloud history (ChatHistoryActivity, extras "room" and "is_muc"): the pages that
 * MucChatHistoryLoader fetches and stores, in a message list driven by ChatHistoryController
 * (taps, context menu, batch delete and forward).
 */
public class ChatHistoryFragment extends Fragment implements Loader.OnLoadCompleteListener<Cursor> {

    private static final int PAGE_SIZE = 50;

    /** The list's MessageListAdapter; the activity hands it to the rows as the chat list's adapter. */
    public ListAdapter adapter;

    private RoomItem room;
    private long threadId = -1;
    private ChatHistoryController controller;
    private MucChatHistoryLoader loader;

    public static ChatHistoryFragment newInstance(Bundle bundle) {
        ChatHistoryFragment fragment = new ChatHistoryFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        room = (RoomItem) getArguments().getParcelable("room");
        threadId = Threads.getOrCreateThreadId(getActivity(), room.roomJid);
        // Column indices come by name from the first loaded rows (the loader's projection).
        adapter = new MessageListAdapter(getActivity(), null, false, PAGE_SIZE, 0,
                new ContactPhotoLoader(getActivity(), R.drawable.default_portrait_normal), threadId,
                room.roomJid, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_history_fragment, container, false);
        ((TextView) view.findViewById(R.id.txt_contact_name)).setText(room.getDisplayName(getActivity()));
        ListView listView = (ListView) view.findViewById(R.id.history);
        listView.setAdapter(adapter);
        controller = new ChatHistoryController(getActivity(), (ChatListCallback) getActivity(), view, R.id.history);
        registerForContextMenu(listView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loader == null) {
            loader = new MucChatHistoryLoader(getActivity(), room.roomJid, threadId, PAGE_SIZE);
            loader.registerListener(0, this);
        }
        loader.startLoading();
    }

    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
        ((MessageListAdapter) adapter).swapCursor(cursor);
    }

    @Override
    public void onDestroy() {
        if (loader != null) {
            loader.unregisterListener(this);
            loader.reset();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        controller.buildContextMenu(menu, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return controller.handleMenuItem(item);
    }

    public final String getIdentifyNumber() {
        return room.roomJid;
    }

    public final long getThreadId() {
        return threadId;
    }

    /** The history holds only messages that came through the youni service. */
    public final String getItemText(long id) {
        return "youni";
    }

    public final boolean isChoiceMode() {
        return controller != null && controller.batchMode;
    }

    /** Back first leaves batch mode. */
    public final boolean handleBackPressed() {
        if (isChoiceMode()) {
            controller.setBatchMode(false);
            return true;
        }
        return false;
    }

    /**
     * Mode 0: the batch bar's delete (the checked rows, or with "select all" every row but the
     * unchecked ones), then back to the plain list; mode 1: the context menu's delete of the
     * pressed row.
     */
    public final void switchMode(int mode) {
        MessageListAdapter list = (MessageListAdapter) adapter;
        ArrayList<Long> ids = new ArrayList<Long>();
        if (mode == 1) {
            MessageItem item = controller.getSelectedMessage();
            if (item != null) {
                ids.add(item.getMsgId());
            }
        } else if (list.isBatchMode()) {
            ArrayList<Long> excluded = new ArrayList<Long>();
            for (MessageListAdapter.SelectedMessage m : list.getExcludedItems()) {
                excluded.add(m.messageId);
            }
            Cursor c = list.getCursor();
            for (int i = 0; c != null && c.moveToPosition(i); i++) {
                if (!excluded.contains(c.getLong(0))) {
                    ids.add(c.getLong(0));
                }
            }
        } else {
            for (MessageListAdapter.SelectedMessage m : list.getSelectedItems()) {
                ids.add(m.messageId);
            }
        }
        for (Long id : ids) {
            getActivity().getContentResolver().delete(Threads.YmsColumns.CONTENT_URI, "_id=?",
                    new String[] { String.valueOf(id) });
        }
        if (mode != 1) {
            controller.setBatchMode(false);
        }
        if (loader != null) {
            loader.onContentChanged();
        }
    }
}
