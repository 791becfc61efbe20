/*
 * Pager adapter that shows NewsPage images using at most four reusable view holders instead of one
 * view per page. The constructor keeps only pages with a long image URL, asks PaperManager to
 * fetch those whose kind is 3, creates the holders and sets the first header. The pager drives
 * instantiateItem and destroyItem, which claim and free holders through their position field (-1
 * means free) and match views by preassigned ids. As a LoaderCallback it receives manager events,
 * changes the affected pages' kind and rebinds any holder showing them; release recycles holders
 * and unregisters it.
 */
package com.quararex.youni.news.paper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageList;
import com.quararex.youni.news.paper.loader.LoaderCallback;

import java.util.ArrayList;

/**
 * 重用的ViewPager适配器, 获取视图仍然使用Holder里的视图, 防止new太多为View实例.
 */
public class NewsPaperImagesAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, LoaderCallback {

    /**
     * Pages shown by the pager, in page-list order; pager positions are indices into this list.
     */
    private ArrayList<NewsPage> items = new ArrayList<NewsPage>();

    /**
     * Only stored and returned through the LoaderCallback code accessors; nothing else here reads
     * it.
     */
    private int currentPosition;
    private Bitmap failBitmap;
    private LayoutInflater inflater;

    private Page paper;
    private PaperManager cache = null;
    /**
     * Fixed pool of holders, sized once in the constructor; a holder whose position is -1 is free.
     */
    private NewsPaperImageHolder[] itemViews;
    private NewsPaperImagesActivity activity;

    public NewsPaperImagesAdapter(NewsPaperImagesActivity activity, Page paper, PageList pageList) {
        this.paper = paper;
        this.inflater = activity.getLayoutInflater();
        cache = PaperManager.getInstance(activity.getBaseContext());
        this.paper = paper;
        // 加载图片列表.
        this.loadItems(pageList);

        // The pool size is the smaller of the page count and 4; an empty list gives zero holders,
        // so instantiateItem finds none.
        int viewSize = items.size() > 4 ? 4 : items.size();
        itemViews = new NewsPaperImageHolder[viewSize];

        // Each holder view gets a distinct id counting up from this value, which destroyItem uses
        // to match a pager view back to its holder.
        int viewId = 100100;
        // Screen size is packed into one int, height in the upper 16 bits and width in the lower,
        // e.g. height 800 and width 480 give (800 << 16) | 480.
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        for (int i = 0; i < viewSize; i++) {
            itemViews[i] = new NewsPaperImageHolder(-1, inflater
                    .inflate(R.layout.news_paper_image_activity_item, null), (height << 16) | width, activity, this);
            itemViews[i].getView().setId(viewId++);
        }

        this.activity = activity;
        failBitmap = BitmapFactory.decodeResource(this.activity.getResources(),
                R.drawable.news_paper_image_fail_default);

        // 设置标题
        if (items.size() > 0) {
            // firstPage is true because the activity has not yet set its pager when this
            // constructor runs.
            activity.updatePageInfo(items.get(0).getDescription(), items.size(), true);
        }
    }

    public final Bitmap getFailBitmap() {
        return failBitmap;
    }

    @Override
    public final int getCode() {
        return currentPosition;
    }

    @Override
    public final void setCode(int code) {
        currentPosition = code;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {

        // The object is the view returned by instantiateItem; its id finds the owning holder.
        View view = (View) object;
        NewsPaperImageHolder holder = null;
        for (int i = 0; i < itemViews.length; i++) {
            if (itemViews[i].getView().getId() == view.getId()) {
                holder = itemViews[i];
                break;
            }
        }

        if (holder != null) {
            // Marking the holder free lets instantiateItem give it to another position.
            holder.setPosition(-1);
            ((ViewPager) container).removeView(holder.getView());
            holder.recycle();
        }
    }

    @Override
    public Object instantiateItem(View container, int position) {

        // 取Holder.
        NewsPaperImageHolder holder = null;
        // Takes the first free holder; when every holder is taken, null is returned and no view is
        // added.
        for (int i = 0; i < itemViews.length; i++) {
            if (itemViews[i].getPosition() == -1) {
                holder = itemViews[i];
                break;
            }
        }

        if (holder != null) {
            holder.bindItem(items.get(position), paper, cache);
            holder.setLoaded(true);
            ((ViewPager) container).addView(holder.getView());
            // Storing the position claims the holder and lets onPageSelected find it by position.
            holder.setPosition(position);
            return holder.getView();
        }

        return null;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the view itself, since instantiateItem returns the holder's
        // view.
        return view == object;
    }

    final NewsPage getItem(int position) {
        // The range check gives the activity null instead of an exception for a bad position.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 页面选中时加载图片并更新标题
     */
    @Override
    public void onPageSelected(int position) {
        // 根据位移获取相应的View对象
        NewsPaperImageHolder holder = null;
        // Finds the holder bound to the selected position; it is bound again only if it is not
        // marked loaded.
        for (int i = 0; i < itemViews.length; i++) {
            if (itemViews[i].getPosition() == position) {
                holder = itemViews[i];
                break;
            }
        }

        if (holder != null && !holder.isLoaded()) {
            holder.setPosition(position);
            holder.bindItem(items.get(position), paper, cache);
        }

        // 更新新闻标题
        NewsPage newsPage = items.get(position);
        // Passing false makes updatePageInfo read the pager's current item for the page counter.
        activity.updatePageInfo(newsPage.getDescription(), items.size(), false);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public final boolean handleEvent(int event, long param, Object user, Object tag) {
        // Event 10 changes only pages sharing the page id of the NewsPage passed as user; event 13
        // changes every page. In both, param 1 sets kind 0 and any other value sets kind 5, then
        // the holder showing that page is rebound. Other events are ignored, and false is returned
        // in every case.
        switch (event) {
        case 10:
            // 更新所有同一页面ID的条目.
            for (NewsPage newsPageCompare : items) {
                if (newsPageCompare.getPageId() == ((NewsPage) user).getPageId()) {
                    if (param == 1) {
                        newsPageCompare.setKind(0);
                    } else {
                        newsPageCompare.setKind(5);
                    }
                    this.refreshItemView(newsPageCompare);
                }
            }
            break;
        case 13:
            // 更新所有条目.
            for (NewsPage newsPageCompare : items) {
                if (param == 1) {
                    newsPageCompare.setKind(0);
                } else {
                    newsPageCompare.setKind(5);
                }
                this.refreshItemView(newsPageCompare);
            }
            break;
        default:
            break;
        }
        return false;
    }

    private void loadItems(PageList pageList) {

        // A null list, or one without pages, leaves the adapter empty.
        if (pageList == null || pageList.getPages() == null) {
            return;
        }
        for (NewsPage newsPage : pageList.getPages()) {
            if (newsPage.hasLongImgUrl()) {
                items.add(newsPage);
                // Pages of kind 3 are requested from the manager right away, with this adapter as
                // the callback for the result.
                if (newsPage.getKind() == 3) {
                    cache.fetchItem(paper, newsPage, this);
                }
            }
        }
    }

    private void refreshItemView(NewsPage newsPage) {
        // Only the first holder whose bound page has the same page id is rebound; pages not on any
        // holder are skipped.
        int totalCount = (itemViews == null ? 0 : itemViews.length);
        for (int i = 0; i < totalCount; i++) {
            NewsPage item = itemViews[i].getItem();
            if (item != null && item.getPageId() == newsPage.getPageId()) {
                itemViews[i].bindItem(newsPage, paper, cache);
                break;
            }
        }
    }

    // 释放所有资源.
    public final void release() {
        // With no holders there is nothing to recycle, and in that case the adapter is not removed
        // as a listener either.
        if (itemViews == null || itemViews.length == 0) {
            return;
        }
        for (int i = 0; i < itemViews.length; i++) {
            itemViews[i].recycle();
        }
        cache.removeListener(this);
    }

    // 通过ID获取位置.
    public final int getPositionById(int newsId) {
        // Linear search over items; returns 0 when no page has the id, so the pager opens on the
        // first page.
        int i = 0;
        for (NewsPage newsPage : items) {
            if (newsId == newsPage.getPageId()) {
                return i;
            }
            i++;
        }
        return 0;
    }

    // 获取报纸数据.
    public final Page getPaper() {
        return paper;
    }

    public final int startDownload(NewsPage newsPage) {
        if (newsPage == null) {
            return -1;
        }
        // Only kind 5 pages start a download; a result of 0 moves the page to kind 3 and 6 shows
        // the storage toast. Every other case still returns 0; -1 is returned only for a null
        // page.
        if (newsPage.getKind() == 5) {
            int result = cache.downloadItem(paper, newsPage, this, 2);
            if (result == 0) {
                newsPage.setKind(3);
            } else if (result == 6) {
                Toast.makeText(activity, activity.getString(R.string.sdcard_exception_toast), Toast.LENGTH_SHORT).show();
            }
        }
        return 0;
    }
}
