/*
 * Fronts PaperDatabase with two in-memory caches: the full paper list, and the page list of the
 * one paper recorded in paperId. Adding or removing a paper or page writes the database first and
 * then updates the matching cache. Folders under rootPath are created or deleted through
 * StoragePaths. addPage adds to the page cache only for the paper last passed to loadPages.
 */
package com.quararex.youni.news.paper.cache;

import android.content.Context;

import com.quararex.youni.news.link.StoragePaths;

import java.io.File;
import java.util.ArrayList;

public final class PaperRepository
{
	private String rootPath;
	/**
	 * Holds the paper whose pages are cached; it is 0 before loadPages runs and again after
	 * clearPages.
	 */
	private int paperId = 0;

	private ArrayList<ChannelInfo> papers = null;
	private ArrayList<Page> pages = null;
	private PaperDatabase database = null;

	public PaperRepository(Context context, String rootPath)
	{
		this.database = new PaperDatabase(context);
		this.rootPath = rootPath;
	}

	/**
	 * Closes the database and drops both caches; afterwards database is null, so the repository
	 * cannot be used.
	 */
	public final void close()
	{
		if (this.database != null)
			this.database.close();
		this.database = null;
		if (this.papers != null)
		{
			this.papers.clear();
			this.papers = null;
		}
		if (this.pages != null)
		{
			this.pages.clear();
			this.pages = null;
		}
	}

	/**
	 * Searches the cached list by source type first, then falls back to a database lookup on the
	 * CHANNEL_ID column, so it also works before any list is loaded.
	 */
	public final ChannelInfo getPaper(int channelId)
	{
		if (papers != null)
		{
			for (ChannelInfo ci : papers)
			{
				if (ci.getSourceType() == channelId)
					return ci;
			}
		}
		return database.loadPaperByChannel(channelId);
	}

	public final ArrayList<ChannelInfo> getPapers()
	{
		if (papers == null)
		{
			loadPapers();
		}
		return papers;
	}

	/**
	 * Reuses an existing list, so a caller still holding the list from getPapers sees it refilled.
	 */
	public final void loadPapers()
	{
		if (papers == null)
			papers = new ArrayList<ChannelInfo>(10);
		else
			papers.clear();
		database.readPapers(papers);
	}

	public final ArrayList<Page> loadPages(int paperId)
	{
		if (pages == null)
			pages = new ArrayList<Page>(20);
		else
			pages.clear();
		this.paperId = paperId;
		database.readPages(paperId, pages);
		return pages;
	}

	/**
	 * Returns -1 when no page folder path can be built, leaving the row in place. Otherwise it
	 * deletes the folder and the row, then returns 1 if the page also left the cache, else 0.
	 */
	public final int removePage(Page page)
	{
		String pageFolder = StoragePaths.getDateDirForPage(rootPath, page);
		if (pageFolder == null)
		{
			return -1;
		}

		StoragePaths.deleteDir(pageFolder);
		database.deletePage(page);

		int result = 0;

		// The cached list is only touched when it exists, as a page whose paperId is 0 may
		// match before any load.
		if (pages != null && page.getPaperId() == paperId)
		{
			pages.remove(page);
			result = 1;
		}

		return result;
	}

	/**
	 * Returns 1 when the page belongs to the cached paper and joins the list, else 0. The database
	 * insert happens either way, while the folder and diary are written only when a path is
	 * available.
	 */
	public final int addPage(Page page)
	{
		database.insertPage(page);
		int added = 0;

		if (page.getPaperId() == paperId)
		{
			pages.add(page);
			added = 1;
		}

		File rootPathDir;
		String path = StoragePaths.getDateDirForPage(rootPath, page);
		if (path != null)
		{
			rootPathDir = new File(path);
			rootPathDir.mkdirs();
			DiaryFiles.saveDiary(rootPath, page);
		}

		return added;
	}

	public final void insertPage(Page p)
	{
		this.database.insertPage(p);
	}

	/**
	 * Skips a channel whose source type is already listed. Otherwise the insert assigns its
	 * channel id before the channel joins the cache.
	 */
	public final void addPaper(ChannelInfo channel)
	{
		if (papers == null)
		{
			loadPapers();
		}
		for (ChannelInfo ci : papers)
		{
			if (channel.getSourceType() == ci.getSourceType())
				return;
		}
		this.database.insertPaper(channel);
		this.papers.add(channel);
		File rootPathDir;
		String path = StoragePaths.getPapersDir(rootPath, channel);
		if (path != null)
		{
			rootPathDir = new File(path);
			rootPathDir.mkdirs();
		}
	}

	public final void updatePaper(ChannelInfo channel, boolean updateDetail, boolean updateTitle)
	{
		this.database.updatePaper(channel, updateDetail, updateTitle);
	}

	/**
	 * Empties the list but keeps it non-null, so getPapers returns the empty list until loadPapers
	 * runs again.
	 */
	public final void clearPapers()
	{
		if (papers != null)
		{
			papers.clear();
		}
	}

	/**
	 * Drops the list and resets paperId to 0, so the next loadPages allocates a fresh list.
	 */
	public final void clearPages()
	{
		if (pages != null)
		{
			pages.clear();
			paperId = 0;
			pages = null;
		}
	}

	public final Page findPageById(long id)
	{
		if (pages != null)
		{
			for (Page page : pages)
			{
				if (page.getRowId() == id)
				{
					return page;
				}
			}
		}
		return null;
	}

	public final Page findPageByDataId(long dataId)
	{
		if (pages != null)
		{
			for (Page page : pages)
			{
				if (page.getDataId() == dataId)
				{
					return page;
				}
			}
		}
		return null;
	}

	public final Page loadPageByDataId(long dataId)
	{
		return this.database.loadPageByDataId(dataId);
	}

	public final void markPageRead(Page page)
	{
		this.database.updatePageRead(page);
	}

	public final void updatePageDate(Page page)
	{
		this.database.updatePageDate(page);
	}
}
