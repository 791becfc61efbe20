/*
 * Reads emotion packages, each either an unpacked directory or a ".sep" archive read through
 * ZipUtils, and serves their metadata and image files. readInfo is the shared first step: it turns
 * config.ini key=value lines, plus a description.txt JSON object for directories, into an
 * EmotionPackage, and every other method calls it and stops when it returns null. The directory
 * names it yields then steer where listItems, openItem and listItemNames look for images, and the
 * type codes 1 to 4 they set tell which kind of directory an item came from. Nothing is cached, so
 * every call rereads the package.
 */
package com.quararex.youni.emotion;

import com.quararex.youni.AppContext;
import com.quararex.youni.utils.FileUtils2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceScanner {
	/**
	 * A plain file not ending in ".sep", or a directory without config.ini, leaves the map empty
	 * and yields null. count and updateTime are parsed unconditionally, so a config that lacks
	 * either or holds a non-number makes this method throw NumberFormatException.
	 */
	public static EmotionPackage readInfo(File file) {
		EmotionPackage info = null;
		HashMap<String, String> infoMap = new HashMap<String, String>();
		JSONObject jsonObject = null;
		if (file.isDirectory()) {
			File configFile = new File(file, "config.ini");
			if (configFile.exists()) {
				BufferedReader infoReader = null;
				try {
					infoReader = new BufferedReader(new FileReader(configFile));
					String line = null;
					while ((line = infoReader.readLine()) != null) {
						String[] parts = line.split("=");
						// Only lines that split into exactly two parts are kept: "name = Smiles"
						// stores name as "Smiles", while "a=b=c" (three parts) and "key=" (split
						// drops the trailing empty string, leaving one part) are dropped. A
						// repeated key overwrites the earlier value.
						if (parts.length == 2) {
							String name = parts[0].trim();
							String value = parts[1].trim();
							infoMap.put(name, value);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (infoReader != null) {
						try {
							infoReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			File descrFile = new File(file, "description.txt");
			if (descrFile.exists()) {
				AppContext.getInstance();
				// If the text is not one JSON object the error is only printed, jsonObject stays
				// null and the package is still built without json.
				String jsonString = FileUtils2.readText(
						"description.txt", file.getAbsolutePath());
				try {
					jsonObject = new JSONObject(jsonString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			if (file.getName().endsWith(".sep")) {
				InputStream is = null;
				BufferedReader infoReader = null;
				try {
					is = ZipUtils.openEntry(file.getAbsolutePath(),
							"config.ini");
					// An archive with no config.ini entry counts as no package at all.
					if (is == null) {
						return null;
					}
					infoReader = new BufferedReader(new InputStreamReader(is));
					String line = null;
					while ((line = infoReader.readLine()) != null) {
						// Lines without a '=' are skipped; unlike the directory branch, a value
						// containing '=' keeps only the text before its next '='.
						String[] parts = line.split("=");
						if (parts.length < 2)
							continue;
						String name = parts[0].trim();
						String value = parts[1].trim();
						infoMap.put(name, value);
					}
					// Only the archive branch records the file length; a directory gets a size
					// only if its config.ini has its own size line.
					infoMap.put("size", "" + file.length());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (infoReader != null)
						try {
							infoReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
		}
		// Keys absent from the config leave their fields null; only count and updateTime are
		// mandatory.
		if (!infoMap.isEmpty()) {
			info = new EmotionPackage(file.getAbsolutePath());

			info.name = infoMap.get("name");
			info.author = infoMap
					.get("author");
			info.count = Integer
					.valueOf(infoMap
							.get("count"));
			info.introduction = infoMap
					.get("introduction");
			info.largeDir = infoMap
					.get("largeDir");
			info.smallDir = infoMap
					.get("smallDir");
			info.largeThumbnailDir = infoMap
					.get("largeThumbnailDir");
			info.smallThumbnailDir = infoMap
					.get("smallThumbnailDir");
			info.largeAnimationDir = infoMap
					.get("largeAnimationDir");
			info.smallAnimationDir = infoMap
					.get("smallAnimationDir");
			info.id = infoMap
					.get("uid");
			info.lastUpdateTime = Long
					.valueOf(infoMap
							.get("updateTime"));
			info.icon = infoMap
					.get("icon");
			info.thumbnail = infoMap
					.get("thumbnail");
			if (infoMap.get("size") != null)
				info.size = Long.valueOf(infoMap.get("size"));
			if (jsonObject != null)
				info.json = jsonObject;
		}

		return info;
	}

	/**
	 * The icon path comes from the config's icon key, resolved under the directory or as an
	 * archive entry; null means no package or no such file, and the caller must close any returned
	 * stream.
	 */
	public final InputStream openIcon(File file) {
		InputStream result = null;
		EmotionPackage info = readInfo(file);
		if (info != null) {
			if (file.isDirectory()) {
				File iconFile = new File(file.getAbsoluteFile()
						+ File.separator + info.icon);
				if (iconFile.exists()) {
					try {
						result = new FileInputStream(iconFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					result = ZipUtils.openEntry(file.getAbsolutePath(),
							info.icon);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup as openIcon, driven by the thumbnail key instead.
	 */
	public final InputStream openThumbnail(File file) {
		InputStream result = null;
		EmotionPackage info = readInfo(file);
		if (info != null) {
			if (file.isDirectory()) {
				File thumbFile = new File(file.getAbsoluteFile()
						+ File.separator + info.thumbnail);
				if (thumbFile.exists()) {
					try {
						result = new FileInputStream(thumbFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					result = ZipUtils.openEntry(file.getAbsolutePath(),
							info.thumbnail);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Builds one item per image in four passes: small images as type 1 (smallThumbnailDir
	 * preferred over smallDir), small animations as type 2, large images as type 3
	 * (largeThumbnailDir preferred over largeDir), large animations as type 4. Directories are
	 * resolved with new File(file, ...), so for a ".sep" archive none exists on disk and the list
	 * stays empty; it is also empty, not null, when readInfo fails.
	 */
	public final ArrayList<EmotionPackageInfo> listItems(File file) {
		ArrayList<EmotionPackageInfo> result = new ArrayList<EmotionPackageInfo>();
		EmotionPackage info = readInfo(file);
		if (info != null) {
			JSONObject descrObject = info.json;
			if (info.smallThumbnailDir != null) {
				File smallDir = new File(file, info.smallThumbnailDir);
				if (smallDir.isDirectory()) {
					File[] files = smallDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');

							// Only names with a '.' and ending in .png, .gif or .jpg count; the
							// name is cut at the last dot, so "12.png" gives emotionName "12".
							if ((n < 0)
									|| (!fileName.endsWith(".png")
											&& !fileName.endsWith(".gif") && !fileName
												.endsWith(".jpg")))
								continue;
							EmotionPackageInfo item = new EmotionPackageInfo();
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							item.type = 1;
							item.coverPath = files[i].getAbsolutePath();
							item.packageName = info.name;
							// Per-image metadata is looked up in the description JSON under the
							// same extensionless name.
							if ((descrObject != null)
									&& (descrObject.has(item.emotionName))) {
								try {
									item.extraInfo = descrObject
											.getJSONObject(item.emotionName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							result.add(item);
						}
					}
				}
			} else if (info.smallDir != null) {
				File smallDir = new File(file, info.smallDir);
				if (smallDir.isDirectory()) {
					File[] files = smallDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');

							if ((n < 0)
									|| (!fileName.endsWith(".png")
											&& !fileName.endsWith(".gif") && !fileName
												.endsWith(".jpg")))
								continue;
							EmotionPackageInfo item = new EmotionPackageInfo();
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							item.type = 1;
							item.coverPath = files[i].getAbsolutePath();
							if ((descrObject != null)
									&& (descrObject.has(item.emotionName))) {
								try {
									item.extraInfo = descrObject
											.getJSONObject(item.emotionName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							result.add(item);
						}
					}
				}
			}

			if (info.smallAnimationDir != null) {
				File smallDir = new File(file, info.smallAnimationDir);
				if (smallDir.isDirectory()) {
					File[] files = smallDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');
							if (n < 0)
								continue;
							EmotionPackageInfo item = new EmotionPackageInfo();
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							// contains and indexOf rely on EmotionPackageInfo.equals, so whether
							// an animation retypes an item already listed, instead of adding a new
							// one, depends on what that method compares. A listed item is retyped
							// even when the animation file's extension is not one of the three
							// image ones.
							if (!result.contains(item)) {
								if ((fileName.endsWith(".png"))
										|| (fileName.endsWith(".gif"))
										|| (fileName.endsWith(".jpg"))) {
									item.type = 2;
									item.coverPath = files[i].getAbsolutePath();
									if ((descrObject != null)
											&& (descrObject.has(item.emotionName))) {
										try {
											item.extraInfo = descrObject
													.getJSONObject(item.emotionName);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									result.add(item);
								}
							} else {
								result.get(result.indexOf(item)).type = 2;
							}
						}
					}
				}
			}

			// Large images are added without a duplicate check, so a name in both small and large
			// directories appears twice, as type 1 and type 3.
			if (info.largeThumbnailDir != null) {
				File largeDir = new File(file, info.largeThumbnailDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							EmotionPackageInfo item = new EmotionPackageInfo();
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');
							if ((n < 0)
									|| (!fileName.endsWith(".png")
											&& !fileName.endsWith(".gif") && !fileName
												.endsWith(".jpg")))
								continue;
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							item.type = 3;
							item.coverPath = files[i].getAbsolutePath();
							if ((descrObject != null)
									&& (descrObject.has(item.emotionName))) {
								try {
									item.extraInfo = descrObject
											.getJSONObject(item.emotionName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							result.add(item);
						}
					}
				}
			} else if (info.largeDir != null) {
				File largeDir = new File(file, info.largeDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							EmotionPackageInfo item = new EmotionPackageInfo();
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');
							if ((n < 0)
									|| (!fileName.endsWith(".png")
											&& !fileName.endsWith(".gif") && !fileName
												.endsWith(".jpg")))
								continue;
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							item.type = 3;
							item.coverPath = files[i].getAbsolutePath();
							if ((descrObject != null)
									&& (descrObject.has(item.emotionName))) {
								try {
									item.extraInfo = descrObject
											.getJSONObject(item.emotionName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							result.add(item);
						}
					}
				}
			}

			if (info.largeAnimationDir != null) {
				File largeDir = new File(file, info.largeAnimationDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							String fileName = files[i].getName();
							int n = fileName.lastIndexOf('.');
							if (n < 0)
								continue;
							EmotionPackageInfo item = new EmotionPackageInfo();
							item.emotionId = info.id;
							item.emotionName = fileName.substring(0, n);
							// Same merge as the small animation pass; indexOf picks the first
							// equal item, which may be a small one listed earlier rather than the
							// large one.
							if (!result.contains(item)) {
								if ((fileName.endsWith(".png"))
										|| (fileName.endsWith(".gif"))
										|| (fileName.endsWith(".jpg"))) {
									item.type = 4;
									item.coverPath = files[i].getAbsolutePath();
									if ((descrObject != null)
											&& (descrObject.has(item.emotionName))) {
										try {
											item.extraInfo = descrObject
													.getJSONObject(item.emotionName);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									result.add(item);
								}
							} else {
								result.get(result.indexOf(item)).type = 4;
							}
						}
					}
				}
			}
			// Sorting parses every emotionName as an int, so any non-numeric image name makes this
			// throw NumberFormatException.
			if (result.size() > 1)
				sortItems(result, 0, result.size());
		}
		return result;
	}

	// Quicksort of list[low, high) by the numeric value of the item names.
	private void sortItems(ArrayList<EmotionPackageInfo> list, int low, int high) {
		// The outer loop stands in for a second recursive call: after partitioning, [low, j) is
		// sorted recursively and the loop carries on with [i, high) until i reaches high. The
		// pivot is list[low]; the i scan stops at high - 1 and the j scan at low, so neither
		// leaves the range. Example: [3,1,2] with pivot 3 stops i and j both at 2, the pivot moves
		// to index 2 giving [2,1,3], [0,2) is sorted recursively into [1,2,3], then one pass over
		// [2,3) ends the loop.
		sort: while (true) {
			EmotionPackageInfo item = list.get(low);
			int i = low, j = high;
			while (true) {
				do {
					++i;
				} while ((i < high - 1)
						&& (Integer.valueOf(list.get(i).emotionName)
								.intValue() < Integer.valueOf(item.emotionName).intValue()));
				do {
					--j;
				} while ((j > low)
						&& (Integer.valueOf(list.get(j).emotionName)
								.intValue() > Integer.valueOf(item.emotionName).intValue()));
				// While i is left of j the out-of-order pair is swapped and both scans resume;
				// once i >= j, j is the pivot's final slot.
				if (i < j) {
					EmotionPackageInfo swap = list.get(i);
					list.set(i, list.get(j));
					list.set(j, swap);
					continue;
				}
				break;
			}
			// list[j] is not greater than the pivot (or is the pivot itself when j reached low),
			// so it can take the pivot's old front place.
			list.set(low, list.get(j));
			list.set(j, item);
			if (low < j)
				sortItems(list, low, j);
			if (high <= i)
				break sort;
			low = i;
		}
	}

	/**
	 * Searches small, small animation, large, then large animation directories and opens the first
	 * file whose name starts with item.emotionName followed by a '.', setting item.type to match, so a
	 * name like "1" does not match "10.png". Returns null when nothing matches.
	 */
	public final InputStream openItem(File file, EmotionPackageInfo item)
			throws FileNotFoundException {
		// result is never reassigned, so every path without an early return ends in null.
		InputStream result = null;
		if (file.isDirectory()) {
			EmotionPackage info = readInfo(file);
			if (info == null)
				return null;
			if (info.smallDir != null) {
				File largeDir = new File(file, info.smallDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							// The trailing '.' in the prefix also lets "1" match "1.large.png";
							// the first match in listFiles order wins, and File.listFiles
							// guarantees no order.
							if (files[i].getName().startsWith(item.emotionName + ".")) {
								item.type = 1;
								// The caller owns the stream; a file removed between listing and
								// opening surfaces as the declared FileNotFoundException.
								return new FileInputStream(files[i]);
							}
						}
					}
				}
			}
			if (info.smallAnimationDir != null) {
				File largeDir = new File(file, info.smallAnimationDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							if (files[i].getName().startsWith(item.emotionName + ".")) {
								item.type = 2;
								return new FileInputStream(files[i]);
							}
						}
					}
				}
			}
			if (info.largeDir != null) {
				File largeDir = new File(file, info.largeDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							if (files[i].getName().startsWith(item.emotionName + ".")) {
								item.type = 3;
								return new FileInputStream(files[i]);
							}
						}
					}
				}
			}
			if (info.largeAnimationDir != null) {
				File largeDir = new File(file, info.largeAnimationDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; ++i) {
							if (files[i].getName().startsWith(item.emotionName + ".")) {
								item.type = 4;
								return new FileInputStream(files[i]);
							}
						}
					}
				}
			}
		} else if (file.getName().endsWith(".sep")) {
			EmotionPackage info = readInfo(file);
			if (info == null)
				return null;
			try {
				// Here the search follows archive entry order rather than the directory priority
				// above, and the type comes from the entry's immediate parent name, which must
				// equal a configured directory name exactly; matches in any other directory are
				// skipped.
				for (File entry : ZipUtils.listEntries(
						file.getAbsolutePath(), false, true)) {
					if (entry.getName().startsWith(item.emotionName + ".")) {
						if (entry.getParentFile().getName()
								.equals(info.smallDir))
							item.type = 1;
						else if (entry.getParentFile().getName()
								.equals(info.largeDir))
							item.type = 3;
						else if (entry.getParentFile().getName()
								.equals(info.smallAnimationDir))
							item.type = 2;
						else if (!entry.getParentFile().getName()
								.equals(info.largeAnimationDir))
							continue;
						else
							item.type = 4;
						return ZipUtils.openEntry(file.getAbsolutePath(),
								entry.getPath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Collects extensionless names from the four image directories, never the thumbnail ones,
	 * repeating a name once per directory holding it. Returns null when readInfo finds no package,
	 * and an empty list for a plain file not ending in ".sep".
	 */
	public final ArrayList<String> listItemNames(File file)
			throws FileNotFoundException {
		ArrayList<String> result = null;
		result = new ArrayList<String>();
		if (file.isDirectory()) {
			EmotionPackage info = readInfo(file);
			if (info == null)
				return null;
			if (info.smallDir != null) {
				File largeDir = new File(file, info.smallDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (File f : files) {
							// Every file counts, images or not, and the name is cut at the first
							// '.', unlike listItems, so "5.big.png" gives "5"; a name without '.'
							// makes substring(0, -1) throw StringIndexOutOfBoundsException.
							String entryName = f.getName();
							result.add(entryName.substring(0,
									entryName.indexOf('.')));
						}
					}
				}
			}
			if (info.smallAnimationDir != null) {
				File largeDir = new File(file, info.smallAnimationDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (File f : files) {
							String entryName = f.getName();
							result.add(entryName.substring(0,
									entryName.indexOf('.')));
						}
					}
				}
			}
			if (info.largeDir != null) {
				File largeDir = new File(file, info.largeDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (File f : files) {
							String entryName = f.getName();
							result.add(entryName.substring(0,
									entryName.indexOf('.')));
						}
					}
				}
			}
			if (info.largeAnimationDir != null) {
				File largeDir = new File(file, info.largeAnimationDir);
				if (largeDir.isDirectory()) {
					File[] files = largeDir.listFiles();
					if (files != null) {
						for (File f : files) {
							String entryName = f.getName();
							result.add(entryName.substring(0,
									entryName.indexOf('.')));
						}
					}
				}
			}
		} else if (file.getName().endsWith(".sep")) {
			EmotionPackage info = readInfo(file);
			if (info == null)
				return null;
			try {
				for (File f : ZipUtils.listEntries(
						file.getAbsolutePath(), false, true)) {
					// Root entries have no parent and are ignored; others count only when their
					// parent name equals one of the four configured directory names.
					if (f.getParentFile() != null) {
						String dir = f.getParentFile().getName();
						if ((dir.equals(info.smallDir))
								|| (dir.equals(info.largeDir))
								|| (dir.equals(info.smallAnimationDir))
								|| (dir.equals(info.largeAnimationDir))) {
							String entryName = f.getName();
							result.add(entryName.substring(0,
									entryName.indexOf('.')));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
