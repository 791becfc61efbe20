/*
 * Keeps the top-background list on disk as lines of JSON, plus the last server query timestamp in
 * a separate file. saveItems reads the stored list through readItems, merges incoming server items
 * into it by serverId, and writes the result back through a temp file. loadItems and
 * queryItemsByScreen read the same list file and turn each line into an item through parseItem,
 * and queryItemsByScreen may also rewrite that file. Each IOException caught here is printed and
 * not passed on to the caller.
 */
package com.quararex.youni.modules.topbackground;

import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.FileUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File-backed list of top backgrounds, stored one JSON object per line in TopBackgroundListData.
 */
public final class TopBackgroundStore {
	/**
	 * The static block that follows creates this directory, including any missing parents, when
	 * the class is first initialized.
	 */
	private static final String storageDir = AppContext.getInstance()
			.getFilesDir().getAbsolutePath()
			+ File.separator + "youni" + File.separator + "top_background";
	static {
		(new File(storageDir)).mkdirs();
	}

	public static void saveQueryRecord(long serverTimeStamp) {
		AppContext.getInstance();
		// The timestamp is stored as decimal text, so 1000 is saved as "1000" and loadQueryRecord
		// parses it back.
		FileUtils2.writeText(serverTimeStamp + "", "query_record.data",
				TopBackgroundStorage.topBackgroundDir);
	}

	/**
	 * Returns -1 when no record exists or the stored text is not a number.
	 */
	public static long loadQueryRecord() {
		long serverTimeStamp = -1;
		AppContext.getInstance();
		String data = FileUtils2.readText("query_record.data", TopBackgroundStorage.topBackgroundDir);
		if(!TextUtils.isEmpty(data)) {
			try {
				serverTimeStamp = Long.parseLong(data);
			} catch (NumberFormatException e) {
			}
		}
		return serverTimeStamp;
	}

	/**
	 * Merges incoming items into the stored list by serverId. Status -1 deletes an entry. Any
	 * other status overwrites the fields and resets the stored status to 0.
	 */
	public static void saveItems(TopBackgroundItem[] items) {
		if(items == null) {
			return;
		}
		// Starts from the stored list, or from an empty list when the file is missing or
		// unreadable, so a first save writes only the incoming items.
		ArrayList<TopBackgroundItem> localItems = readItems();
		try {
			for(TopBackgroundItem item : items) {
				boolean isFounded = false;
				Iterator<?> iterator = localItems.iterator();
				while(iterator.hasNext()){
					TopBackgroundItem it = (TopBackgroundItem)iterator.next();
					// Entries match on serverId alone, so two items that both carry -1 also count
					// as the same entry.
					if(item.serverId == it.serverId) {
						if(item.serverStatus == -1){
							// Removing through the iterator keeps the loop valid while the list is
							// edited.
							iterator.remove();
							isFounded = true;
						} else {
							it.serverStatus = 0;
							it.source = item.source;
							it.serverOriginalUrl = item.serverOriginalUrl;
							it.serverOrder = item.serverOrder;
							it.serverThumbUrl = item.serverThumbUrl;
							it.screenWidth = item.screenWidth;
							it.screenHeight = item.screenHeight;
							it.serverTimestamp = item.serverTimestamp;
							it.localThumbPath = TopBackgroundStorage.topBackgroundDir
									+ File.separator + item.serverId + "_" + item.serverTimestamp + "_thumb.jpg";
							it.localOriginalPath = TopBackgroundStorage.topBackgroundDir
									+ File.separator + item.serverId + "_" + item.serverTimestamp + "_original.jpg";
							isFounded = true;
						}
						// Only the first stored entry with this serverId is updated or removed.
						break;
					}
				}
				// An unmatched item is appended as given, so it keeps its own status and local
				// paths, which are not recomputed from the timestamp.
				if((isFounded == false)&&(item.serverStatus != -1)){
					localItems.add(item);
				}
			}
			File listFile = new File(
					TopBackgroundStorage.topBackgroundDir,
					"TopBackgroundListData");
			// The list is written to a temp file first and then renamed over the real file, so an
			// interrupted write never truncates the existing list.
			File tmpFile = new File(
					TopBackgroundStorage.topBackgroundDir,
					"TopBackgroundListData_tmp");
			if (tmpFile.exists()) {
				tmpFile.delete();
			}

			// Each item is written as one JSON line ending in a newline, the format that loadItems
			// and readItems read back line by line.
			FileWriter writer = new FileWriter(tmpFile);
			try {
				for (TopBackgroundItem item : localItems) {
					writer.write(item.toJson() + "\n");
				}
			} finally {
				writer.close();
			}

			// The old list is deleted first so the temp file can be renamed to its name.
			if (listFile.exists()) {
				listFile.delete();
			}

			tmpFile.renameTo(listFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the stored items in file order, with no filtering by screen size.
	 */
	public static TopBackgroundItem[] loadItems() {
		ArrayList<TopBackgroundItem> items = new ArrayList<TopBackgroundItem>();
		File listFile = new File(TopBackgroundStorage.topBackgroundDir,
				"TopBackgroundListData");
		if (listFile.exists() &&  listFile.canRead()) {
			try{
				FileReader fileReader = new FileReader(listFile);
				BufferedReader reader = new BufferedReader(fileReader);
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Every line yields an item because parseItem never throws, so a blank or
						// malformed line becomes a default item.
						TopBackgroundItem item = parseItem(line);
						items.add(item);
					}
				} finally {
					reader.close();
					fileReader.close();
				}
			}catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// Returns null, not an empty array, when nothing was read.
		return (items.size() > 0)?items.toArray(new TopBackgroundItem[items.size()]):null;
	}
	
	/**
	 * Reads the same file as loadItems but returns an empty list rather than null, which lets
	 * saveItems merge into it directly.
	 */
	private static ArrayList<TopBackgroundItem> readItems() {
		ArrayList<TopBackgroundItem> items = new ArrayList<TopBackgroundItem>();
		File listFile = new File(TopBackgroundStorage.topBackgroundDir,
				"TopBackgroundListData");
		if (listFile.exists() &&  listFile.canRead()) {
			try{
				FileReader fileReader = new FileReader(listFile);
				BufferedReader reader = new BufferedReader(fileReader);
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						TopBackgroundItem item = parseItem(line);
						items.add(item);
					}
				} finally {
					reader.close();
					fileReader.close();
				}
			}catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return items;
	}

	/**
	 * Returns items that exactly match the screen size. The fallback list only takes items whose
	 * height equals the given width. When exact matches exist, the file is rewritten to hold only
	 * those, and every other entry is dropped from disk.
	 */
	public static TopBackgroundItem[] queryItemsByScreen(int screenWidth, int screenHeight) {
		ArrayList<TopBackgroundItem> items = new ArrayList<TopBackgroundItem>();
		ArrayList<TopBackgroundItem> allItems = new ArrayList<TopBackgroundItem>();
		File listFile = new File(TopBackgroundStorage.topBackgroundDir,
				"TopBackgroundListData");
		if (listFile.exists() &&  listFile.canRead()) {
			try{
				FileReader fileReader = new FileReader(listFile);
				BufferedReader reader = new BufferedReader(fileReader);
				try {
					String line = null;
					while ((line = reader.readLine()) != null) {
						TopBackgroundItem item = parseItem(line);
						// With a 1080 by 1920 screen, a 1080x1920 item goes to the exact list and
						// a 1080x1080 item goes to the fallback list, while any other size is left
						// out.
						if((item.screenWidth == screenWidth)&&(item.screenHeight == screenHeight)) {
							items.add(item);
						} else if((item.screenWidth == screenWidth)&&(item.screenHeight == screenWidth)) {
							allItems.add(item);
						}
					}
				} finally {
					reader.close();
					fileReader.close();
				}
			}catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		TopBackgroundItem[] itemArray = null;
		if(items.size() > 0) {
			itemArray = items.toArray(new TopBackgroundItem[items.size()]);
			// The file is rewritten only when it is writable, but the exact matches are returned
			// either way.
			if (listFile.canWrite()) {
				FileWriter writer = null;
				try {
					// Opening the file for writing clears it in place, with no temp file as in
					// saveItems.
					writer = new FileWriter(listFile);
					for (int i = 0; i < itemArray.length; i++) {
						if (i != 0) {
							// Lines are separated by newlines with no trailing newline, which
							// readLine reads back the same way.
							writer.write("\n");
						}
						writer.write(itemArray[i].toJson());
					}
					writer.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (writer != null) {
							writer.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (allItems.size() > 0) {
			// The fallback items are returned without changing the file, so non-matching entries
			// stay on disk in this case.
			itemArray = allItems.toArray(new TopBackgroundItem[allItems.size()]);
		}

		// Null when neither an exact nor a fallback match was found.
		return itemArray;
	}

	/**
	 * Parsing never throws. On malformed JSON it returns a default item carrying whatever fields
	 * were set before the error. A source index outside the enum range is caught the same way.
	 */
	private static TopBackgroundItem parseItem(String itemJobString) {
		TopBackgroundItem item = new TopBackgroundItem();
		// Trimming removes surrounding whitespace, such as a stray carriage return, before the
		// text is parsed.
		itemJobString = itemJobString.trim();
		try {
			JSONObject itemJson = new JSONObject(itemJobString);

			// A key that is absent leaves the default value that the new item already holds.
			if (itemJson.has("source"))
				item.source = TopBackgroundItem.Source.values()[itemJson.getInt("source")];

			if (itemJson.has("serverId"))
				item.serverId = itemJson.getInt("serverId");

			if (itemJson.has("serverStatus"))
				item.serverStatus = itemJson.getInt("serverStatus");
			
			if (itemJson.has("serverOrder"))
				item.serverOrder = itemJson.getInt("serverOrder");

			if (itemJson.has("serverTimestamp"))
				item.serverTimestamp = itemJson.getLong("serverTimestamp");

			if (itemJson.has("serverThumbUrl"))
				item.serverThumbUrl = itemJson.getString("serverThumbUrl");

			if (itemJson.has("serverOriginalUrl"))
				item.serverOriginalUrl = itemJson.getString("serverOriginalUrl");

			if (itemJson.has("localThumbPath"))
				item.localThumbPath = itemJson.getString("localThumbPath");

			if (itemJson.has("localOriginalPath"))
				item.localOriginalPath = itemJson.getString("localOriginalPath");
			
			if (itemJson.has("resourceThumbId"))
				item.resourceThumbId= itemJson.getInt("resourceThumbId");

			if (itemJson.has("resourceOriginalId"))
				item.resourceOriginalId= itemJson.getInt("resourceOriginalId");
			
			if (itemJson.has("assetThumbId"))
				item.assetThumbId = itemJson.getString("assetThumbId");

			if (itemJson.has("assetOriginalId"))
				item.assetOriginalId = itemJson.getString("assetOriginalId");
			
			if (itemJson.has("imageWidth"))
				item.imageWidth= itemJson.getInt("imageWidth");

			if (itemJson.has("imageHeight"))
				item.imageHeight= itemJson.getInt("imageHeight");
			
			if (itemJson.has("screenWidth"))
				item.screenWidth= itemJson.getInt("screenWidth");

			if (itemJson.has("screenHeight"))
				item.screenHeight= itemJson.getInt("screenHeight");
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// This catch also covers a wrong value type, since the typed getters throw
			// JSONException, and an out-of-range source index.
			e.printStackTrace();
		}

		// The item may be only partly filled when parsing stopped at an error.
		return item;
	}
}
