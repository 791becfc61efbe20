package com.quararex.youni.news.paper.loader;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpAsyncTask;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.news.channel.ChannelConstants;
import com.quararex.youni.news.channel.ChannelListResponse;
import com.quararex.youni.news.channel.PhoneCrcRequest;
import com.quararex.youni.news.link.DomTextReader;
import com.quararex.youni.news.paper.PaperManager;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the channel list from the server, caches it as XML and copies fresh data into channels
 * queued before the reply arrived.
 */
public final class ChannelListLoader implements HttpCallback<PhoneCrcRequest, ChannelListResponse> {

    /**
     * At most one entry per source type. Filled by queuePaper and emptied on both error and
     * response.
     */
    private LinkedList<ChannelInfo> pendingPapers = new LinkedList<ChannelInfo>();
    private PaperManager paperManager;

    public ChannelListLoader(PaperManager manager) {
        paperManager = manager;
    }

    /**
     * Null is ignored, and a channel whose source type is already queued is dropped, so two
     * requests for one type update only the first object.
     */
    public final void queuePaper(ChannelInfo p) {
        if (p != null) {
            boolean existed = false;
            Iterator<ChannelInfo> it = pendingPapers.iterator();
            while (it.hasNext()) {
                ChannelInfo next = it.next();
                if (next.getSourceType() == p.getSourceType()) {
                    existed = true;
                    break;
                }
            }
            if (!existed) {
                pendingPapers.add(p);
            }
        }
    }

    /**
     * Queues the channel and then always starts a new request, even when one is already in flight
     * for the same type.
     */
    public final void requestChannelList(Context context, ChannelInfo p) {
        queuePaper(p);
        
        // The account number is both encrypted for the crc field and hashed with the key for md5,
        // so both values must come from the same string.
        String imsi = AccountUtils.getNumAccount();
        String phoneNumber = AccountUtils.getSelfPhoneNumber();
        byte[] keyByte = AppInfo.getAppLabel(AppContext.getInstance());
        byte[] data = null;
        try {
            data = CryptoUtils.encrypt(keyByte, imsi.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        String crc = CryptoUtils.encode(data);
        
        String key = null;
        try {
            key = new String(keyByte,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An empty key still lets the md5 be computed. It then covers the account number
            // alone.
            key = "";
        }
		String md5 = Md5Util.md5(imsi + key);
        PhoneCrcRequest request = new PhoneCrcRequest(crc, md5, phoneNumber);
        HttpRequest<PhoneCrcRequest> req = new HttpRequest<PhoneCrcRequest>(
                ChannelConstants.CHANNEL_BASE_URL + "/channel/list_info.do");
        req.setParams(null);
        req.setContentType("application/x-www-form-urlencoded");
        req.setMessage(request);
        String query = request.buildQuery();
        // With an empty query no task is started, so the queued channel stays pending until a
        // later response or error clears the queue.
        if (!TextUtils.isEmpty(query)) {
            try {
                req.setBody(query.getBytes("utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            HttpAsyncTask<PhoneCrcRequest, ChannelListResponse> requestTask = new HttpAsyncTask<PhoneCrcRequest, ChannelListResponse>(
                    context);
            requestTask.setListener(this);
            requestTask.execute(req);
        }
    }

    /**
     * On failure the queued channels are dropped unchanged and the index is cleared, as after a
     * successful reply.
     */
    @Override
    public final void onError(Exception e, String message) {
        paperManager.clearIndex();
        pendingPapers.clear();
    }

    @Override
    public final void onResponse(HttpRequest<PhoneCrcRequest> request, HttpResponse<ChannelListResponse> response) {
        ChannelListResponse resp = response.getMessage();
        ArrayList<ChannelInfo> papers = new ArrayList<ChannelInfo>();
        if (resp != null && resp.getResultCode() == 0) {
            papers = resp.getChannels();
            // The file is written before pending channels are updated, so it always matches the
            // server list and never the local objects.
            writePapersToFile(papers, paperManager.getRootDir() + File.separator + "i.xml");
        }
        for (ChannelInfo p : pendingPapers) {
            // Every server entry with a matching source type is copied in turn, so if the server
            // repeats a type the last entry wins.
            for (ChannelInfo q : papers) {
                if (q.getSourceType() == p.getSourceType()) {
                    p.copyFrom(q);
                    paperManager.markChannelRead(p);
                }
            }
        }
        pendingPapers.clear();
        paperManager.clearIndex();
    }

    /**
     * Keyed by source type, so a later paper with the same channelId replaces an earlier one.
     * Returns false on a missing file, a parse error, or a papers element with no child nodes.
     */
    public static final boolean readPapersIntoArray(SparseArray<ChannelInfo> rst, String fileName) {
        FileInputStream fis = null;
        try {
            File paperFile = new File(fileName);
            if (!paperFile.exists()) {
                return false;
            }
            fis = new FileInputStream(paperFile);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Element root = builder.parse(fis).getDocumentElement();
            if (root != null) {
                // If no papers element exists this is null. The next call then throws, and the
                // catch turns that into false.
                final Element papers = findPapersElement(root);
                final NodeList nl = papers.getChildNodes();
                final int len = nl.getLength();
                if (len > 0) {
                    for (int i = 0; i < len; ++i) {
                        final Node n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE && n != null
                                && n.getNodeName().equals("paper")) {
                            ChannelInfo paper = new ChannelInfo();
                            parsePaper(paper, (Element) n);
                            rst.put(paper.getSourceType(), paper);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Same rules as readPapersIntoArray, but keeps document order and keeps duplicate channelIds.
     */
    public static final boolean readPapersFromFile(LinkedList<ChannelInfo> rst, String fileName) {
        FileInputStream fis = null;
        try {
            File paperFile = new File(fileName);
            if (!paperFile.exists()) {
                return false;
            }
            fis = new FileInputStream(paperFile);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder();
            final Element root = builder.parse(fis).getDocumentElement();
            if (root != null) {
                final Element papers = findPapersElement(root);
                final NodeList nl = papers.getChildNodes();
                final int len = nl.getLength();
                if (len > 0) {
                    for (int i = 0; i < len; ++i) {
                        final Node n = nl.item(i);
                        if (n.getNodeType() == Node.ELEMENT_NODE && n != null
                                && n.getNodeName().equals("paper")) {
                            ChannelInfo paper = new ChannelInfo();
                            parsePaper(paper, (Element) n);
                            rst.add(paper);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns only the first direct child named papers, or null. Deeper elements are not searched.
     */
    private static Element findPapersElement(Element element) {
        NodeList nl = element.getChildNodes();
        final int len = nl.getLength();
        if (len > 0) {
            for (int i = 0; i < len; ++i) {
                final Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE && n != null
                        && n.getNodeName().equals("papers")) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /**
     * Unknown tags are skipped. A non-numeric channelId or order throws NumberFormatException,
     * which the callers catch, so the whole read fails. Always returns true.
     */
    private static final boolean parsePaper(ChannelInfo paper, Element element) {
        NodeList nl = element.getChildNodes();
        final int len = nl.getLength();
        for (int i = 0; i < len; ++i) {
            final Node n = nl.item(i);
            if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
                String tag = n.getNodeName();
                if (tag.equals("channelId")) {
                    paper.setSourceType(Integer.parseInt(DomTextReader.getText(n)));
                } else if (tag.equals("channelTitle")) {
                    paper.setTitle(DomTextReader.getText(n));
                } else if (tag.equals("description")) {
                    paper.setPackageUrl(DomTextReader.getText(n));
                } else if (tag.equals("order")) {
                    paper.setFlags(Integer.parseInt(DomTextReader.getText(n)));
                } else if (tag.equals("resUrl")) {
                    paper.setLink(DomTextReader.getText(n));
                }
            }
        }
        return true;
    }

    /**
     * Writes the format read back by readPapersFromFile and readPapersIntoArray, with root element
     * xml and then papers. On failure the target file may be left truncated.
     */
    public static final boolean writePapersToFile(
            final AbstractList<ChannelInfo> papers, String fileName) {
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<xml><papers>");
        Iterator<ChannelInfo> it = papers.iterator();
        while (it.hasNext()) {
            ChannelInfo p = it.next();
            sb.append("<paper>");
            sb.append("<channelId>").append(p.getSourceType()).append("</channelId>");
            // A null title is appended as the text "null", which reads back as that string.
            sb.append("<channelTitle>").append(escapeXml(p.getTitle())).append("</channelTitle>");
            sb.append("<description>").append(escapeXml(p.getPackageUrl())).append("</description>");
            sb.append("<order>").append(p.getFlags()).append("</order>");
            sb.append("<resUrl>").append(escapeXml(p.getLink())).append("</resUrl>");
            sb.append("</paper>");
        }
        sb.append("</papers></xml>");
        File file = new File(fileName);
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // escapes text so it can be stored as XML element content
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
