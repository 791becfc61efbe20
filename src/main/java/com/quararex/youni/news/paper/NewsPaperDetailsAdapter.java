/*
 * Supplies a ViewPager with the pages of one newspaper issue, reusing a fixed pool of four
 * NewsPaperPageView objects rather than creating a view per page. The constructor asks
 * PaperManager for the issue's status. Depending on it, the adapter loads the page list from
 * storage, parses the feed, or starts an asynchronous fetch whose results arrive through
 * handleEvent. handleEvent, syncPageFiles and downloadPages record each page's download state on
 * its NewsPage with setPosition and setKind. They then refresh whichever pool view shows that
 * page. The owning activity receives scroll positions and page counts for its indicator, and it
 * reads the counters kept here when it logs its summary.
 */
package com.quararex.youni.news.paper;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageList;
import com.quararex.youni.news.paper.loader.LoaderCallback;

import java.io.File;

public class NewsPaperDetailsAdapter extends PagerAdapter
  implements ViewPager.OnPageChangeListener, LoaderCallback
{
  private Page newsPaper;
  private PageList pageList;
  private NewsPagerDetailsActivity activity;

  private int code = 0;
  /**
   * Set when the feed or stored list cannot be used. While no page list exists, it makes views
   * show state 4 instead of the loading state 3.
   */
  public boolean offlineMode = false;
  /**
   * Highest zero-based index passed to onPageSelected.
   */
  private int maxSelectedPage = 0;
  private int pageTurns = 0;
  private int errorCount = 0;
  private PaperManager storage = null;
  /**
   * A free slot's view has position -1. Ids 100100 to 100103 let destroyItem map a pager object
   * back to its slot.
   */
  private NewsPaperPageView[] pageViews = new NewsPaperPageView[4];
  private NewsPaperJsBridge pageSession;
  private NewsPaperWebViewClient webClient;

  public NewsPaperDetailsAdapter(NewsPagerDetailsActivity paramNewsPagerDetailsActivity, Page paramPage)
  {
    this.activity = paramNewsPagerDetailsActivity;
    this.newsPaper = paramPage;
    this.storage = PaperManager.getInstance(paramNewsPagerDetailsActivity.getBaseContext());
    // Status 0 only warns about storage, 1 reads the stored list, and 2 parses the feed and checks
    // local files. 3 and 4 start asynchronous work that reports to handleEvent, and any other
    // value leaves pageList null. The pool is filled after this switch, so loops run from here
    // meet null slots, which showPage and showOfflineState skip.
    switch (this.storage.checkArticleStatus(this.newsPaper))
    {
    case 0:
      Toast.makeText(this.activity, this.activity.getString(R.string.sdcard_exception_toast), Toast.LENGTH_SHORT).show();
      break;
    case 1:
      loadFromStorage();
      break;
    case 2:
      this.pageList = this.storage.parseFeed(this.newsPaper);
      if (this.pageList != null)
        syncPageFiles();
      notifyDataSetChanged();
      break;
    case 3:
      this.storage.downloadThumbs(this.newsPaper, this);
      break;
    case 4:
      this.storage.fetchPage(this.newsPaper, this);
    }
    // The bridge gets pageList as it is at this moment, which is still null when the list loads
    // asynchronously.
    this.pageSession = new NewsPaperJsBridge(paramNewsPagerDetailsActivity, paramPage, this.pageList);
    this.webClient = new NewsPaperWebViewClient(this);
    for (int i = 0; i < 4; i++)
    {
      this.pageViews[i] = ((NewsPaperPageView)paramNewsPagerDetailsActivity.getLayoutInflater().inflate(R.layout.news_paper_details_page_view, null));
      this.pageViews[i].setAdapter(this);
      this.pageViews[i].setId(100100 + i);
    }
  }

  @Override
  public final int getCode()
  {
    return this.code;
  }

  @Override
  public final void setCode(int paramInt)
  {
    this.code = paramInt;
  }

  /**
   * Frees the pool slot whose id matches the removed view. Position -1 makes the view available to
   * instantiateItem again, and its web view is recycled.
   */
  @Override
  public void destroyItem(View paramView, int paramInt, Object paramObject)
  {
    NewsPaperPageView localNewsPaperPageView = (NewsPaperPageView)paramObject;
    for (int i = 0; i < 4; i++)
    {
      if (this.pageViews[i].getId() == localNewsPaperPageView.getId())
      {
        localNewsPaperPageView = this.pageViews[i];
        break;
      }
    }
    if (localNewsPaperPageView != null)
    {
      localNewsPaperPageView.setPosition(-1);
      ((ViewPager)paramView).removeView(localNewsPaperPageView);
      localNewsPaperPageView.recycleWebView();
    }
  }

  /**
   * Takes the first free pool view, and returns null without adding anything if all four are in
   * use. Marking the view reloading keeps onPageSelected from loading it again while that flag
   * stays set.
   */
  @Override
  public Object instantiateItem(View paramView, int paramInt)
  {
    NewsPaperPageView localNewsPaperPageView1 = null;
    for (int i = 0; i < 4; i++)
    {
      if (this.pageViews[i].getPosition() == -1)
      {
        localNewsPaperPageView1 = this.pageViews[i];
        break;
      }
    }
    if (localNewsPaperPageView1 != null)
    {
      if (this.pageList != null)
      {
        NewsPage localNewsPage = this.pageList.getPage(paramInt);
        // The page's stored state code (0, 3 or 4, as set in this class) picks the view's initial
        // display.
        localNewsPaperPageView1.setDefaultState(localNewsPage.getPosition());
        localNewsPaperPageView1.loadItem(localNewsPage);
        localNewsPaperPageView1.setReloading(true);
      }
      else
      {
        // Without a list a single placeholder page is shown, in state 4 when offline and state 3
        // while loading.
        if (this.offlineMode)
          localNewsPaperPageView1.setDefaultState(4);
        else
          localNewsPaperPageView1.setDefaultState(3);
        localNewsPaperPageView1.loadItem((NewsPage)null);
        localNewsPaperPageView1.setReloading(true);
      }
      ((ViewPager)paramView).addView(localNewsPaperPageView1);
      // Setting the position after adding the view marks the slot as in use.
      localNewsPaperPageView1.setPosition(paramInt);
    }
    return localNewsPaperPageView1;
  }

  @Override
  public int getCount()
  {
    // With no list yet, one placeholder page is counted so the pager has something to show.
    return this.pageList == null ? 1 : this.pageList.getPageCount();
  }

  @Override
  public boolean isViewFromObject(View paramView, Object paramObject)
  {
    return paramView == paramObject;
  }

  @Override
  public void onPageScrollStateChanged(int paramInt)
  {
  }

  @Override
  public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2)
  {
    // Forwards the left-hand visible position during scrolling, so the indicator follows the drag.
    this.activity.updatePageIndicator(paramInt1);
  }

  /**
   * Records the furthest page reached. It then reloads the pool view at that position, unless that
   * view is still marked reloading from instantiateItem.
   */
  @Override
  public void onPageSelected(int paramInt)
  {
    if (paramInt > this.maxSelectedPage)
      this.maxSelectedPage = paramInt;
    NewsPaperPageView localNewsPaperPageView = null;
    for (int i = 0; i < 4; i++)
    {
      if (this.pageViews[i].getPosition() == paramInt)
      {
        localNewsPaperPageView = this.pageViews[i];
        break;
      }
    }
    if ((localNewsPaperPageView != null) && (!localNewsPaperPageView.isReloading()))
    {
      localNewsPaperPageView.setPosition(paramInt);
      if (this.pageList == null)
      {
        if (this.offlineMode)
          localNewsPaperPageView.setDefaultState(4);
        else
          localNewsPaperPageView.setDefaultState(3);
        localNewsPaperPageView.loadItem((NewsPage)null);
      }
      else
      {
        NewsPage localNewsPage = this.pageList.getPage(paramInt);
        localNewsPaperPageView.setItem(localNewsPage);
        localNewsPaperPageView.loadItem(localNewsPage);
      }
    }
  }

  /**
   * Handles loader results: 9 for a page image, 10 for a long image, 11 for the feed and 13 to
   * load stored pages. A zero paramLong is treated as failure. Returns false only when the feed
   * cannot be parsed.
   */
  @Override
  public final boolean handleEvent(int paramInt1, long paramLong, Object paramObject1, Object paramObject2)
  {
    switch (paramInt1)
    {
    case 9:
    {
      // The callback may carry a different NewsPage instance, so the one in pageList with the same
      // id is updated instead. If no id matches, the callback object itself is used. Failure sets
      // state 4, which downloadPages later retries.
      NewsPage localNewsPage5 = (NewsPage)paramObject1;
      for (NewsPage localNewsPage7 : this.pageList.getPages())
      {
        if (localNewsPage7.getPageId() != localNewsPage5.getPageId())
          continue;
        if (localNewsPage7 != localNewsPage5)
          localNewsPage5 = localNewsPage7;
        break;
      }
      if (paramLong == 0L)
        localNewsPage5.setPosition(4);
      else
        localNewsPage5.setPosition(0);
      showPage(localNewsPage5);
      break;
    }
    case 10:
    {
      NewsPage localNewsPage2 = (NewsPage)paramObject1;
      for (NewsPage localNewsPage3 : this.pageList.getPages())
      {
        if (localNewsPage3.getPageId() != localNewsPage2.getPageId())
          continue;
        if (localNewsPage3 != localNewsPage2)
          localNewsPage2 = localNewsPage3;
        break;
      }
      // Kind 5 marks a failed long image, which downloadPages retries; kind 0 marks it present.
      if (paramLong == 0L)
        localNewsPage2.setKind(5);
      else
        localNewsPage2.setKind(0);
      refreshPage(localNewsPage2);
      break;
    }
    case 11:
      if (paramLong == 0L)
      {
        this.offlineMode = true;
        showOfflineState();
        break;
      }
      // On success the feed is parsed and every page is marked downloading (state and kind 3)
      // before the whole gallery is requested.
      this.pageList = this.storage.parseFeed(this.newsPaper);
      if (this.pageList == null)
      {
        this.offlineMode = true;
        showOfflineState();
        return false;
      }
      for (NewsPage localNewsPage6 : this.pageList.getPages())
      {
        localNewsPage6.setPosition(3);
        localNewsPage6.setKind(3);
      }
      this.storage.downloadGallery(this.newsPaper, this.pageList, this);
      showLoadingState();
      // Passes the page count to the activity so its indicator and right arrow match the list.
      this.activity.setPageCount(this.pageList.getPages().size());
      break;
    case 13:
      loadFromStorage();
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Reuses an existing list. Any exception is printed, the list is dropped and the offline state
   * is shown.
   */
  private void loadFromStorage()
  {
    // Reads the pages XML under the issue's date directory and checks each page's files. It then
    // shows the first page and reports the count to the activity.
    String str1 = StoragePaths.getDateDirForPage(this.storage.getRootDir(), this.newsPaper);
    try
    {
      if (this.pageList == null)
        this.pageList = new PageList();
      this.pageList.loadPages(StoragePaths.getPagesXmlPath(str1), this.newsPaper);
      syncPageFiles();
      showPage(this.pageList.getPage(0));
      this.activity.setPageCount(this.pageList.getPages().size());
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
      this.pageList = null;
      this.offlineMode = true;
      showOfflineState();
    }
  }

  /**
   * Manual retry. Without a list the thumbnail fetch restarts: result 0 shows the loading state, 6
   * shows a storage toast, and other results are ignored. With a list, only pages in state 4 are
   * requested again.
   */
  public final void downloadPages()
  {
    if (this.pageList == null)
    {
      int i = this.storage.downloadThumbs(this.newsPaper, this);
      if (i == 0)
      {
        showLoadingState();
      }
      else if (i == 6)
        Toast.makeText(this.activity, this.activity.getString(R.string.sdcard_exception_toast), Toast.LENGTH_SHORT).show();
    }
    else
    {
      String str1 = StoragePaths.getDateDirForPage(this.storage.getRootDir(), this.newsPaper);
      if (str1 == null)
      {
        Toast.makeText(this.activity, this.activity.getString(R.string.sdcard_exception_toast), Toast.LENGTH_SHORT).show();
      }
      else
      {
        for (NewsPage localNewsPage1 : this.pageList.getPages())
        {
          if (localNewsPage1.getPosition() != 4)
            continue;
          int i = 1;
          StoragePaths.getImagePath(this.newsPaper, str1, localNewsPage1);
          // Mode 3 also fetches the long image, but only when the kind is 5, the URL exceeds 20
          // characters and the file is missing. (i >> 1) > 0 holds for 3 but not for 1, so the
          // kind changes only when the long image was requested.
          if ((localNewsPage1.getKind() == 5) && (localNewsPage1.getImgUrl() != null) && (localNewsPage1.getImgUrl().length() > 20))
          {
            String str4 = StoragePaths.getPagePath(this.newsPaper, str1, localNewsPage1);
            if (!new File(str4).exists())
              i = 3;
          }
          if (this.storage.downloadItem(this.newsPaper, localNewsPage1, this, i) == 0)
          {
            localNewsPage1.setPosition(3);
            if ((i >> 1) > 0)
              localNewsPage1.setKind(3);
          }
          else
          {
            localNewsPage1.setPosition(4);
            if ((i >> 1) > 0)
              localNewsPage1.setKind(5);
          }
          // Each retried page is refreshed in any view that shows it.
          refreshPage(localNewsPage1);
        }
      }
    }
  }

  /**
   * Compares each page with the files on disk and requests whatever is missing. With no list it
   * only calls showOfflineState, which has an effect only when offlineMode is set.
   */
  private void syncPageFiles()
  {
    if (this.pageList == null)
    {
      showOfflineState();
      return;
    }
    String str1 = StoragePaths.getDateDirForPage(this.storage.getRootDir(), this.newsPaper);
    for (NewsPage localNewsPage1 : this.pageList.getPages())
    {
      String str2 = StoragePaths.getImagePath(this.newsPaper, str1, localNewsPage1);
      if (new File(str2).exists())
      {
        // With the page image present the state is 0. A URL over 20 characters means a long image
        // is expected, so its kind becomes 0 when the file exists. Otherwise mode 2 requests only
        // the long image, giving kind 3 when started and 5 on failure.
        localNewsPage1.setPosition(0);
        if ((localNewsPage1.getImgUrl() != null) && (localNewsPage1.getImgUrl().length() > 20))
        {
          String str4 = StoragePaths.getPagePath(this.newsPaper, str1, localNewsPage1);
          if (new File(str4).exists())
            localNewsPage1.setKind(0);
          else if (this.storage.downloadItem(this.newsPaper, localNewsPage1, this, 2) == 0)
            localNewsPage1.setKind(3);
          else
            localNewsPage1.setKind(5);
        }
      }
      else
      {
        // 1: page image only, 3: page image and long image
        int i = 1;
        if ((localNewsPage1.getImgUrl() != null) && (localNewsPage1.getImgUrl().length() > 20))
        {
          String str3 = StoragePaths.getPagePath(this.newsPaper, str1, localNewsPage1);
          if (!new File(str3).exists())
            i = 3;
        }
        // A zero result is treated as started and gives state 3. Any other result gives state 4,
        // which downloadPages retries.
        if (this.storage.downloadItem(this.newsPaper, localNewsPage1, this, i) == 0)
        {
          localNewsPage1.setPosition(3);
          if ((i >> 1) > 0)
            localNewsPage1.setKind(3);
        }
        else
        {
          localNewsPage1.setPosition(4);
          if ((i >> 1) > 0)
            localNewsPage1.setKind(5);
        }
      }
    }
  }

  /**
   * Does nothing unless offlineMode is set; then every in-use view shows state 4 with no item.
   */
  private void showOfflineState()
  {
    if (this.offlineMode)
    {
      int i = 0;
      while (i < 4)
      {
        if ((this.pageViews[i] != null) && (this.pageViews[i].getPosition() != -1))
        {
          this.pageViews[i].setDefaultState(4);
          this.pageViews[i].loadItem((NewsPage)null);
        }
        i++;
      }
    }
  }

  /**
   * Acts only while no list exists, switching every in-use view to state 3 and redrawing it.
   */
  private void showLoadingState()
  {
    if (this.pageList == null)
    {
      int i = 0;
      while (i < 4)
      {
        if (this.pageViews[i].getPosition() != -1)
        {
          this.pageViews[i].setDefaultState(3);
          this.pageViews[i].refresh();
        }
        i++;
      }
    }
  }

  /**
   * Used after a page's state or kind changes, so the view showing that page reloads.
   */
  private void refreshPage(NewsPage paramNewsPage)
  {
    for (int i = 0; i < 4; i++)
    {
      // Reloads the first in-use view showing that page id. In-use views without an item are skipped.
      if ((this.pageViews[i].getPosition() != -1) && (this.pageViews[i].getItem() != null) && (this.pageViews[i].getItem().getPageId() == paramNewsPage.getPageId()))
      {
        this.pageViews[i].reload();
        break;
      }
    }
  }

  /**
   * Updates the first in-use view tied to this page id. A view with no item yet is matched through
   * the list page at its position, then gets the item loaded and is marked reloading. A view
   * already holding the item is only refreshed.
   */
  private void showPage(NewsPage paramNewsPage)
  {
    if (this.pageViews == null)
      return;
    for (int i = 0; i < 4; i++)
    {
      if ((this.pageViews[i] != null) && (this.pageViews[i].getPosition() != -1))
      {
        if ((this.pageViews[i] != null) && (this.pageViews[i].getItem() == null))
        {
          if (this.pageList.getPage(this.pageViews[i].getPosition()).getPageId() == paramNewsPage.getPageId())
          {
            this.pageViews[i].setItem(paramNewsPage);
            this.pageViews[i].loadItem(paramNewsPage);
            this.pageViews[i].setReloading(true);
            return;
          }
        }
        else if (this.pageViews[i].getItem().getPageId() == paramNewsPage.getPageId())
        {
          this.pageViews[i].refresh();
          return;
        }
      }
    }
  }

  /**
   * Called from the activity's onDestroy, and destroys the web view in every filled pool slot.
   */
  public final void releaseViews()
  {
    for (int i = 0; i < 4; i++)
      if (this.pageViews[i] != null)
        this.pageViews[i].destroyWebView();
  }

  public final Page getNewsPaper()
  {
    return this.newsPaper;
  }

  public final PageList getPageList()
  {
    return this.pageList;
  }

  public final NewsPaperJsBridge getPageSession()
  {
    return this.pageSession;
  }

  public final NewsPagerDetailsActivity getActivity()
  {
    return this.activity;
  }

  /**
   * Counter reported as the a: field in the activity's summary.
   */
  public final void incrementPageTurns()
  {
    this.pageTurns = (1 + this.pageTurns);
  }

  public final int getPageTurns()
  {
    return this.pageTurns;
  }

  /**
   * Reported as the t: field in the activity's summary.
   */
  public final int getErrorCount()
  {
    return this.errorCount;
  }

  public final int getMaxSelectedPage()
  {
    return this.maxSelectedPage;
  }

  public final WebViewClient getWebViewClient()
  {
    return this.webClient;
  }
}
