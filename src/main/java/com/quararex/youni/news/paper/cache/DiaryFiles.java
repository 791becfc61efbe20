/*
 * Saves a diary Page's metadata as a small XML file in the page's date directory and reads it
 * back, and converts a Page to and from a JSON object. saveDiary writes the fields as element
 * text. loadDiary finds that file again from the paper id and data id, then hands the diary
 * element to fillDiaryFromXml, which copies the child values onto a fresh Page. diaryFromJson and
 * diaryToJson map the same Page fields onto JSON keys such as pubDate, dtype, channelId and
 * packageUrl, with fallbacks for missing values. All methods are static and share no state.
 */
package com.quararex.youni.news.paper.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.quararex.youni.news.link.DomTextReader;
import com.quararex.youni.news.link.StoragePaths;

/**
 * Utilities for saving and loading a {@link Page} as diary metadata xml/json.
 */
public final class DiaryFiles {
    /**
     * Saves diary with metadata to file.
     * 
     * @param paperId, paper id.
     * @param diary, diary to save.
     * @return <tt>true</tt> if succeed.
     */
    public static final boolean saveDiary(String paperId, Page diary) {
        StringBuilder diaryMsg = null;
        // The path comes from StoragePaths for this paper and page. loadDiary rebuilds the i.xml
        // path through StoragePaths.getDateDir(paperId, dataId), so both calls must resolve to the
        // same directory for a saved diary to be found again.
        String xmlFile = StoragePaths.getDateDirForPage(paperId, diary) + File.separator + "i.xml";
        diaryMsg = new StringBuilder(1024);
        diaryMsg.append("<xml><diary>");
        diaryMsg.append("<des>").append(escapeXml(diary.getDescription())).append("</des>");
        diaryMsg.append("<title>").append(escapeXml(diary.getTitle())).append("</title>");
        // key, pid, date and info are numbers and are appended without escaping; text values pass
        // through escapeXml.
        diaryMsg.append("<key>").append(diary.getDataId()).append("</key>");
        diaryMsg.append("<imgurl>").append(escapeXml(diary.getImageUrl())).append("</imgurl>");
        diaryMsg.append("<rssurl>").append(escapeXml(diary.getUrl())).append("</rssurl>");
        // getPaper() must not be null here. This runs before the try block, so a missing paper
        // throws instead of returning false.
        diaryMsg.append("<pid>").append(diary.getPaper().getSourceType()).append("</pid>");
        diaryMsg.append("<ptitle>").append(escapeXml(diary.getPaper().getTitle())).append("</ptitle>");
        diaryMsg.append("<date>").append(diary.getDate()).append("</date>");
        diaryMsg.append("<info>").append(diary.getFlags()).append("</info>");
        diaryMsg.append("</diary></xml>");

        File xml = new File(xmlFile);
        FileWriter xmlOut = null;
        try {
            // FileWriter replaces any existing i.xml. A failed open or write prints the stack
            // trace and returns false.
            xmlOut = new FileWriter(xml);
            xmlOut.write(diaryMsg.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (xmlOut != null) {
                try {
                    xmlOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A failure while closing is only printed, so the method still returns true in that case.
        return true;
    }

    /**
     * Escapes only &, < and >, which is enough for element text. String.valueOf turns a null value
     * into the text null, which is then saved as is.
     */
    private static String escapeXml(Object value) {
        String s = String.valueOf(value);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Loads diary from disk by data id.
     * 
     * @param dataId the data id.
     * @param paperId the paper id.
     * @return the diary if succeed, otherwise <tt>null</tt>.
     */
    public static final Page loadDiary(long dataId, String paperId) {

        // A missing file is not treated as an error: the method returns null before opening
        // anything.
        String xmlFile = StoragePaths.getDateDir(paperId, dataId) + File.separator + "i.xml";

        FileInputStream xmlIn = null;
        try {
            File xml = new File(xmlFile);
            if (!xml.exists()) {
                return null;
            }

            xmlIn = new FileInputStream(xml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(xmlIn);
                Element root = doc.getDocumentElement();
                Page diary = null;
                if (root == null) {
                    return null;
                }
                // 判断根节点下的Node
                NodeList items = root.getChildNodes();
                // Only the first element child named diary is used. Other elements and text nodes
                // are skipped, and a root with no diary child falls through to the final null.
                int size = items.getLength();
                if (size <= 0) {
                    return null;
                }

                for (int i = 0; i < size; i++) {
                    Node chItem = items.item(i);
                    if (chItem.getNodeType() != Element.ELEMENT_NODE) {
                        continue;
                    }
                    if (null == chItem) {
                        continue;
                    }
                    String nodeName = chItem.getNodeName();
                    if (!"diary".equals(nodeName)) {
                        continue;
                    } else {
                        diary = new Page();
                        // The data id seeds both the id and the date, so the diary keeps a usable
                        // date if the date element is absent or not a number. State 1 is set for
                        // every diary read from disk.
                        diary.setDataId(dataId);
                        diary.setDate(dataId);
                        diary.setState(1);
                        fillDiaryFromXml(diary, (Element) chItem);
                        return diary;
                    }
                }
            } catch (Exception e) {
                // processing error
                return null;
            }
        } catch (Exception e) {
            // Both catch blocks return null. A parse error, or a non-numeric pid or info value
            // (Integer.parseInt in fillDiaryFromXml throws), yields null rather than a partly
            // filled diary.
            return null;
        } finally {
            if (xmlIn != null) {
                try {
                    xmlIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Copies each known child element of the diary element onto the page and ignores unknown
     * names. The key element is skipped because the data id already came from the caller. Returns
     * true whenever it finishes; errors surface only as exceptions.
     */
    private static final boolean fillDiaryFromXml(Page diary, Element elm) {
        NodeList items = elm.getChildNodes();
        int size = items.getLength();
        for (int j = 0; j < size; j++) {
            Node chItem = items.item(j);
            if (null == chItem) {
                continue;
            }
            if (chItem.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }
            String chName = chItem.getNodeName();
            if (chName == null) {
                continue;
            }
            if (chName.equals("des")) {
                diary.setDescription(DomTextReader.getText(chItem));
            } else if (chName.equals("title")) {
                diary.setTitle(DomTextReader.getText(chItem));
            } else if (chName.equals("key")) {
                // do nothing.
            } else if (chName.equals("date")) {
                String chData = DomTextReader.getText(chItem);
                if (chData != null) {
                    try {
                        diary.setDate(Long.parseLong(chData));
                    } catch (Exception e) {
                        // keep the previous date
                    }
                }
            } else if (chName.equals("imgurl")) {
                diary.setImageUrl(DomTextReader.getText(chItem));
            } else if (chName.equals("rssurl")) {
                diary.setUrl(DomTextReader.getText(chItem));
            } else if (chName.equals("pid")) {
                // The paper is created and the id set only when no paper exists yet. saveDiary
                // writes pid before ptitle, so this branch runs for its own files; a file with
                // ptitle first would leave the paper id unset.
                if (diary.getPaper() == null) {
                    diary.setPaper(new ChannelInfo());
                    diary.setPaperId(Integer.parseInt(DomTextReader
                            .getText(chItem)));
                    diary.getPaper().setSourceType(diary.getPaperId());
                }
            } else if (chName.equals("ptitle")) {
                if (diary.getPaper() == null) {
                    diary.setPaper(new ChannelInfo());
                }
                diary.getPaper().setTitle(DomTextReader.getText(chItem));
            } else if (chName.equals("info")) {
                // info holds the flags written by saveDiary. A non-numeric value throws, and the
                // whole load then returns null.
                diary.setFlags(Integer.parseInt(DomTextReader.getText(chItem)));
            }
        }
        return true;
    }

    /**
     * Builds a Page from a feed's JSON entry. org.json's optString gives an empty string for a
     * missing key, so a missing pubDate fails to parse, the error is ignored, and the date stays
     * 0.
     */
    public static Page diaryFromJson(JSONObject diaryInfo, long dataId) {
        Page tm = new Page();
        String date = diaryInfo.optString("pubDate");
        if (date != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                tm.setDate(sdf.parse(date).getTime());
            } catch (Exception e) {
                // processing error.
            }
        }
        tm.setDataId(dataId);
        // With no parsed pubDate, the data id doubles as the date, matching what loadDiary does.
        if (tm.getDate() == 0) {
            tm.setDate(tm.getDataId());
        }
        tm.setState(diaryInfo.optInt("apt"));
        // dtype takes priority when it is present. If it is present but not numeric, the type is
        // left unset; qidiantype is read only when dtype is empty or missing.
        date = diaryInfo.optString("dtype");
        if (date != null && date.length() > 0) {
            try {
                tm.setType(Integer.parseInt(date));
            } catch (Exception e) {
                // processing error.
            }
        } else {
            tm.setType(diaryInfo.optInt("qidiantype"));
        }
        tm.setPaperId(diaryInfo.optInt("channelId"));
        tm.setUrl(diaryInfo.optString("packageUrl"));
        // A non-empty packageUrl becomes the URL and, if apt was 0, marks the page as cached.
        // Otherwise channelRss is used and the cached flag is left alone.
        if (tm.getUrl() == null || tm.getUrl().length() <= 0) {
            tm.setUrl(diaryInfo.optString("channelRss"));
        } else {
            if (tm.getState() == 0) {
                tm.setCached(true);
            }
        }
        tm.setTitle(diaryInfo.optString("title"));
        tm.setDescription(diaryInfo.optString("description"));
        tm.setImageUrl(diaryInfo.optString("enclosureUrl"));
        return tm;
    }

    /**
     * Reverses diaryFromJson for the fields that method reads. pubDate is formatted from the data
     * id taken as epoch milliseconds, in the same English pattern diaryFromJson parses. apt is
     * always 0, so reading the result back with a non-empty URL marks the page cached.
     */
    public static String diaryToJson(Page diaryInfo) {
        JSONObject jsonInfo = new JSONObject();
        String s = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            Calendar time = Calendar.getInstance();
            time.setTimeInMillis(diaryInfo.getDataId());
            s = sdf.format(time.getTime());
            if (s != null) {
                jsonInfo.put("pubDate", s);
            }
            jsonInfo.put("apt", 0);
            jsonInfo.put("dtype", diaryInfo.getType());
            jsonInfo.put("channelId", diaryInfo.getPaperId());
            // Null text fields are left out; diaryFromJson then reads them as empty strings.
            if (diaryInfo.getUrl() != null) {
                jsonInfo.put("packageUrl", diaryInfo.getUrl());
            }
            if (diaryInfo.getTitle() != null) {
                jsonInfo.put("title", diaryInfo.getTitle());
            }
            if (diaryInfo.getDescription() != null) {
                jsonInfo.put("description", diaryInfo.getDescription());
            }
            if (diaryInfo.getImageUrl() != null) {
                jsonInfo.put("enclosureUrl", diaryInfo.getImageUrl());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException is printed, and the keys already put are still returned.
        return jsonInfo.toString();
    }

}
