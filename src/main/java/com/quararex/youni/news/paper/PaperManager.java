package com.quararex.youni.news.paper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.quararex.youni.AppContext;
import com.quararex.youni.news.NewsMessage;
import com.quararex.youni.news.NewsUtils;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.link.ZipExtractor;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.news.paper.cache.NewsPage;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PageList;
import com.quararex.youni.news.paper.cache.PaperListEntry;
import com.quararex.youni.news.paper.cache.PaperRepository;
import com.quararex.youni.news.paper.cache.RssParser;
import com.quararex.youni.news.paper.loader.BitmapLoader;
import com.quararex.youni.news.paper.loader.ChannelListLoader;
import com.quararex.youni.news.paper.loader.DownloadQueue;
import com.quararex.youni.news.paper.loader.ImageTask;
import com.quararex.youni.news.paper.loader.LoaderCallback;
import com.quararex.youni.stats.CrashReporter;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class PaperManager {
    
    private static volatile PaperManager instance;
    
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    
    private Context context = null;
    private PaperRepository store = null;
    private DownloadQueue downloader = null;
    private BitmapLoader pageLoader = null;
    private LinkedList<PaperListEntry> articleTasks = new LinkedList<PaperListEntry>();
    private LinkedList<PaperListEntry> pendingTasks = new LinkedList<PaperListEntry>();
    private ArrayList<LoaderCallback> listeners = new ArrayList<LoaderCallback>();
    private LinkedList<ChannelInfo> channels = new LinkedList<ChannelInfo>();

    private String rootDir = null;
    private int requestCounter = 0;
    private int refCount = 0;
    private int visibleRefCount = 0;
    private Object userData;
    private Object userTag;
    
    private ChannelListLoader indexWriter = null;
    
    public final String getRootDir() {
        return rootDir;
    }

    public static synchronized PaperManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new PaperManager(ctx);
        }
        return instance;
    }

    private PaperManager(Context ctx) {
        context = ctx;

        screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
        screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
    }

    private DownloadQueue getDownloader() {
        if (downloader == null) {
            downloader = new DownloadQueue(this);
            downloader.initHandler();
        }
        return downloader;
    }

    public final boolean acquire(boolean counted) {
        // Every caller is counted, but only callers passing counted=true keep the downloader
        // resumed. The first acquire, where refCount becomes 1, does the disk setup below. Later
        // acquires return early.
        refCount++;
        if (counted) {
            visibleRefCount++;
        }
        if (downloader != null && visibleRefCount > 0) {
            downloader.initHandler();
        }
        if (refCount > 1) {
            return true;
        }
        rootDir = StoragePaths.getRootDir();
        if (store == null) {
            store = new PaperRepository(context, rootDir);
        }
        store.loadPapers();
        // The channel index is fetched from the network only when the store has no papers, the
        // local i.xml cannot be read, and no index loader is already running.
        if ((store.getPapers().size() == 0)
                && (!ChannelListLoader.readPapersFromFile(channels, rootDir + File.separator + "i.xml"))
                && indexWriter == null) {
            indexWriter = new ChannelListLoader(this);
            indexWriter.requestChannelList(context, null);
        }
        return true;
    }

    public final void addListener(LoaderCallback listener) {
        // The listener code is taken from the same counter that numbers download requests. Codes
        // stay unique among listeners, and removeListener matches on that code.
        listener.setCode(requestCounter++);
        listeners.add(listener);
    }

    public final void release(boolean counted) {
        // release must pair with acquire using the same counted flag. Otherwise visibleRefCount
        // drifts away from refCount.
        refCount--;
        if (counted) {
            visibleRefCount--;
        }
        if (refCount <= 0) {
            close(3);
        }
    }

    public final void onNewsReceived(NewsMessage message) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        long rcvat = System.currentTimeMillis();
        try {
            // A date that fails to parse leaves the receive time as the current clock. For
            // example, a date not in "EEE, dd MMM yyyy HH:mm:ss zzz" English form falls back to
            // now.
            rcvat = sdf.parse(message.pubDate).getTime();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A message without a data id takes its timestamp as the id. Two messages with the same
        // date therefore share an id.
        if (message.recvDate == 0) {
            message.recvDate = rcvat;
        }
        EventLogger.log(context, "news_recv",
                "m:" + String.valueOf(message.recvDate) + " c:" + message.channelId + " d:" + String.valueOf(rcvat));
        Page article = new Page();
        article.setTitle(message.title);
        article.setDescription(message.description);
        article.setDate(rcvat);
        article.setUrl(message.packageUrl);
        article.setDataId(message.recvDate);
        if (message.dtype == 0) {
            article.setCached(true);
        }
        article.setImageUrl(message.enclosureUrl);
        // The channel must be a decimal string; anything else throws NumberFormatException before
        // any state changes.
        article.setPaperId(Integer.parseInt(message.channelId));
        article.setType(message.dtype);
        article.setState(message.apt);
        ChannelInfo info = store.getPaper(article.getPaperId());
        // A channel unknown to the store is resolved from the index or created. Channel id 0 with
        // no stored paper falls into the else branch, so store.getPaper(0) must not return null
        // there.
        if (info == null && article.getPaperId() != 0) {
            info = getChannelById(article.getPaperId(), message.channelName);
            if (info.getLockedBit() != message.input) {
                info.setLocked(message.input);
                store.updatePaper(info, false, false);
                notifyListeners(16, article.getPaperId(), null);
            }
            notifyListeners(12, 0, info);
        } else {
            if (!info.getTitle().equals(message.channelName)) {
                info.setTitle(message.channelName);
                refreshChannel(info);
                // The icon is fetched only when no local icon exists and the URL is longer than 20
                // characters. That length is the same floor used for package and image URLs
                // elsewhere.
                if (StoragePaths.getIconPath(rootDir, info) == null
                        && info.getLink() != null && info.getLink().length() > 20) {
                    downloadIcon(info, null);
                }
            }
            if (info.getLockedBit() != message.input) {
                info.setLocked(message.input);
                store.updatePaper(info, false, false);
                notifyListeners(16, article.getPaperId(), null);
            }
        }
        article.setPaper(info);
        int added = store.addPage(article);
        // Listeners hear about the page only when the store reports it as newly added, with a
        // result of 1. Duplicates are stored silently.
        if (added == 1) {
            notifyListeners(1, article.getPaperId(), article);
        }
        // The page package is downloaded right away only for rank 0 pages that have a page
        // directory.
        if (article.getLevel() == 0 && StoragePaths.getDateDirForPage(rootDir, article) != null) {
            fetchPage(article, null);
        }
    }

    public final void updateArticle(long date, long dataId, int rank, String channel) {
        int channelId = NewsUtils.parseRobotId(channel);
        // A page found neither in the cache nor in storage would be null here. Callers are
        // expected to pass a data id the store knows.
        Page a = store.findPageByDataId(dataId);
        if (a == null) {
            a = store.loadPageByDataId(dataId);
        }
        a.setPaperId(channelId);
        a.setDate(date);
        a.setDataId(dataId);
        a.setLevel(rank);
        store.updatePageDate(a);
        notifyListeners(15, a.getPaperId(), a);
    }

    public final void updateChannelName(ChannelInfo info, String title) {
        // A title of "0" means do nothing. "1" pushes an existing local icon. Any other title only
        // triggers a fetch when the icon is missing.
        if (title.equals("0")) {
            return;
        }
        String dir = StoragePaths.getIconPath(rootDir, info);
        if (dir == null) {
            // When the icon URL is too short, 12 characters or fewer, to download directly, the
            // channel index loader is started for this channel instead. This happens only if none
            // is running.
            if (info.getLink() == null || info.getLink().length() <= 12) {
                if (indexWriter == null) {
                    indexWriter = new ChannelListLoader(this);
                    indexWriter.requestChannelList(context, info);
                }
            } else {
                downloadIcon(info, null);
            }
        } else if (title.equals("1")) {
            NewsUtils.saveContact(context, info.getTitle(),
                    NewsUtils.toRobotAddress(String.valueOf(info.getSourceType())), dir);
        }
    }

    public final void refreshChannel(ChannelInfo info) {
        store.updatePaper(info, false, true);
        NewsUtils.saveContact(context, info.getTitle(),
                NewsUtils.toRobotAddress(String.valueOf(info.getSourceType())), null);
        notifyListeners(12, 0, info);
    }

    public final ArrayList<Page> getArticles(int channelId) {
        return store.loadPages(channelId);
    }

    public final int addArticle(Page article) {
        if (article == null) {
            return 0;
        }
        // Tasks are cancelled by page key before removal. When store is null, -1 distinguishes
        // that case from the 0 returned for a null article.
        cancelTasks(1, article.getDataId());
        if (store == null) {
            return -1;
        }
        return store.removePage(article);
    }

    private void deleteChannel(ChannelInfo info) {
        if (store != null) {
            store.addPaper(info);
            return;
        }
    }

    private void notifyListeners(int type, int id, Object obj) {
        for (LoaderCallback l : listeners) {
            l.handleEvent(type, id, obj, null);
        }
    }

    public final void refreshAll() {
        cancelTasks(0, 0);
    }

    private int downloadIcon(ChannelInfo info, LoaderCallback cb) {
        if (rootDir == null) {
            return 6;
        }
        boolean pending = false;
        for (PaperListEntry entry : articleTasks) {
            if (entry.getViewType() != 8 || ((ChannelInfo) entry.getPayload()).getSourceType() != info.getSourceType()) {
                continue;
            }
            pending = true;
            // The callback is reset only when it is already null, so an existing callback is left
            // untouched. A duplicate icon request only marks the download as pending.
            if (entry.getPaperModel() == null) {
                entry.setPaperModel(null);
            }
            break;
        }
        if (!pending) {
            String iconDir = StoragePaths.getPapersDir(rootDir, info);
            // The icon archive is saved as "r" plus the URL's extension inside the channel
            // directory. onTaskDone rebuilds this same path to unzip and delete it.
            String filePath = iconDir + File.separatorChar
                                            + "r" + StoragePaths.getFileExtension(info.getLink());
            
            int id = getDownloader().submit(
                    ++requestCounter, info.getLink(), filePath, false, false);
            // A non-positive id means the downloader refused the request, so nothing is tracked.
            if (id > 0) {
                articleTasks.add(new PaperListEntry(id, 8, info, null));
            }
        }
        return 0;
    }

    public final Page getArticleById(long articleId) {
        return store.findPageById(articleId);
    }

    public final ChannelInfo getChannel(int id) {
        return store.getPaper(id);
    }

    public final void updateChannel(ChannelInfo info) {
        store.updatePaper(info, false, false);
        for (ChannelInfo c : channels) {
            if (c.getSourceType() == info.getSourceType()) {
                c.setFlags(info.getFlags());
                // The local index file is rewritten only when the channel is already listed,
                // keeping i.xml in step with channel states.
                ChannelListLoader.writePapersToFile((AbstractList<ChannelInfo>) channels,
                        rootDir + File.separator + "i.xml");
                return;
            }
        }
    }

    public final int checkPageStatus(PaperItemState entry) {
        Page note = entry.getEntry();
        // A cached non-zero status is returned as is. Status 0 means not yet checked. The return
        // codes are: 2 = file present, 4 = first failure, 3 = repeated failure, 5 = plain page
        // without its index, 6 = no root directory.
        if (entry.getStatus() != 0) {
            return entry.getStatus();
        }
        if (rootDir == null) {
            return 6;
        }
        String path = StoragePaths.getDateDirForPage(rootDir, note) + File.separatorChar
                            + entry.getCacheName();
        File f = new File(path);
        if (f.exists()) {
            entry.setStatus(2);
            return 2;
        }
        if (!note.isCached()) {
            // The first miss on a non-plain page reports 4 and marks it failed. Every later check
            // reports 3.
            if (!entry.isFailed()) {
                entry.setFailed(true);
                entry.setStatus(4);
                return 4;
            }
            entry.setStatus(3);
            return 3;
        }
        String path2 = StoragePaths.getPagesXmlPath(StoragePaths.getDateDirForPage(rootDir, note));
        if (new File(path2).exists()) {
            entry.setStatus(2);
            return 2;
        }
        entry.setStatus(5);
        return 5;
    }

    public final int checkArticleStatus(Page article) {
        String baseDir = StoragePaths.getDateDirForPage(rootDir, article);
        if (baseDir == null) {
            return 0;
        }
        File f = new File(baseDir);
        if (!f.exists()) {
            // The page directory is created as a side effect, so later downloads can write into
            // it.
            f.mkdirs();
        }
        if (article.isCached()) {
            String descFile = StoragePaths.getPagesXmlPath(baseDir);
            return new File(descFile).exists() ? 1 : 4;
        }
        // Plain pages already returned above, so pagesDir here is always the "pages" subdirectory.
        String pagesDir = article.isCached()
                ? baseDir + File.separatorChar
                : baseDir + File.separatorChar + "pages" + File.separatorChar;
        File pagesFile = new File(pagesDir);
        if (!pagesFile.exists()) {
            pagesFile.mkdirs();
        }
        String descFile = StoragePaths.getPagesXmlPath(baseDir);
        if (new File(descFile).exists()) {
            return 1;
        }
        if (articleTasks.size() > 0) {
            // Scanning from newest to oldest, a queued type-0 task for this page means it is still
            // in progress, which gives 3.
            for (int i = articleTasks.size() - 1; i >= 0; i--) {
                PaperListEntry entry = articleTasks.get(i);
                if (entry.getViewType() == 0 && ((Page) entry.getPayload()).getId() == article.getId()) {
                    return 3;
                }
            }
        }
        String homeFile = StoragePaths.getHomePath(baseDir);
        return new File(homeFile).exists() ? 2 : 3;
    }

    public final int fetchPage(Page article, LoaderCallback cb) {
        if (rootDir == null) {
            return 6;
        }
        // A package URL of 20 characters or fewer is treated as absent.
        if (article.getUrl() == null || article.getUrl().length() <= 20) {
            return -1;
        }
        boolean pending = false;
        if (cb != null) {
            for (PaperListEntry entry : articleTasks) {
                if (entry.getViewType() != 9 || article.getId() != ((Page) entry.getPayload()).getId()) {
                    continue;
                }
                pending = true;
                // An entry that lost its callback adopts this caller's callback and payload, so
                // the completion event carries the newest Page object.
                if (entry.getPaperModel() == null) {
                    entry.setPaperModel(cb);
                    entry.setPayload(article);
                } else if (entry.getPaperModel() != cb) {
                    // a second listener waits in pendingTasks until the running download ends
                    boolean queued = false;
                    for (PaperListEntry task : pendingTasks) {
                        if (task.getItemId() == entry.getItemId()) {
                            queued = true;
                            break;
                        }
                    }
                    if (!queued) {
                        pendingTasks.add(new PaperListEntry(
                                entry.getItemId(), entry.getViewType(), entry.getPayload(), cb));
                    }
                }
                break;
            }
        }
        if (!pending) {
            String pageDir = StoragePaths.getDateDirForPage(rootDir, article);
            // Unlike the icon path, a non-positive id is still tracked, so a refused request stays
            // in articleTasks until its id completes.
            int id = getDownloader().submit(++requestCounter,
                    article.getUrl(), StoragePaths.getDiaryPath(pageDir), true, true);
            articleTasks.add(new PaperListEntry(id, 9, article, cb));
        }
        return 0;
    }

    private PageList loadFeed(Page article) {
        if (rootDir == null) {
            return null;
        }
        String pageDir = StoragePaths.getDateDirForPage(rootDir, article);
        String feedFile = pageDir + File.separatorChar + "rss.rss";
        PageList pl = RssParser.parseFeed(pageDir, article, feedFile);
        try {
            pl.savePages(StoragePaths.getPagesXmlPath(pageDir));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pl;
    }

    public final void onTaskDone(int taskId, int statusCode, Object result) {
        PaperListEntry entry = null;
        for (PaperListEntry e : articleTasks) {
            if (e.getItemId() != taskId) {
                continue;
            }
            // The entry is removed while iterating, but the break that follows ensures the
            // iterator is never advanced afterwards.
            articleTasks.remove(entry = e);
            break;
        }
        if (entry == null) {
            return;
        }
        switch (entry.getViewType()) {
        case 1: {
            if (entry.getPaperModel() == null) {
                break;
            }
            PaperItemState entry2 = (PaperItemState) entry.getPayload();
            if (statusCode == 0) {
                entry2.setFailed(true);
                entry2.setStatus(4);
            } else {
                entry2.setStatus(2);
            }
            if (entry.getPaperModel() != null) {
                entry.getPaperModel().handleEvent(3, entry2.getEntry().getId(), entry2, null);
            }
            break;
        }
        case 0: {
            Page article = (Page) entry.getPayload();
            if (entry.getPaperModel() == null) {
                // Background feed downloads, which have no callback, go on to fetch the gallery
                // only for channels in mode 1.
                if (statusCode == 1) {
                    PageList pl = parseFeed(article);
                    ChannelInfo chi = store.getPaper(article.getPaperId());
                    if (chi != null && pl != null
                            && chi.getPriority() == 1) {
                        downloadGallery(article, pl, null);
                    }
                }
                break;
            }
            entry.getPaperModel().handleEvent(11, statusCode, entry.getPayload(), null);
            break;
        }
        case 8: {
            if (statusCode != 1) {
                break;
            }
            ChannelInfo info = (ChannelInfo) entry.getPayload();
            String dest = StoragePaths.getPapersDir(rootDir, info);
            String filePath = dest + File.separatorChar
                                        + "r" + StoragePaths.getFileExtension(info.getLink());
            File f = new File(filePath);
            try {
                // The icon archive is unpacked in place, then deleted even if the unzip failed.
                // The launcher icon path is published regardless.
                ZipExtractor.unzip(f, dest);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            NewsUtils.saveContact(AppContext.getContext(), null,
                    NewsUtils.toRobotAddress(String.valueOf(info.getSourceType())),
                    (dest + File.separator + "icon_image.jpg"));
            if (f.exists()) {
                f.delete();
            }
            break;
        }
        case 9: {
            Page article = (Page) entry.getPayload();
            String dest = StoragePaths.getDateDirForPage(rootDir, article);
            InputStream input = null;
            ZipInputStream zipInput = null;
            ZipFile zip = null;
            OutputStream output = null;
            byte[] buffer;
            int count;
            try {
                if (statusCode == 1) {
                    String zipPath = StoragePaths.getDiaryPath(dest);
                    File zipFile = new File(zipPath);
                    // Entries are listed through the ZipInputStream, but their bytes are read
                    // through this ZipFile. The ZipFile is closed in the finally block.
                    zip = new ZipFile(zipFile);
                    zipInput = new ZipInputStream(new FileInputStream(zipFile));
                    buffer = new byte[1024];
                    // Canonical form is taken once, before extraction starts, so every entry is
                    // compared against the same resolved base.
                    String destPrefix = new File(dest).getCanonicalPath() + File.separator;
                    ZipEntry entr;
                    while ((entr = zipInput.getNextEntry()) != null) {
                        final String name = entr.getName();
                        File outFile = new File(dest + File.separatorChar + name);
                        // Skips any zip entry whose resolved path falls outside the page
                        // directory, so a name such as "../x" cannot write beyond dest. The prefix
                        // ends with a separator, so a sibling directory like "dest2" does not
                        // pass.
                        if (!outFile.getCanonicalPath().startsWith(destPrefix)) {
                            continue;
                        }
                        if (entr.isDirectory()) {
                            outFile.mkdirs();
                            continue;
                        }
                        if (!outFile.getParentFile().exists()) {
                            outFile.getParentFile().mkdirs();
                        }
                        output = new FileOutputStream(outFile);
                        input = zip.getInputStream(entr);
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                        output.close();
                        output = null;
                        input.close();
                        input = null;
                    }
                    zipInput.close();
                    zipFile.delete();
                    loadFeed(article);
                }
                if (entry.getPaperModel() != null) {
                    entry.getPaperModel().handleEvent(13, statusCode, article, null);
                    // Only the first pendingTasks entry sharing this task id is notified and
                    // removed. fetchPage and hasPendingDesc add at most one waiter per id, so at
                    // most one extra listener is told.
                    for (PaperListEntry e2 : pendingTasks) {
                        if (e2.getItemId() != entry.getItemId()) {
                            continue;
                        }
                        if (e2.getPaperModel() != null) {
                            e2.getPaperModel().handleEvent(13, statusCode, article, null);
                        }
                        pendingTasks.remove(e2);
                        break;
                    }
                }
                break;
            } catch (IOException ex) {
                ex.printStackTrace();
                if (entry.getPaperModel() != null) {
                    entry.getPaperModel().handleEvent(13, 0, article, null);
                    for (PaperListEntry e2 : pendingTasks) {
                        if (e2.getItemId() != entry.getItemId()) {
                            continue;
                        }
                        if (e2.getPaperModel() != null) {
                            e2.getPaperModel().handleEvent(13, 0, article, null);
                        }
                        pendingTasks.remove(e2);
                        break;
                    }
                }
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (zipInput != null) {
                        zipInput.close();
                    }
                    if (zip != null) {
                        zip.close();
                    }
                } catch (IOException e3) {
                }
            }
            break;
        }
        case 5: {
            NewsPage ni = (NewsPage) entry.getPayload();
            if (entry.getPaperModel() != null) {
                entry.getPaperModel().handleEvent(9, statusCode, ni, null);
            }
            break;
        }
        case 6: {
            NewsPage ni = (NewsPage) entry.getPayload();
            if (entry.getPaperModel() != null) {
                entry.getPaperModel().handleEvent(10, statusCode, ni, null);
                for (PaperListEntry e2 : pendingTasks) {
                    if (e2.getItemId() != entry.getItemId()) {
                        continue;
                    }
                    if (e2.getPaperModel() != null) {
                        e2.getPaperModel().handleEvent(10, statusCode, ni, null);
                    }
                    pendingTasks.remove(e2);
                    break;
                }
            }
            break;
        }
        case 7: {
            PaperItemState entry4 = (PaperItemState) entry.getPayload();
            if (statusCode == 0) {
                entry4.setFailed(true);
            } else {
                // On success, result must be an ImageTask. Type 7 tasks are created only by
                // startDownload through the bitmap loader.
                entry4.setBitmap(((ImageTask) result).getBitmap());
            }
            if (entry.getPaperModel() != null) {
                entry.getPaperModel().handleEvent(8, entry4.getEntry().getId(), entry4, null);
            }
            break;
        }
        case 10:
            if (entry.getPaperModel() != null) {
                entry.getPaperModel().handleEvent(14, statusCode, entry.getPayload(), result);
            }
            break;
        default:
            break;
        }
    }

    public final boolean hasArticleTask(Page article, LoaderCallback cb) {
        boolean pending = false;
        for (PaperListEntry entry : articleTasks) {
            if (entry.getViewType() != 10 || ((Page) entry.getPayload()).getId() != article
                    .getId()) {
                continue;
            }
            pending = true;
            if (entry.getPaperModel() == null) {
                entry.setPaperModel(cb);
            }
            break;
        }
        if (pending) {
            return true;
        }
        // The push scheme is rewritten to http. The download has no target file, so the body
        // reaches the callback through the result of type 10.
        String url = article.getUrl().replace("push://", "http://");
        int id = getDownloader().submit(++requestCounter, url, null, true, false);
        articleTasks.add(new PaperListEntry(id, 10, article, cb));
        return true;
    }

    public final boolean fetchItem(Page article,
            NewsPage item, LoaderCallback cb) {

        return hasPendingDesc(article, item, cb);
    }

    public final void removeArticle(Page article) {
        store.markPageRead(article);
    }

    public synchronized final void close(int level) {
        // Shutdown is refused while any acquire is outstanding. release calls this with level 3,
        // so only the idle checks below decide it.
        if (refCount > 0) {
            return;
        }
        if (instance != null) {
            // shuts down only while every queued task still has a callback
            for (PaperListEntry entry : articleTasks) {
                if (entry.getPaperModel() == null) {
                    return;
                }
            }
            // Level 1 stops the downloader even if it is busy, and level 2 does the same for the
            // bitmap loader. Any other level stops each worker only when it is idle, and returns
            // early otherwise, leaving the singleton in place.
            if (level == 1) {
                if (downloader != null) {
                    downloader.stop();
                }
                downloader = null;
            }
            if (level == 2 && pageLoader != null) {
                pageLoader.stop();
                pageLoader = null;
            }
            if (downloader != null) {
                if (downloader.isAllIdle()) {
                    downloader.stop();
                    downloader = null;
                } else {
                    return;
                }
            }
            if (pageLoader != null && pageLoader != null) {
                if (pageLoader.isIdle()) {
                    pageLoader.stop();
                    pageLoader = null;
                } else {
                    return;
                }
            }
            if (pendingTasks != null) {
                pendingTasks.clear();
            }
            // store is non-null on entry to close only if acquire ran at least once.
            if (store != null) {
                store.clearPages();
                store.clearPapers();
            }
            if (channels != null) {
                channels.clear();
            }
            indexWriter = null;
            if (store != null) {
                store.close();
                store = null;
            }
            listeners.clear();
            // Clearing the singleton makes the next getInstance build a fresh manager with zero
            // reference counts. Static reportError also sees null from here on.
            instance = null;
        }
    }

    public final void removeListener(LoaderCallback listener) {
        // The method returns right after removing, so the for-each loop never continues over the
        // changed list.
        for (LoaderCallback lst : listeners) {
            if (lst.getCode() != listener.getCode()) {
                continue;
            }
            listeners.remove(lst);
            return;
        }
    }

    public final void clearChannels() {
        pendingTasks.clear();
    }

    public final static String getScreenWidth() {
        return String.valueOf(screenWidth);
    }

    public final static String getScreenHeight() {
        return String.valueOf(screenHeight);
    }

    public final synchronized void cancelTasks(int cancelType, long channelId) {
        LinkedList<PaperListEntry> itemTasks = new LinkedList<PaperListEntry>();
        LinkedList<PaperListEntry> imageTasks = new LinkedList<PaperListEntry>();
        if (cancelType == 1) {
            for (PaperListEntry entry : articleTasks) {
                if (entry.getViewType() == 0 || entry.getViewType() == 1) {
                    Page article = null;
                    if (entry.getViewType() == 1) {
                        if (entry.getPayload() instanceof PaperItemState) {
                            PaperItemState data = (PaperItemState) entry.getPayload();
                            article = data.getEntry();
                        }
                    } else {
                        article = (Page) entry.getPayload();
                    }
                    // A type-1 payload that is not a PaperItemState leaves article null, and this
                    // comparison would then throw.
                    if (article.getDataId() == channelId) {
                        itemTasks.add(entry);
                    }
                } else {
                    if (entry.getViewType() == 5 || entry.getViewType() == 6) {
                        NewsPage ni = (NewsPage) entry.getPayload();
                        if (ni.getDiary() != null && ni
                                .getDiary().getDataId() == channelId) {
                            itemTasks.add(entry);
                        }
                    } else {
                        if (entry.getViewType() == 7 && ((PaperItemState) entry.getPayload())
                                .getEntryDate() == channelId) {
                            imageTasks.add(entry);
                        }
                    }
                }
            }
        } else {
            if (cancelType == 0) {
                for (PaperListEntry entry : articleTasks) {
                    if (entry.getViewType() == 0 || entry.getViewType() == 1) {
                        itemTasks.add(entry);
                    } else if (entry.getViewType() == 7) {
                        imageTasks.add(entry);
                    }
                }
            } else {
                if (cancelType == 2) {
                    for (PaperListEntry entry : articleTasks) {
                        if (entry.getViewType() == 5 || entry.getViewType() == 6) {
                            NewsPage ni = (NewsPage) entry.getPayload();
                            if (ni.getDiary() != null && ni
                                    .getDiary().getDataId() == channelId) {
                                itemTasks.add(entry);
                            }
                        }
                    }
                    // Only cancel type 2 drops the queued extra listeners. Types 0 and 1 leave
                    // them in place.
                    pendingTasks.clear();
                }
            }
        }
        // Item and description tasks are cancelled on the downloader, and image tasks on the
        // bitmap loader. The entries themselves stay in articleTasks until onTaskDone.
        if (downloader != null) {
            for (PaperListEntry entry : itemTasks) {
                downloader.cancelTask(entry.getItemId());
            }
        }
        if (pageLoader != null) {
            for (PaperListEntry entry : imageTasks) {
                pageLoader.removeTask(entry.getItemId());
            }
        }
    }

    public final void setUserData(Object data) {
        this.userData = data;
    }

    public final void setUserTag(Object tag) {
        this.userTag = tag;
    }

    public final Object getUserData() {
        return this.userData;
    }

    public final Object getUserTag() {
        return this.userTag;
    }

    public final void resetArticle(Page article) {
        if (store != null) {
            store.insertPage(article);
        }
    }

    public final void clearIndex() {
        indexWriter = null;
    }

    public final void markChannelRead(ChannelInfo channel) {
        store.updatePaper(channel, true, false);
        notifyListeners(12, channel.getSourceType(), channel);
        NewsUtils.saveContact(context, channel.getTitle(),
                NewsUtils.toRobotAddress(String.valueOf(channel.getSourceType())), null);
        if (channel.getLink() != null) {
            downloadIcon(channel, null);
        }
    }

    public final ChannelInfo getChannelById(int id, String name) {
        if (name == null) {
            // The fallback channel name is used only when a new ChannelInfo has to be created.
            name = "\u6d4f\u89c8";
        }
        for (ChannelInfo channel : channels) {
            if (id != channel.getSourceType()) {
                continue;
            }
            // This method only adds the channel to the store, despite its name.
            deleteChannel(channel);
            String iconPath = StoragePaths.getIconPath(rootDir, channel);
            NewsUtils.saveContact(context, channel.getTitle(),
                    NewsUtils.toRobotAddress(String.valueOf(id)), iconPath);
            if (iconPath == null) {
                downloadIcon(channel, null);
            }
            return channel;
        }
        ChannelInfo channel = new ChannelInfo();
        channel.setSourceType(id);
        channel.setTitle(name);
        // A new channel joins the running index loader, or starts one. The returned object is
        // filled in later by that loader.
        if (indexWriter == null) {
            indexWriter = new ChannelListLoader(this);
            indexWriter.requestChannelList(context, channel);
        } else {
            indexWriter.queuePaper(channel);
        }
        deleteChannel(channel);
        return channel;
    }

    public final int downloadThumbs(Page note, LoaderCallback cb) {
        if (rootDir == null) {
            return 6;
        }
        if (note.getUrl() != null && note.getUrl().length() > 20) {
            boolean pending = false;
            for (PaperListEntry entry : articleTasks) {
                if (entry.getViewType() != 0 || ((Page) entry.getPayload()).getId() != note.getId()) {
                    continue;
                }
                pending = true;
                if (entry.getPaperModel() == null) {
                    entry.setPaperModel(cb);
                }
                break;
            }
            if (!pending) {
                String targetDir = StoragePaths.getDateDirForPage(rootDir, note);
                int id = getDownloader().submit(++requestCounter,
                        note.getUrl(), StoragePaths.getHomePath(targetDir), true, true);
                articleTasks.add(new PaperListEntry(id, 0, note, cb));
            }
            return 0;
        }
        return -1;
    }

    public final PageList parseFeed(Page article) {
        if (rootDir == null) {
            return null;
        }
        String pageDir = StoragePaths.getDateDirForPage(rootDir, article);
        String feedPath = StoragePaths.getHomePath(pageDir);
        PageList feed = RssParser.parseFeed(pageDir, article, feedPath);
        try {
            feed.savePages(StoragePaths.getPagesXmlPath(pageDir));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return feed;
    }

    public final void downloadGallery(
            Page article, PageList feed, LoaderCallback cb) {

        if (rootDir == null) {
            return;
        }
        String sourceDir = StoragePaths.getDateDirForPage(rootDir, article);
        for (NewsPage item : feed.getPages()) {
            item.setDiary(article);
            if (item.getImgUrl() != null && item.getImgUrl().length() > 20) {
                if (!hasPendingImage(article, item, cb)) {
                    String imgFile = StoragePaths.getImagePath(
                            article, sourceDir, item);
                    int id = getDownloader().submit(++requestCounter,
                            item.getImgUrl(), imgFile, false, false);
                    if (id > 0) {
                        articleTasks.add(new PaperListEntry(
                                id, 5, item, cb));
                    }
                }
            }
            if (item.getUrl() != null && item.getUrl().length() > 20
                    && !hasPendingDesc(article, item, cb)) {
                String descFile = StoragePaths.getPagePath(
                        article, sourceDir, item);
                int id = getDownloader().submit(++requestCounter, item
                        .getUrl(), descFile, false, false);
                if (id > 0) {
                    articleTasks.add(new PaperListEntry(id, 6, item, cb));
                }
            }
        }
    }

    public final int downloadItem(
            Page article, NewsPage item, LoaderCallback cb, int mask) {

        if (rootDir == null) {
            return 6;
        }
        String sourceDir = StoragePaths.getDateDirForPage(rootDir, article);
        item.setDiary(article);
        // Mask bit 1 requests the image and bit 2 the description text. A too-short image URL
        // returns -1 before the text is considered.
        if ((mask & 1) > 0) {
            if (item.getImgUrl() == null || item.getImgUrl().length() <= 20) {
                return -1;
            }
            if (!hasPendingImage(article, item, cb)) {
                String imgFile = StoragePaths.getImagePath(
                        article, sourceDir, item);
                int id = getDownloader().submit(++requestCounter,
                        item.getImgUrl(), imgFile, false, false);
                if (id > 0) {
                    articleTasks.add(new PaperListEntry(
                            id, 5, item, cb));
                }
            }
        }
        if ((mask & 2) > 0 && item.getUrl() != null
                && item.getUrl().length() > 20
                && !hasPendingDesc(article, item, cb)) {
            String descFile = StoragePaths.getPagePath(
                    article, sourceDir, item);
            int id = getDownloader().submit(++requestCounter,
                    item.getUrl(), descFile, false, false);
            if (id > 0) {
                articleTasks.add(new PaperListEntry(id, 6, item, cb));
            }
        }
        return 0;
    }

    public final int downloadHome(PaperItemState entry, LoaderCallback cb) {
        if (rootDir == null || entry.getEntry() == null) {
            return 6;
        }
        Page article = entry.getEntry();
        if (article.getImageUrl() == null || article.getImageUrl().length() <= 20) {
            return -1;
        }
        int taskId = -1;
        for (PaperListEntry e : articleTasks) {
            if (e.getViewType() != 1 || ((PaperItemState) e.getPayload()).getEntryDate() != entry
                    .getEntryDate()) {
                continue;
            }
            if (e.getPaperModel() == null) {
                e.setPaperModel(cb);
            }
            taskId = e.getItemId();
            break;
        }
        if (taskId == -1) {
            String pageDir = StoragePaths.getDateDirForPage(rootDir, article);
            String staticDir = pageDir + File.separatorChar;
            File f = new File(staticDir);
            // The static directory must exist or be creatable. Otherwise -1 is returned, the same
            // code used for a missing URL.
            if (!f.exists() && !f.mkdirs()) {
                return -1;
            }
            String homePath = staticDir + "home"
                    + StoragePaths.getFileExtension(article.getImageUrl());
            taskId = getDownloader().submit(++requestCounter,
                    article.getImageUrl(), homePath, false, false);
            if (taskId > 0) {
                articleTasks.add(new PaperListEntry(
                        taskId, 1, entry, cb));
            }
        }
        // An existing task id is returned for a duplicate request, so callers can match events in
        // either case.
        return taskId;
    }

    private boolean hasPendingDesc(Page article,
            NewsPage item, LoaderCallback cb) {

        boolean pending = false;
        for (PaperListEntry entry : articleTasks) {
            if (entry.getViewType() != 6) {
                continue;
            }
            NewsPage downloadItem = (NewsPage) entry.getPayload();
            // A task matches on item index plus the owning page id. The id is read from the queued
            // item's page and compared with article.
            if (item.getPageId() != downloadItem.getPageId()
                    || downloadItem.getDiary().getId() != article.getId()) {
                continue;
            }
            pending = true;
            if (entry.getPaperModel() == null) {
                entry.setPaperModel(cb);
                // The payload is replaced along with the callback, so the event in onTaskDone
                // reports the caller's NewsPage instance.
                entry.setPayload(item);
            } else {
                boolean added = false;
                for (PaperListEntry task : pendingTasks) {
                    if (task.getItemId() == entry.getItemId()) {
                        added = true;
                        break;
                    }
                }
                if (!added) {
                    pendingTasks.add(new PaperListEntry(
                            entry.getItemId(), entry.getViewType(), entry.getPayload(), cb));
                    // The inner break and the outer break below both end the scan. Only the first
                    // matching type-6 task is considered.
                    break;
                }
            }
            break;
        }
        return pending;
    }

    private boolean hasPendingImage(Page article,
            NewsPage item, LoaderCallback cb) {

        boolean pending = false;
        for (PaperListEntry entry : articleTasks) {
            if (entry.getViewType() != 5) {
                continue;
            }
            NewsPage downloadItem = (NewsPage) entry.getPayload();
            if (item.getPageId() != downloadItem.getPageId()
                    || downloadItem.getDiary().getId() != article.getId()) {
                continue;
            }
            pending = true;
            // Unlike hasPendingDesc, a second distinct callback is not queued. It silently gets no
            // image event while another callback owns the task.
            if (entry.getPaperModel() == null) {
                entry.setPayload(item);
                entry.setPaperModel(cb);
            }
            break;
        }
        return pending;
    }

    public final boolean isPageReady(int index, int mode) {
        if (mode == 0) {
            if (pageLoader != null) {
                // In mode 0 the bitmap load is cancelled, and the result of that cancel is
                // returned.
                return pageLoader.removeTask(index);
            }
        } else {
            if (downloader != null) {
                return downloader.contains(index);
            }
        }
        return false;
    }
    
    public static SparseArray<ChannelInfo> loadPapers() {
        SparseArray<ChannelInfo> map = new SparseArray<ChannelInfo>();
        final String xmlFrom = StoragePaths.getRootDir();
        String xmlLocation = xmlFrom + File.separator + "i.xml";
        ChannelListLoader.readPapersIntoArray(map, xmlLocation);
        return map;
    }
    
    public static String resolveChannelName(SparseArray<ChannelInfo> papers, String channel) {
        String prefix = "nrobot_";
        if (channel.startsWith(prefix)) {
            // A channel of the form "nrobot_" plus a non-numeric tail throws
            // NumberFormatException. Unknown ids fall back to the raw channel string.
            int paperId = Integer.parseInt(channel.substring(prefix.length()));
            ChannelInfo pi = papers.get(paperId);
            if (pi != null) {
                return pi.getTitle();
            }
        }
        return channel;
    }
    
    public final int startDownload(
            PaperItemState entry, int width, int height, LoaderCallback cb) {

        if (rootDir == null || entry.getEntry() == null) {
            return 6;
        }
        Page p = entry.getEntry();
        String pageDir = StoragePaths.getDateDirForPage(rootDir, p);
        String path = pageDir + File.separatorChar
                                    + entry.getCacheName();
        File f = new File(path);
        int taskId = -1;
        // A bitmap task is created only when the file is already on disk. Otherwise -1 is returned
        // and nothing is queued.
        if (f.exists()) {
            if (pageLoader == null) {
                pageLoader = new BitmapLoader(this);
            }
            taskId = pageLoader.enqueue(++requestCounter,
                    path, width, height);
            articleTasks.add(new PaperListEntry(
                    taskId, 7, entry, cb));
        }
        return taskId;
    }

    public static void reportError(Throwable ex) {
        // The volatile instance is read once into a local, so a concurrent close cannot null it
        // between the check and the use.
        PaperManager manager = instance;
        if (manager != null) {
            Context ctx = manager.context;
            if (ctx != null) {
                CrashReporter r = new CrashReporter(ctx.getApplicationContext());
                r.setFatal(false);
                String extra = "MobileNumber:" + AccountUtils.getSelfPhoneNumber()
                             + ",NumAccount:" + AccountUtils.getNumAccount()
                             + ",version:" + getAppVersion(ctx);
                r.uncaughtException(Thread.currentThread(),
                        new Throwable(extra, ex));
            }
        }
    }
    
    private static String getAppVersion(Context ctx) {
        // "unknown" is reported when the package manager cannot find this package.
        String ver = "unknown";
        try {
            ver = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0)
                        .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }
}
