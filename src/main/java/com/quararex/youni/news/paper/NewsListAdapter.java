package com.quararex.youni.news.paper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.news.NewsMessages;
import com.quararex.youni.news.link.LinkRouter;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.loader.LoadRequest;
import com.quararex.youni.news.paper.loader.LoaderCallback;
import com.quararex.youni.news.paper.view.ActionItemHolder;
import com.quararex.youni.news.paper.view.NewsItemHolder;
import com.quararex.youni.utils.TimeFormatter;

import java.util.ArrayList;

/**
 * Rows of one paper's list: the articles the paper sent (thumbnail, title, summary, date and an
 * unread mark) and the messages the user sent to it (type 7). Listens to PaperManager for new,
 * updated and removed articles and for the thumbnails it fetches.
 */
public final class NewsListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, LoaderCallback {

    private NewsPaperMsgsActivity activity;
    private NewsMessages newsService;
    private PaperManager store;
    private ArrayList<PaperItemState> items = new ArrayList<PaperItemState>();
    private int code;

    public NewsListAdapter(NewsPaperMsgsActivity activity, NewsMessages newsService) {
        this.activity = activity;
        this.newsService = newsService;
        this.store = activity.getStore();
        store.addListener(this);
    }

    public final void setItems(ArrayList<Page> pages) {
        items.clear();
        for (Page page : pages) {
            items.add(new PaperItemState(page));
        }
        notifyDataSetChanged();
    }

    /** The second load stage added the articles kept only as messages to the request's pages. */
    public final void onLoadError(LoadRequest request) {
        if (request.getResultCount() > 0) {
            setItems(request.getPages());
        }
    }

    public final void releaseBitmaps() {
        store.removeListener(this);
        for (PaperItemState state : items) {
            if (state.getBitmap() != null) {
                state.getBitmap().recycle();
                state.setBitmap(null);
            }
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        return items.get(position).getEntry().getRowId();
    }

    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        return items.get(position).getEntryId() == 7 ? 1 : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PaperItemState state = items.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (state.getEntryId() == 7) {
            ActionItemHolder holder;
            if (convertView == null) {
                holder = new ActionItemHolder(state);
                convertView = holder.createView(inflater, parent);
            } else {
                holder = (ActionItemHolder) convertView.getTag();
                holder.setItem(state);
            }
            holder.bind(activity);
            return convertView;
        }
        NewsItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_list_item, parent, false);
            holder = new NewsItemHolder(state);
            holder.title = (TextView) convertView.findViewById(R.id.news_item_title);
            holder.summary = (TextView) convertView.findViewById(R.id.news_item_summary);
            holder.source = (TextView) convertView.findViewById(R.id.news_item_source);
            holder.date = (TextView) convertView.findViewById(R.id.news_item_date);
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.news_item_thumbnail);
            holder.unreadIcon = (ImageView) convertView.findViewById(R.id.news_item_unread);
            convertView.setTag(holder);
        } else {
            holder = (NewsItemHolder) convertView.getTag();
            holder.setItem(state);
        }
        Page entry = state.getEntry();
        holder.title.setText(entry.getTitle());
        holder.summary.setText(entry.getDescription());
        holder.source.setText(activity.getPaper() != null ? activity.getPaper().getTitle() : null);
        holder.date.setText(TimeFormatter.format(entry.getDate() != 0 ? entry.getDate() : entry.getDataId(), activity));
        holder.unreadIcon.setVisibility(entry.isNew() == 0 ? View.VISIBLE : View.GONE);
        if (state.getBitmap() != null) {
            holder.thumbnail.setImageBitmap(state.getBitmap());
            holder.thumbnail.setVisibility(View.VISIBLE);
        } else {
            holder.thumbnail.setVisibility(state.hasContent() ? View.INVISIBLE : View.GONE);
            if (state.hasContent()) {
                loadThumbnail(state);
            }
        }
        return convertView;
    }

    /** The thumbnail is decoded when its file is on disk, else fetched first (status 4). */
    private void loadThumbnail(PaperItemState state) {
        int status = store.checkPageStatus(state);
        if (status == 2) {
            int size = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            store.startDownload(state, size, size, this);
        } else if (status == 4) {
            store.downloadHome(state, this);
        }
    }

    @Override
    public final int getCode() {
        return code;
    }

    @Override
    public final void setCode(int code) {
        this.code = code;
    }

    @Override
    public final boolean handleEvent(int what, long ret, Object obj, Object extra) {
        switch (what) {
        case 1:
            // a new article of this paper, or a message the user sent to it
            if (ret == activity.getPaperId() && obj instanceof Page) {
                for (PaperItemState state : items) {
                    if (state.getEntry() == obj) {
                        return true;
                    }
                }
                items.add(new PaperItemState((Page) obj));
                notifyDataSetChanged();
                activity.getListView().setSelection(getCount() - 1);
            }
            return true;
        case 7:
            items.remove(obj);
            notifyDataSetChanged();
            return true;
        case 3:
            if (((PaperItemState) obj).getStatus() == 2) {
                loadThumbnail((PaperItemState) obj);
            }
            return true;
        case 12:
            activity.refreshTitle();
            return true;
        case 14:
            // the body a push link answered with is routed like any link of the paper
            if (ret == 1 && extra != null) {
                LinkRouter.routeFromPaper(activity, String.valueOf(extra).trim(), 0, obj, this);
            }
            return true;
        case 16:
            activity.updateInputView();
            return true;
        default:
            notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
