/*
 * Keeps an ordered list of NewsPage objects and stores it in the XML layout shown in the class
 * comment. savePages writes the whole list as one string with no whitespace between tags.
 * loadPages reads that layout back, appends the parsed pages to the current list and links each
 * one to a diary; parsePage turns one page element into a NewsPage.
 */
package com.quararex.youni.news.paper.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * List of the pages of a diary, saved to and loaded from a local xml file.
 * 
 * <xml>
 *  <pages>
 *      <page id="" title="">
 *          <url src="" name=""/>
 *          <img src="" name="" des="" />
 *      </page>
 *      ...
 *  </pages>
 * </xml>
 *
 */
public final class PageList {
    private ArrayList<NewsPage> pages;

    public PageList() {
        pages = new ArrayList<NewsPage>();
    }
    
    public final void addPage(NewsPage p) {
        pages.add(p);
    }
    /**
     * @return the pages
     */
    public final ArrayList<NewsPage> getPages() {
        return pages;
    }

    /**
     * Overwrites pagesFile. An IOException from opening or writing reaches the caller; otherwise
     * the result is true.
     */
    public final boolean savePages(String pagesFile) throws IOException {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<xml><pages>");
        for (Iterator<NewsPage> it = pages.iterator(); it.hasNext();) {
            NewsPage page = it.next();
            sb.append("<page id=\"").append(page.getPageId()).append(
                    "\" title=\"").append(escapeXml(page.getTitle()))
                    .append("\">");
            sb.append("<url src=\"").append(escapeXml(page.getUrl())).append("\"").append(" name=\"").append(escapeXml(page.getUrlName())).append("\"/>");
            sb.append("<img src=\"").append(escapeXml(page.getImgUrlOrEmpty()));
            // The image file name is written only for image URLs longer than 20 characters, the
            // same rule as NewsPage.hasLongImgUrl. For shorter ones the img element has no name
            // attribute.
            if (page.getImgUrlOrEmpty() != null && page.getImgUrlOrEmpty().length() > 20) {
                sb.append("\" name=\"").append(escapeXml(page.getImgName()));
            }
            sb.append("\" des=\"").append(escapeXml(page.getDescriptionOrEmpty())).append("\"/>");
            sb.append("</page>");
        }
        sb.append("</pages></xml>");

        File filePages = new File(pagesFile);
        FileWriter fw = null;
        try {
            fw = new FileWriter(filePages);
            fw.write(sb.toString());
            // Closing here and clearing fw stops the finally block from closing the writer a
            // second time. The finally close runs only when the write failed.
            fw.close();
            fw = null;
        } finally {
            if (fw != null) {
                try { fw.close(); } catch (Exception ex) {}
            }
        }
        
        return true;
    }

    // escapes a value written into an xml attribute
    private static String escapeXml(String value) {
        // Null becomes an empty attribute. &, < and the double quote are escaped because the
        // values go inside double-quoted attributes.
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
    
    public final boolean loadPages(String pagesFile, Page diary) {
        File filePages = new File(pagesFile); // 内容文件
        FileInputStream fiPages = null;

        try {
            try {
                fiPages = new FileInputStream(filePages);
                DocumentBuilderFactory factory = DocumentBuilderFactory
                        .newInstance();
                // 解析内容文件, 获得news列表
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(fiPages);
                Element pageNum = doc.getDocumentElement();
                // Takes the root's first child node as the pages element and treats each of its
                // children as a page element. This works for the whitespace-free output of
                // savePages; a text node in either place raises ClassCastException, and the method
                // returns false.
                NodeList items = ((Element) pageNum.getChildNodes().item(0)).getChildNodes();
                int size = items.getLength();
                // Pages are appended without clearing the list, so pages parsed before a failure
                // stay in it.
                for (int i = 0; i < size; i++) {
                    Element item = (Element) items.item(i);
                    NewsPage np = parsePage(item);
                    np.setDiary(diary);
                    pages.add(np);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } finally {
            if (fiPages != null) {
                try { fiPages.close(); } catch (IOException ex) { ex.printStackTrace(); }
            }
        }
        
        return true;
    }

    private static final NewsPage parsePage(Element xmlNode) {
        NewsPage page = new NewsPage();
        NodeList items = xmlNode.getChildNodes();
        Element chItem;
        int size = items.getLength();

        // A missing or non-numeric id throws NumberFormatException, which loadPages catches. The
        // DOM returns missing attributes as empty strings, so absent name values load as "" rather
        // than null.
        page.setPageId(Integer.parseInt(xmlNode.getAttribute("id"))); 
        page.setTitle(xmlNode.getAttribute("title"));
        for (int i = 0; i < size; i++) {
            chItem = (Element) items.item(i);
            if (null == chItem) {
                continue;
            }
            if (chItem.getNodeType() != Element.ELEMENT_NODE) {
                continue;
            }
            if (chItem.getNodeName().equals("url")) {
                page.setUrl(chItem.getAttribute("src")); 
                page.setUrlName(chItem.getAttribute("name")); 
            } else if (chItem.getNodeName().equals("img")) {
                page.setImgUrl(chItem.getAttribute("src")); 
                page.setImgName(chItem.getAttribute("name")); 
                page.setDescription(chItem.getAttribute("des")); 
            }
        }
        
        return page;
    }
    
    public final int getPageCount() {
        return pages == null ? 0 : pages.size();
    }
    
    public final NewsPage getPage(int position) {
        // Throws IndexOutOfBoundsException when position is outside 0 to getPageCount() - 1.
        return pages.get(position);
    }
}
