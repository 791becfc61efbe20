/*
 * Shows one newspaper issue as a swipeable ViewPager whose pages come from
 * NewsPaperDetailsAdapter, with a page-number panel and left and right arrow buttons. onCreate
 * looks up the issue by the first id in the "key" long array and holds the shared PaperManager
 * with acquire(true) until onDestroy releases it. It makes the adapter both the pager adapter and
 * the page-change listener. The adapter calls back into updatePageIndicator and setPageCount to
 * keep the panel and buttons in step with scrolling and loading. forward and openImages pass the
 * current content on to other activities, and onDestroy logs a reading summary.
 */
package com.quararex.youni.news.paper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.news.link.LinkRouter;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.stats.EventLogger;

import java.io.File;

public class NewsPagerDetailsActivity extends Activity
{
  private Button leftButton;
  private Button rightButton;
  private ViewPager pager;
  private TextView pageNumText;
  private NewsPaperDetailsAdapter adapter;
  private RelativeLayout pageNumPanel;
  private PaperManager storage = null;
  /**
   * Created lazily by acquireWakeLock. Every call on it passes 769, and the false signal is sent
   * on touch, destroy, focus loss and configuration change.
   */
  private InboxTipManager wakeLock = null;
  /**
   * Set by acquireWakeLock after it sends the true signal, and cleared when releaseWakeLock or a
   * focus loss sends false. It stops acquireWakeLock from repeating the signal.
   */
  private boolean wakeLockHeld = false;
  /**
   * Set at the end of onCreate; onDestroy reports the elapsed whole seconds as the rt: field.
   */
  private long startTime = 0;
  private Page newsPaper = null;

  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.news_paper_details);
    // Only the first element of the "key" array is used, so a missing extras bundle or an empty
    // array throws here.
    long[] arrayOfLong = getIntent().getExtras().getLongArray("key");
    this.storage = PaperManager.getInstance(getBaseContext());
    // Paired with release(true) in onDestroy.
    this.storage.acquire(true);
    this.newsPaper = this.storage.getArticleById(arrayOfLong[0]);
    this.pageNumPanel = ((RelativeLayout)findViewById(R.id.news_paper_page_num_panel));
    this.leftButton = ((Button)this.pageNumPanel.findViewById(R.id.news_paper_leftarrow_pressed));
    // Steps back one page with animation, and does nothing on the first page or when there is only
    // one page. The listener reads pager and adapter only when clicked, so it works even though
    // they are assigned after this point.
    this.leftButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        int i = NewsPagerDetailsActivity.this.pager.getCurrentItem();
        if ((NewsPagerDetailsActivity.this.adapter.getCount() > 1) && (i > 0))
          NewsPagerDetailsActivity.this.pager.setCurrentItem(i - 1, true);
      }
    });
    this.rightButton = ((Button)this.pageNumPanel.findViewById(R.id.news_paper_rightarrow_pressed));
    // Advances one page unless the pager is already on the last one. With 5 pages, a click at
    // index 4 fails the test 4 < 4 and does nothing.
    this.rightButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View paramAnonymousView)
      {
        int i = NewsPagerDetailsActivity.this.pager.getCurrentItem();
        if ((NewsPagerDetailsActivity.this.adapter.getCount() > 0) && (i < -1 + NewsPagerDetailsActivity.this.adapter.getCount()))
          NewsPagerDetailsActivity.this.pager.setCurrentItem(1 + NewsPagerDetailsActivity.this.pager.getCurrentItem(), true);
      }
    });
    this.pageNumText = ((TextView)this.pageNumPanel.findViewById(R.id.news_details_page_nums_show));
    this.pager = ((ViewPager)findViewById(R.id.news_details_viewpager));
    this.adapter = new NewsPaperDetailsAdapter(this, this.newsPaper);
    this.pager.setAdapter(this.adapter);
    // The adapter also receives page changes, so it can drive this activity's indicator and its
    // own view pool.
    this.pager.setOnPageChangeListener(this.adapter);
    // The adapter counts 1 while its page list is still unknown, so the panel starts at "1/1". The
    // panel is hidden only when a loaded list has no pages. Left is disabled because the pager
    // starts at index 0.
    if (this.adapter.getCount() > 0)
    {
      if (this.adapter.getCount() > 1)
        this.rightButton.setEnabled(true);
      this.leftButton.setEnabled(false);
      this.pageNumText.setText("1/" + this.adapter.getCount());
    }
    else
    {
      this.pageNumPanel.setVisibility(View.INVISIBLE);
    }
    this.startTime = System.currentTimeMillis();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Refreshes the indicator from the current item and returns false, so the menu item is not
    // treated as consumed.
    int i = this.pager.getCurrentItem();
    this.pageNumText.setText(i + 1 + "/" + this.adapter.getCount());
    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent paramMotionEvent)
  {
    // Any touch sends the false signal once the tip manager exists, and wakeLockHeld is left
    // unchanged.
    if (this.wakeLock != null)
      this.wakeLock.updateTipsForVisibility(false, 769);
    return super.dispatchTouchEvent(paramMotionEvent);
  }

  @Override
  protected void onDestroy()
  {
    if (this.wakeLock != null)
      this.wakeLock.updateTipsForVisibility(false, 769);
    // Builds a summary of the form "c:<paper id> d:<date> p:3 a:7 t:0 rt:125". Here p is the
    // highest selected zero-based index plus one and a is the adapter's page-turn count. rt is
    // whole seconds since onCreate, so 125,400 ms gives 125.
    if (this.newsPaper != null)
    {
      StringBuilder localStringBuilder = new StringBuilder();
      localStringBuilder.append("c:").append(this.adapter.getNewsPaper().getPaperId());
      localStringBuilder.append(" d:").append(this.newsPaper.getDate());
      localStringBuilder.append(" p:").append(1 + this.adapter.getMaxSelectedPage());
      localStringBuilder.append(" a:").append(this.adapter.getPageTurns());
      localStringBuilder.append(" t:").append(this.adapter.getErrorCount());
      localStringBuilder.append(" rt:").append((System.currentTimeMillis() - this.startTime) / 1000L);
      EventLogger.logEvent(this, "news_rp", localStringBuilder.toString());
    }
    super.onDestroy();
    // Calls cancelTasks on the storage, drops the hold taken in onCreate, then destroys the page
    // web views.
    this.storage.cancelTasks(2, 0L);
    this.storage.release(true);
    this.adapter.releaseViews();
  }

  /**
   * Called from the adapter's onPageScrolled with a zero-based position, and shows position+1 over
   * the count. Position 4 of 5 gives "5/5" and disables the right arrow, and position 0 disables
   * the left arrow. A button's enabled state is changed only when it differs.
   */
  public final void updatePageIndicator(int paramInt)
  {
    if ((this.adapter.getCount() > 0) && (this.pageNumPanel.getVisibility() != View.VISIBLE))
      this.pageNumPanel.setVisibility(View.VISIBLE);
    this.pageNumText.setText(paramInt + 1 + "/" + this.adapter.getCount());
    if (paramInt == 0)
    {
      if (this.leftButton.isEnabled())
        this.leftButton.setEnabled(false);
    }
    else if ((paramInt > 0) && (!this.leftButton.isEnabled()))
      this.leftButton.setEnabled(true);
    if (paramInt == -1 + this.adapter.getCount())
    {
      if (this.rightButton.isEnabled())
        this.rightButton.setEnabled(false);
    }
    else if (!this.rightButton.isEnabled())
      this.rightButton.setEnabled(true);
  }

  /**
   * Retries downloads through the adapter: the whole thumbnail fetch when no page list exists,
   * otherwise each failed page.
   */
  public final void refreshPages()
  {
    this.adapter.downloadPages();
  }

  /**
   * Called by the adapter once a page list is known. The text is reset to "1/N" whatever the
   * current item is. The right arrow is enabled when a later page exists, but this method never
   * disables it.
   */
  public final void setPageCount(int paramInt)
  {
    if (this.pageNumPanel.getVisibility() != View.VISIBLE)
      this.pageNumPanel.setVisibility(View.VISIBLE);
    this.pageNumText.setText("1/" + paramInt);
    if ((paramInt > 0) && (this.pager.getCurrentItem() < -1 + paramInt))
      this.rightButton.setEnabled(true);
  }

  /**
   * Hands the issue and page list to the image activity through setUserData and setUserTag on the
   * shared PaperManager. The intent carries only the position and the page id.
   */
  public final void openImages()
  {
    releaseWakeLock();
    this.storage.setUserData(this.adapter.getNewsPaper());
    this.storage.setUserTag(this.adapter.getPageList());
    Bundle localBundle = new Bundle();
    int i = this.pager.getCurrentItem();
    // An index past the adapter count falls back to 0 for the page-id lookup, but the "keys" array
    // still carries the unclamped current item.
    if (i >= this.adapter.getCount())
      i = 0;
    // The page id is sent as -1 when there is no page list or the list has no page at that index.
    int j = -1;
    if (this.adapter.getPageList() != null)
    {
      if (this.adapter.getPageList().getPageCount() > i)
        j = this.adapter.getPageList().getPage(i).getPageId();
    }
    localBundle.putIntArray("keys", new int[] { this.pager.getCurrentItem(), j });
    Intent localIntent = new Intent(this, NewsPaperImagesActivity.class);
    localIntent.putExtras(localBundle);
    startActivity(localIntent);
  }

  /**
   * Sends the false signal only while acquireWakeLock's signal is in effect, so repeated calls
   * send nothing more.
   */
  private void releaseWakeLock()
  {
    if ((this.wakeLockHeld) && (this.wakeLock != null))
    {
      this.wakeLock.updateTipsForVisibility(false, 769);
      this.wakeLockHeld = false;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    // A configuration change also releases the hold.
    releaseWakeLock();
  }

  @Override
  public void onWindowFocusChanged(boolean paramBoolean)
  {
    super.onWindowFocusChanged(paramBoolean);
    // Only losing focus releases the hold; regaining focus does not reacquire it.
    if ((!paramBoolean) && (this.wakeLockHeld) && (this.wakeLock != null))
    {
      this.wakeLock.updateTipsForVisibility(paramBoolean, 769);
      this.wakeLockHeld = false;
    }
  }

  /**
   * Creates the tip manager on first use and sends the true signal once. Further calls while the
   * hold is in effect do nothing.
   */
  public final void acquireWakeLock()
  {
    if (!this.wakeLockHeld)
    {
      if (this.wakeLock == null)
        this.wakeLock = new InboxTipManager(this);
      this.wakeLock.updateTipsForVisibility(true, 769);
      this.wakeLockHeld = true;
    }
  }

  /**
   * paramInt chooses the action. 0 dials paramString as a phone number, 1 shares it as text, 2
   * shares the named image file of this issue and 4 opens it as a link. 3 and any other value do
   * nothing.
   */
  public final void forward(String paramString, int paramInt)
  {
    if (paramInt == 0)
    {
      startActivity(new Intent("android.intent.action.DIAL", Uri.parse("tel:" + paramString)));
    }
    else if (paramInt == 1)
    {
      // Null or empty text shows a failure toast instead of launching. If the launch itself
      // throws, nothing is shown.
      if ((paramString != null) && (paramString.length() > 0))
      {
        Intent localIntent2 = new Intent("com.quararex.youni.send_select");
        localIntent2.setType("text/plain");
        localIntent2.putExtra("android.intent.extra.TEXT", paramString);
        localIntent2.putExtra("plugin_type", 0);
        localIntent2.putExtra("back_btn_text", "编辑短信");
        localIntent2.putExtra("title_text", "转发信息");
        localIntent2.putExtra("attachment_sms_text", "我用星语短信给你发了个图片，请点击链接查看");
        localIntent2.putExtra("package_name", "com.youni.news.paper");
        localIntent2.putExtra("display_type", "1");
        try
        {
          startActivityForResult(localIntent2, 0);
        }
        catch (Exception localException)
        {
        }
      }
      else
      {
        Toast.makeText(getBaseContext(), R.string.news_paper_text_forward_fail, Toast.LENGTH_SHORT).show();
      }
    }
    else if (paramInt == 2)
    {
      if (this.newsPaper == null)
      {
        Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
      }
      else
      {
        // paramString is a file name inside the issue's date directory. With no paper or no
        // directory, a failure toast is shown instead.
        String str = StoragePaths.getDateDirForPage(PaperManager.getInstance(getBaseContext()).getRootDir(), this.newsPaper);
        Page localPage = this.newsPaper;
        String str2;
        if (str == null)
        {
          Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
          return;
        }
        else if (localPage.isCached())
          str2 = str + File.separatorChar + paramString;
        else
          str2 = str + File.separatorChar + "pages" + File.separatorChar + paramString;
        Intent localIntent1 = new Intent("com.quararex.youni.send_select");
        localIntent1.setType("image/*");
        localIntent1.putExtra("android.intent.extra.STREAM", Uri.fromFile(new File(str2)));
        localIntent1.putExtra("plugin_type", 0);
        localIntent1.putExtra("data_type", "image");
        localIntent1.putExtra("back_btn_text", "编辑短信");
        localIntent1.putExtra("title_text", "转发图片");
        localIntent1.putExtra("attachment_sms_text", "我用星语短信给你发了个图片，请点击链接查看");
        localIntent1.putExtra("package_name", "com.youni.plugin");
        try
        {
          startActivityForResult(localIntent1, 0);
        }
        catch (Exception localException1)
        {
          // Unlike the text case, a failed image share shows a toast.
          Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
        }
      }
    }
    else if ((paramInt != 3) && (paramInt == 4))
    {
      LinkRouter.openLink(this, paramString);
    }
  }
}
