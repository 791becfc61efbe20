/*
 * Reads a downloaded RSS file into a PageList for one diary. parseFeed parses the file with DOM,
 * and findChannel searches below the root for the first channel element. parseChannel then turns
 * each item element into a NewsPage and copies the channel image URL onto the diary. Page ids are
 * assigned from 0 in document order, and PageList saves and reloads these same ids. A file that
 * cannot be read or parsed is deleted, and the result is null.
 */
package com.quararex.youni.news.paper.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.quararex.youni.news.link.DomTextReader;
import com.quararex.youni.news.link.StoragePaths;

/**
 * Parses RSS xml to {@link PageList}.
 * 
 *
 */
public final class RssParser {

    /**
     * Parses rss feed to {@link PageList}.
     * 
     * @param id the paper id.
     * @param diary the diary the feed belongs to.
     * @param fileName the rss file.
     * @return a new {@link PageList}, or <tt>null</tt> if none was read.
     */
    public static final PageList parseFeed(String id, Page diary, String fileName) {

        File rss = null;
        FileInputStream rssIn = null;
        PageList plist = null;

        try {
            rss = new File(fileName);
            // A missing file, a document with no root, or one with no channel element all return
            // null without deleting the file.
            if (!rss.exists()) {
                return null;
            }
            // 内容文件
            rssIn = new FileInputStream(rss);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(rssIn);
            Element root = doc.getDocumentElement();
            Element channel = null;
            if (root == null) {
                return null;
            }
            // find channel element
            channel = findChannel(root);

            if (channel == null) {
                // channel是固定名称的元素，不存在则，下载文件格式不合要求
                return null;
            }
            // plist is assigned only if parseChannel completes, so any exception leaves the result
            // null.
            plist = parseChannel(id, diary, channel);
        } catch (Exception e) {
            // the file could not be read or parsed, so it is removed
            if (rssIn != null) {
                try {
                    rssIn.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // The stream is closed before the file is deleted, then cleared so the finally
                // block does not close it again.
                rssIn = null;
            }

            if (rss != null) {
                rss.delete();
            }
        } finally {
            if (rssIn != null) {
                try {
                    rssIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return plist;
    }

    /**
     * Walks the channel's direct children. The channel's title, description and pubDate are
     * ignored; only image and item elements change the diary and the list. diary must be non-null
     * when the feed has an image element.
     */
    private static final PageList parseChannel(String paperId, Page diary, Element channel) {
        NodeList chItems = null;
        Node chItem = null;
        Node entryItem = null;
        int size = 0, csize = 0;

        chItems = channel.getChildNodes();
        size = chItems.getLength();
        PageList plist = new PageList();
        for (int i = 0; i < size; i++) {
            entryItem = chItems.item(i);
            if (null == entryItem) {
                continue;
            }

            if (entryItem.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }
            String nodeName = entryItem.getNodeName();
            if (nodeName.equals("title")) {
                // not used
            } else if (nodeName.equals("description")) {
                // 海报说明，目前没有
            } else if (nodeName.equals("image")) {
                NodeList imageChildItems = entryItem.getChildNodes();
                csize = imageChildItems.getLength();
                for (int k = 0; k < csize; k++) {
                    chItem = imageChildItems.item(k);
                    if (null == chItem) {
                        continue;
                    }

                    if (chItem.getNodeType() != Element.ELEMENT_NODE) {
                        continue;
                    }
                    String itemName = chItem.getNodeName();
                    // Only the first url inside image is taken; the break skips any later ones.
                    if (itemName.equals("url")) {
                        diary.setImageUrl(DomTextReader.getText(chItem));
                        break;
                    }
                }
            } else if (nodeName.equals("item")) {
                // Every item becomes a page, even one with no title, link or enclosure, so the
                // page count equals the number of item elements.
                NewsPage np = new NewsPage();

                NodeList pItems = entryItem.getChildNodes();
                Element pItem;
                int pSize = pItems.getLength();

                for (int j = 0; j < pSize; j++) {
                    Node pEntryItem = pItems.item(j);
                    if (null == pEntryItem) {
                        continue;
                    }
                    if (pEntryItem.getNodeType() != Element.ELEMENT_NODE) {
                        continue;
                    }

                    String eName = pEntryItem.getNodeName();
                    if (eName.equals("title")) {
                        np.setTitle(DomTextReader.getText(pEntryItem));
                    } else if (eName.equals("description")) {
                        // do nothing
                    } else if (eName.equals("link")) {
                        np.setUrl(DomTextReader.getText(pEntryItem));
                        // The local file name is derived from the link with
                        // StoragePaths.getFileName, as the image file name is below.
                        np.setUrlName(StoragePaths.getFileName(np.getUrl()));
                    } else if (eName.equals("enclosure")) {
                        pItem = (Element) pEntryItem;
                        // The DOM returns "" for a missing attribute, so after this line imgUrl is
                        // "" rather than null. An item with no enclosure element keeps a null
                        // image URL.
                        np.setImgUrl(pItem.getAttribute("url")); // 图片
                        // The image file name is set only for URLs longer than 20 characters, so a
                        // short or empty url attribute leaves imgName null.
                        if (np.hasLongImgUrl()) {
                            np.setImgName(StoragePaths.getFileName(np.getImgUrl()));
                        }
                        np.setDescription(pItem.getAttribute("description"));
                    }
                }

                plist.addPage(np);
            } else if (nodeName.equals("pubDate")) {
                // not used
            }
        }

        if (plist.getPages() != null) {
            // Renumbers the pages 0, 1, 2 and so on in document order: three items get ids 0, 1
            // and 2.
            int pid = 0;
            for (Iterator<NewsPage> it = plist.getPages().iterator(); it.hasNext();) {
                NewsPage page = it.next();
                page.setPageId(pid++);
            }
        }

        return plist;
    }

    /**
     * find the channel Element
     * 
     * @param node Element to search in
     * @return the channel Element, null if not found
     */
    private static Element findChannel(Element node) {

        // Depth-first search over element children in document order. The node passed in is not
        // itself tested, so the root is never returned.
        NodeList chItems = node.getChildNodes();

        Node entryItem = null;
        int size = chItems.getLength();

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                entryItem = chItems.item(i);

                if (null == entryItem) {
                    continue;
                }
                if (entryItem.getNodeType() != Element.ELEMENT_NODE) {
                    continue;
                }

                // A channel child at this level is taken before anything deeper. Otherwise the
                // search descends into this child and returns the first match found there before
                // trying later siblings. For rss > channel the first level finds it; for a wrapper
                // element around channel the recursion does.
                if (entryItem.getNodeName().equals("channel")) {
                    return (Element) entryItem;
                } else if (null != entryItem.getChildNodes() && entryItem.getChildNodes().getLength() >= 0) {
                    Element rElem = findChannel((Element) entryItem);
                    if (rElem != null) {
                        return rElem;
                    }
                }
            }
        } else {
            return null;
        }

        return null;
    }
}
