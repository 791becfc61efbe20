/*
 * Keeps papers and their pages in a local SQLite database with two tables, PAPERS and PAGES,
 * linked by PAGES.PAPER_ID. Read methods fill ChannelInfo or Page objects by column position, so
 * their index order must follow the column order created in onCreate. Write methods map the same
 * fields back through named ContentValues. Inserts store the generated row id on the passed
 * object, and later updates and deletes use that id as their key. Read failures are printed and
 * give partial or null results, while write methods have no handler of their own.
 */
package com.quararex.youni.news.paper.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class PaperDatabase extends SQLiteOpenHelper
{
    private static String databaseName = "richesmsg.db";

    public PaperDatabase(Context context)
    {
        // Version 1 is passed here, and raising it makes the helper call onUpgrade, which discards
        // all stored rows.
        super(context, databaseName, null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        // This column order fixes the cursor indexes used by readPapers and loadPaperByChannel,
        // from 0 for PAPER_ID to 8 for ORDER_PAPER.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PAPERS").append("(");
        sb.append("PAPER_ID integer primary key autoincrement ");
        sb.append(",CHANNEL_ID").append(" INTEGER");
        sb.append(",AUTO_LOAD").append(" INTEGER");
        sb.append(",SAVE_TIME").append(" INTEGER");
        sb.append(",TITLE").append(" varchar(48)");
        sb.append(",RESOURCE_URL").append(" varchar(256)");
        sb.append(",DESCRIPTION").append(" varchar(48)");
        sb.append(",UPDATE_TIME").append(" LONG");
        sb.append(",ORDER_PAPER").append(" INTEGER)");
        db.execSQL(sb.toString());
        
        // The builder is emptied and reused for the second table, whose columns 0 to 8 run ID,
        // DATA_ID, DATE, PAPER_ID, READ, URL, DESCRIPTION, IMAGE_URL, TITLE, matching the indexes
        // in readPages and loadPageByDataId.
        sb.delete(0, sb.length());
        sb.append("CREATE TABLE IF NOT EXISTS ").append("PAGES").append("(");
        sb.append("ID integer primary key autoincrement ");
        sb.append(",DATA_ID").append(" LONG");
        sb.append(",DATE").append(" LONG");
        sb.append(",PAPER_ID").append(" INTEGER");
        sb.append(",READ").append(" INTEGER");
        sb.append(",URL").append(" varchar(256)");
        sb.append(",DESCRIPTION").append(" varchar(256)");
        sb.append(",IMAGE_URL").append(" varchar(256)");
        sb.append(",TITLE").append(" varchar(48))");
        db.execSQL(sb.toString());
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade keeps nothing: both tables are dropped and onCreate rebuilds them empty.
        db.execSQL("DROP TABLE IF EXISTS PAPERS");
        db.execSQL("DROP TABLE IF EXISTS PAGES");
        onCreate(db);
    }

    /**
     * Appends every PAPERS row to the caller's list without clearing it first. On a query error it
     * prints the trace and leaves any rows already added.
     */
    final void readPapers(ArrayList<ChannelInfo> papers)
    {
        Cursor cursor = null;
        try
        {
            // The database is opened outside the inner try, so a failure to open it propagates to
            // the caller while the finally still runs.
            SQLiteDatabase database = this.getWritableDatabase();
            try
            {
                cursor = database.query("PAPERS", null, null, null, null, null, null);
                if (cursor.getCount() > 0)
                {
                    while (cursor.moveToNext())
                    {
                        ChannelInfo paperInfo = new ChannelInfo();
                        // The autoincrement PAPER_ID fills channelId, while the CHANNEL_ID column
                        // fills sourceType. insertPaper writes this pairing and updatePaper keys
                        // its rows by it.
                        paperInfo.setChannelId(cursor.getInt(0));
                        paperInfo.setSourceType(cursor.getInt(1));
                        // AUTO_LOAD fills priority, SAVE_TIME fills count, DESCRIPTION fills the
                        // package URL and ORDER_PAPER fills flags, the same pairing insertPaper
                        // uses when writing.
                        paperInfo.setPriority(cursor.getInt(2));
                        paperInfo.setCount(cursor.getInt(3));
                        paperInfo.setTitle(cursor.getString(4));
                        paperInfo.setLink(cursor.getString(5));
                        paperInfo.setPackageUrl(cursor.getString(6));
                        paperInfo.setDate(cursor.getLong(7));
                        paperInfo.setFlags(cursor.getInt(8));
                        papers.add(paperInfo);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Looks up a paper by its CHANNEL_ID column, which holds the source type, not the row id. It
     * returns the first matching row, or null when nothing matches or the query fails.
     */
    public final ChannelInfo loadPaperByChannel(int channelId)
    {
        Cursor cursor = null;
        ChannelInfo paperInfo = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            try
            {
                // The id is an int concatenated into the selection, so it needs no quoting or
                // argument binding.
                cursor = database.query("PAPERS", null, "CHANNEL_ID=" + channelId, null, null, null, null);
                if (cursor.getCount() > 0)
                {
                    if (cursor.moveToNext())
                    {
                    	paperInfo = new ChannelInfo();
                    	paperInfo.setChannelId(cursor.getInt(0));
                    	paperInfo.setSourceType(cursor.getInt(1));
                    	paperInfo.setPriority(cursor.getInt(2));
                    	paperInfo.setCount(cursor.getInt(3));
                    	paperInfo.setTitle(cursor.getString(4));
                    	paperInfo.setLink(cursor.getString(5));
                    	paperInfo.setPackageUrl(cursor.getString(6));
                    	paperInfo.setDate(cursor.getLong(7));
                    	paperInfo.setFlags(cursor.getInt(8));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return paperInfo;
    }

    /**
     * Appends one paper's pages to the caller's list in ascending DATA_ID order. The list is not
     * cleared here, and a query error leaves the rows already added.
     */
    final void readPages(int paperId, ArrayList<Page> pages)
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            try
            {
                cursor = database.query("PAGES", null, "PAPER_ID=" + paperId, null, null, null, "DATA_ID asc");
                if (cursor.getCount() > 0)
                {
                    while (cursor.moveToNext())
                    {
                        Page page = new Page();
                        page.setId(cursor.getInt(0));
                        page.setDataId(cursor.getLong(1));
                        page.setDate(cursor.getLong(2));
                        // Index 3, PAPER_ID, is skipped because the selection already fixed it,
                        // and setPaperId below supplies it. READ goes through addFlags, and
                        // insertPage stores getFlags into READ, so that column carries the page
                        // flags.
                        page.addFlags(cursor.getInt(4));
                        page.setUrl(cursor.getString(5));
                        page.setDescription(cursor.getString(6));
                        page.setImageUrl(cursor.getString(7));
                        page.setTitle(cursor.getString(8));
                        page.setPaperId(paperId);
                        pages.add(page);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Inserts a new PAPERS row and stores the generated row id on the object as its channel id. If
     * the insert fails, SQLiteDatabase.insert returns -1 and that becomes the id.
     */
    public final void insertPaper(ChannelInfo paperInfo)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CHANNEL_ID", paperInfo.getSourceType());
        values.put("TITLE", paperInfo.getTitle());
        values.put("RESOURCE_URL", paperInfo.getLink());
        values.put("DESCRIPTION", paperInfo.getPackageUrl());
        values.put("SAVE_TIME", paperInfo.getCount());
        values.put("AUTO_LOAD", paperInfo.getPriority());
        values.put("UPDATE_TIME", paperInfo.getDate());
        values.put("ORDER_PAPER", paperInfo.getFlags());
        paperInfo.setChannelId((int)database.insert("PAPERS", null, values));
    }

    /**
     * Updates the row whose PAPER_ID equals the channel id. When onlyTitle is set, only TITLE
     * changes and allInfo is ignored. Otherwise the update time, count, priority and flags always
     * change, and allInfo also rewrites source type, title, link and package URL.
     */
    final void updatePaper(ChannelInfo paperInfo, boolean allInfo, boolean onlyTitle)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        if (onlyTitle)
        {
            values.put("TITLE", paperInfo.getTitle());
            database.update("PAPERS", values, "PAPER_ID=?", new String[] { String.valueOf(paperInfo.getChannelId()) });
        }
        else
        {
            if (allInfo)
            {
                values.put("CHANNEL_ID", paperInfo.getSourceType());
                values.put("TITLE", paperInfo.getTitle());
                values.put("RESOURCE_URL", paperInfo.getLink());
                values.put("DESCRIPTION", paperInfo.getPackageUrl());
            }
            values.put("UPDATE_TIME", paperInfo.getDate());
            values.put("SAVE_TIME", paperInfo.getCount());
            values.put("AUTO_LOAD", paperInfo.getPriority());
            values.put("ORDER_PAPER", paperInfo.getFlags());
            database.update("PAPERS", values, "PAPER_ID=?", new String[] { String.valueOf(paperInfo.getChannelId()) });
        }
    }

    /**
     * Stores the page under its paper id and writes the new row id back to the page. deletePage,
     * updatePageRead and updatePageDate later use that id as their key.
     */
    final void insertPage(Page page)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DATA_ID", page.getDataId());
        values.put("DATE", page.getDate());
        values.put("PAPER_ID", page.getPaperId());
        values.put("READ", page.getFlags());
        values.put("URL", page.getUrl());
        values.put("DESCRIPTION", page.getDescription());
        values.put("IMAGE_URL", page.getImageUrl());
        values.put("TITLE", page.getTitle());
        page.setId(database.insert("PAGES", null, values));
    }

    /**
     * Removes the PAGES row whose ID equals the page's id; the Page object itself is left as it
     * is.
     */
    public final void deletePage(Page page)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        if (database == null)
        {
            database = this.getWritableDatabase();
        }
        database.delete("PAGES", "ID=?", new String[] { String.valueOf(page.getId()) });
    }

    /**
     * Persists only the flags into READ, leaving every other stored field of the row unchanged.
     */
    public final void updatePageRead(Page page)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("READ", page.getFlags());
        database.update("PAGES", values, "ID=?", new String[] { String.valueOf(page.getId()) });
    }

    /**
     * Writes both the date and the flags for the row keyed by the page's id.
     */
    public final void updatePageDate(Page page)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("DATE", page.getDate());
        values.put("READ", page.getFlags());
        database.update("PAGES", values, "ID=?", new String[] { String.valueOf(page.getId()) });
    }

    /**
     * Searches PAGES across all papers by DATA_ID. If several rows match, each one overwrites the
     * last, so the final row read is returned, and its paper id is not set. Returns null when
     * nothing matches or the query fails.
     */
    public final Page loadPageByDataId(long dataId)
    {
        Cursor cursor = null;
        Page page = null;
        try
        {
            SQLiteDatabase database = this.getWritableDatabase();
            try
            {
                cursor = database.query("PAGES", null, "DATA_ID=" + dataId, null, null, null, null);
                if (cursor.getCount() > 0)
                {
                    while (cursor.moveToNext())
                    {
                        page = new Page();
                        page.setId(cursor.getInt(0));
                        page.setDataId(cursor.getLong(1));
                        page.setDate(cursor.getLong(2));
                        page.addFlags(cursor.getInt(4));
                        page.setUrl(cursor.getString(5));
                        page.setDescription(cursor.getString(6));
                        page.setImageUrl(cursor.getString(7));
                        page.setTitle(cursor.getString(8));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return page;
    }
}
