/*
 * Reads images from the device's external media store through a ContentResolver and turns the rows
 * into ImageItem lists, newest modified first. The other methods work on such a list: they collect
 * the distinct folders, summarise one folder, list the paths inside a folder and parse folder
 * names out of file paths. queryImages is the only source of rows, and getPathsInFolder runs a new
 * query on every call. Callers must handle both a null result and an empty list from a query.
 */
package com.quararex.youni.modules.multiimage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaImageHelper {
	private static final String TAG = MediaImageHelper.class.getSimpleName();
	private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	/**
	 * A single element that lists the columns separated by commas; queryImages reads them by index
	 * 0, 1, 2 and 5, so this order must match those reads.
	 */
	private static final String[] PROJECTION = new String[] { "_id,_data,_display_name,_size,date_added,date_modified" };

	public static ArrayList<ImageItem> queryImages(Context param)
	{
		Cursor cursor = null;
		ContentResolver resolver = param.getContentResolver();
		ArrayList<ImageItem> images = new ArrayList<ImageItem>();

		try
		{
			// Sorting by date_modified descending decides the list order and which item counts as
			// the first in a folder.
			cursor = resolver.query(imageUri, PROJECTION, null, null, "date_modified DESC");

			if (cursor == null)
			{
				// A null cursor gives null, while a query with no rows gives an empty list.
				return null;
			}

			if (cursor.getCount() <= 0)
			{
				return images;
			}

			do
			{
				// The cursor starts before the first row, so the first moveToNext lands on row 0;
				// the loop ends once no row remains.
				if (!cursor.moveToNext())
				{
					break;
				}

				int id = cursor.getInt(0);
				String path = cursor.getString(1);
				String displayName = cursor.getString(2);
				// Index 5 is the date_modified column, read as an int.
				int date = cursor.getInt(5);

				ImageItem tmp = new ImageItem(id, path, displayName, date);
				images.add(tmp);
			} while (true);
		}
		finally
		{
			// The finally block closes the cursor on every exit, including the early returns.
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return images;
	}

	/**
	 * Collects the distinct, non-empty folder paths of the items, not their file paths. A null
	 * list gives null rather than an empty set.
	 */
	public static Set<String> collectImagePaths(ArrayList<ImageItem> param)
	{
		Set<String> paths = null;
		if (param != null)
		{
			Set<String> folderPaths = new HashSet<String>();
			int size = param.size();
			for (int i = 0; i < size; i++)
			{
				String folderPath = param.get(i).getFolderPath();
				if(!TextUtils.isEmpty(folderPath))
					folderPaths.add(folderPath);
			}
			paths = folderPaths;
		}

		return paths;
	}

	/**
	 * Counts the items whose folder path equals the folder argument. The first match, which is the
	 * newest item when the list comes from queryImages, supplies the path, the title, getWidth and
	 * getDateTaken for the FolderInfo. With no match the count is 0, the strings are null and the
	 * numbers are 0.
	 */
	public static FolderInfo buildFolderInfo(String folder, ArrayList<ImageItem> param)
	{
		int imageCount = 0;
		FolderInfo folderInfo = null;

		if (param != null)
		{
			String path = null;
			String title = null;
			int width = 0;
			int height = 0;

			int size = param.size();
			for (int i = 0; i < size; i++)
			{
				ImageItem imageItem = param.get(i);
				if (folder.equals(imageItem.getFolderPath()))
				{
					imageCount++;

					if (imageCount == 1)
					{
						path = imageItem.getPath();
						title = imageItem.getTitle();
						width = imageItem.getWidth();
						height = imageItem.getDateTaken();
					}
				}
			}
			folderInfo = new FolderInfo(folder, imageCount, path, title, width, height);
		}

		return folderInfo;
	}

	public static String getParentPath(String path)
	{
		// For example, "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A path with no slash gives null.
		int index = path.lastIndexOf("/");
		return (index != -1) ? path.substring(0, index) : null;
	}

	// Returns the name of the directory that directly contains the given file path.
	public static String getFolderName(String path)
	{
		String name;
		name = null;
		int finalIndex = path.lastIndexOf("/");
		if (finalIndex == -1)
			return name;

		String parentPath = path.substring(0, finalIndex);
		int prevIndex = parentPath.lastIndexOf("/");
		finalIndex = parentPath.length();
		// For "/sdcard/DCIM/a.jpg", the parent is "/sdcard/DCIM", prevIndex is 7 and the name is
		// "DCIM". A parent with no slash, as in "DCIM/a.jpg", gives null.
		if (prevIndex == -1 || prevIndex >= finalIndex)
			return name;

		finalIndex = parentPath.length();
		name = parentPath.substring(prevIndex + 1, finalIndex);

		return name;
	}

	public static Uri getImageUri(int param)
	{
		// Appends the id as the last path segment of the store URI; for example, 42 adds "/42".
		return Uri.withAppendedPath(imageUri, (new StringBuilder()).append(param).toString());
	}

	public static ArrayList<String> getPathsInFolder(Context paramContext,String folderPath)
	{
		// queryImages can return null, in which case no paths are returned.
		ArrayList<ImageItem> list=MediaImageHelper.queryImages(paramContext);
		ArrayList<String> result=new ArrayList<String>();
		if(list==null)
			return result;
		for(int iCnt=0;iCnt<list.size();iCnt++)
		{
			ImageItem item=list.get(iCnt);
			// Matching uses exact string equality on the folder path, so the case and any trailing
			// slash must agree.
			if((item!=null)
					&&(item.getFolderPath()!=null)
					&&(item.getFolderPath().equals(folderPath)))
			{
				result.add(item.getPath());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns getWidth of the first entry whose path equals the argument, or 0 when no entry
	 * matches.
	 */
	public static int findImageId(String param, List<ImageInfo> listener)
	{
		int cnt = listener.size();

		for (int i = 0; i < cnt; i++)
		{
			ImageInfo info = listener.get(i);
			if ((info != null) && (info.getPath().equals(param)))
				return info.getWidth();
		}

		return 0;
	}

}
