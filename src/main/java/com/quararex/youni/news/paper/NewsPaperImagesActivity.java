/*
 * Shows the pages of a cached newspaper as swipeable images and lets the user save the current
 * image to the gallery or pass it to a sending screen. onCreate reads the paper and page list that
 * the shared PaperManager holds as user data and user tag. It builds NewsPaperImagesAdapter from
 * them and opens the pager on the page whose id is keys[1]. The adapter calls back into
 * updatePageInfo to refresh the header as pages change, and onDestroy releases the adapter's
 * holders and clears the manager's channels.
 */
package com.quararex.youni.news.paper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageList;

import java.io.File;

public class NewsPaperImagesActivity extends Activity {

    private PaperManager newsCache;
    private NewsPaperImagesAdapter imageAdapter;
    private ViewPager viewPager;
    private TextView titleView;
    private TextView pageNumberView;
    /**
     * -1 matches no pager index, so the first updatePageInfo call is never skipped by its guard.
     */
    private int lastPage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_paper_images_activity);

        Bundle bundle = getIntent().getExtras();
        // The extras must carry an int array with at least two entries; index 1 is matched against
        // page ids by getPositionById, which falls back to position 0 when no page matches.
        int[] keys = bundle.getIntArray("keys");
        newsCache = PaperManager.getInstance(getBaseContext());
        // The paper and page list come from state already placed in the shared PaperManager, not
        // from the intent; the casts assume those types were stored there.
        Page paper = (Page) newsCache.getUserData();
        PageList list = (PageList) newsCache.getUserTag();

        titleView = (TextView) findViewById(R.id.news_paper_image_active_text);
        pageNumberView = (TextView) findViewById(R.id.news_paper_image_active_page_number_text);

        // The adapter constructor calls updatePageInfo, so titleView and pageNumberView must be
        // looked up before this line.
        imageAdapter = new NewsPaperImagesAdapter(this, paper, list);

        ((Button) findViewById(R.id.news_paper_images_news_back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.news_paper_images_viewpager);
        viewPager.setAdapter(imageAdapter);
        // The adapter is also the page-change listener, so it can bind a holder and update the
        // header when a page is selected.
        viewPager.setOnPageChangeListener(imageAdapter);
        viewPager.setCurrentItem(imageAdapter.getPositionById(keys[1]));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing recycles the holders and unregisters the adapter as a PaperManager listener
        // before the manager's channels are cleared.
        imageAdapter.release();
        newsCache.clearChannels();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(R.string.news_paper_images_menu_title);
        inflater.inflate(R.menu.newspaper_images_activity_context_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions work on the page currently shown in the pager; a position outside the list
        // yields null and the menu event is reported as unhandled.
        int position = viewPager.getCurrentItem();
        NewsPage newsPage = imageAdapter.getItem(position);
        if (newsPage == null) {
            return false;
        }
        switch (item.getItemId()) {
        case R.id.news_paper_images_save_image:
            Page paper = imageAdapter.getPaper();
            if (paper == null) {
                Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
            } else {
                // The image path is built from the manager's root dir, the paper's date directory
                // and the page, the same way as for forwarding below.
                String path = StoragePaths.getDateDirForPage(PaperManager.getInstance(getBaseContext()).getRootDir(), paper);
                String imgpath = StoragePaths.getImagePath(paper, path, newsPage);

                try {
                    // Appending the current time in milliseconds keeps titles distinct when the
                    // same page is saved more than once.
                    String title = newsPage.getImgName() + "_" + System.currentTimeMillis();
                    // insertImage copies the file into the media store; a missing file makes it
                    // throw, which lands in the catch below and shows the failure toast.
                    MediaStore.Images.Media.insertImage(getContentResolver(), imgpath, title, null);
                    try {
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
                    } catch (SecurityException e) {
                        // Newer platform releases reserve this broadcast for the system; insertImage
                        // has already added the image to the media store.
                    }
                    Toast.makeText(getBaseContext(), "保存成功!", Toast.LENGTH_SHORT).show();
                } catch (Exception e)  {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "保存失败!  没有图片", Toast.LENGTH_SHORT).show();
                }
            }
            break;

        case R.id.news_paper_images_forward_image:
            Page paperToForward = imageAdapter.getPaper();
            if (paperToForward == null) {
                Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
            } else {
                String pageDir = StoragePaths.getDateDirForPage(PaperManager.getInstance(getBaseContext()).getRootDir(), paperToForward);
                String imgPath = StoragePaths.getImagePath(paperToForward, pageDir, newsPage);

                // Custom action for a send screen; the extras pass the image as a file URI plus
                // labels and a package name for that screen.
                Intent intent = new Intent("com.quararex.youni.send_select");
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgPath)));
                intent.putExtra("plugin_type", 0);
                intent.putExtra("data_type", "image");
                intent.putExtra("back_btn_text", "编辑短信");
                intent.putExtra("title_text", "发送短信");
                intent.putExtra("attachment_sms_text", "我用示例短信给你发了个图片，请点击链接查看");
                intent.putExtra("package_name", "com.youni.plugin");

                try {
                    // Starting it throws when nothing resolves the action, and that is turned into
                    // the forward-failure toast.
                    startActivityForResult(intent, 0);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), R.string.news_paper_images_forward_fail, Toast.LENGTH_SHORT).show();
                }
            }
            break;

        default:
            return false;
        }

        // Only the two known menu items reach here, so they are reported as handled.
        return true;
    }

    /**
     * 更新标题头文字和页码
     */
    public final void updatePageInfo(String title, int total, boolean firstPage) {
        // viewPager is still null when the adapter constructor calls this, so firstPage skips
        // reading it and uses index 0; later calls read the pager's current item.
        int index = ((firstPage) ? 0 : viewPager.getCurrentItem());
        if (lastPage == index) {
            return;
        }

        // A null or empty title shows a placeholder instead; both branches show a one-based
        // counter, e.g. index 2 of 7 pages shows 3/7.
        if (title != null && title.length() > 0) {
            titleView.setLines(1);
            titleView.setText(title);
            String numberText = String.format("%d/%d", index + 1, total);
            pageNumberView.setText(numberText);
        } else {
            titleView.setText("无");
            String numberText = String.format("%d/%d", index + 1, total);
            pageNumberView.setText(numberText);
        }
    }

}
