/*
 * Reads a DOM node's text by following single-child chains down to a leaf and returning that
 * leaf's value, giving "" for comments, processing instructions, null values and errors.
 */
package com.quararex.youni.news.link;

import org.w3c.dom.Node;

public final class DomTextReader {
    public final static String getText(Node node) {
        String text = "";
        try {
            Node child = node.getFirstChild();
            // E.g. <b>Hi</b> recurses into its one text child, which returns "Hi"; a node with
            // several children returns its own value, which is null for elements and so gives "".
            if ((null != child) && (null == child.getNextSibling())) {
                if ((child.getNodeType() == Node.COMMENT_NODE)
                        || (child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)) {
                    text = "";
                }
                else {
                    text = getText(child);
                }
                return text;
            }
            StringBuilder tmp = new StringBuilder();
            String childValue = node.getNodeValue();
            if (null != childValue) {
                tmp.append(childValue);
            }
            text = tmp.toString();
        } catch (Exception exp) {
            text = "";
        }
        return text;
    }
}
