/*
 * Builds a query whose form depends on type: the ss3 namespace lists items with their optional
 * attributes, ss4 sends an empty query with zipEnabled set, and any other type, null included,
 * sends an s3 query carrying one jid. UserListIQProvider creates instances with the incoming
 * namespace as type and adds parsed items to them. addItem, getItems and c() all lock the item
 * list itself before touching it.
 */
package com.quararex.youni.network.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jivesoftware.smack.c.d;

/**
 * user list query IQ
 */
public final class UserListIQ extends d 
{
    private String jid;
    private String type;
	private ArrayList<UserListIQ.Item> items = new ArrayList();

    /**
     * Only this constructor calls a(...) and g(...); the typed constructor leaves both untouched.
     */
    public UserListIQ()
	{
        a(d.a_2.a);
        g("mim.snda");
	}

    public UserListIQ(String type)
	{
        this.type = type;
    }

    public void setType(String type)
	{
        this.type = type;
    }
    
    /**
     * True for the two namespaces that c() builds specially, ss3 and ss4; false for null or any
     * other string.
     */
    public boolean isSubscriptionType(){
    	return "sd:iccs:u:ss3".equals(type) || "sd:iccs:u:ss4".equals(type);
    }

    public void setJid(String id)
	{
        this.jid = id;
    }

    /**
     * Copies the list under the lock and returns an iterator over an unmodifiable copy, so later
     * addItem calls do not affect it and remove() throws UnsupportedOperationException.
     */
    public Iterator<UserListIQ.Item> getItems() {
		Iterator localIterator;
		synchronized (this.items) {
			localIterator = Collections.unmodifiableList(
					new ArrayList(this.items)).iterator();
		}
		return localIterator;
	}
    
    public void addItem(UserListIQ.Item item){
    	synchronized(this.items){
    		items.add(item);
    	}
    }

    public String c()
	{
        StringBuilder bld = new StringBuilder();

        if ("sd:iccs:u:ss3".equals(type)) {
        	bld.append("<query xmlns=\"sd:iccs:u:ss3").append("\">");
			synchronized (this.items) {
				// Each item writes only its non-null attributes: jid a&b with every other field
				// null gives <item jid="a&amp;b"/>.
				for (int i = 0; i < this.items.size(); ++i) {
					Item item = items.get(i);

					StringBuilder sb = new StringBuilder();
					sb.append("<item");
					if (item.getJid() != null)
						sb.append(" jid=\"").append(escape(item.getJid())).append("\"");
					if (item.getCode() != null)
						sb.append(" code=\"").append(escape(item.getCode()))
								.append("\"");
					if (item.getLast() != null)
						sb.append(" last=\"").append(escape(item.getLast()))
								.append("\"");
					if (item.getVcode() != null)
						sb.append(" vcode=\"").append(escape(item.getVcode()))
								.append("\"");
					sb.append("/>");
					bld.append(sb.toString());
				}
			}
			bld.append("</query>");
		} else if ("sd:iccs:u:ss4".equals(type)) {
        	bld.append("<query xmlns=\"sd:iccs:u:ss4").append("\"");
        	bld.append(" zipEnabled=\"true").append("\"");
			bld.append("/>");
        } else {
        	// Any type other than ss3 and ss4 lands here and sends the jid set through setJid.
        	bld.append("<query xmlns=\"sd:iccs:u:s3").append("\"");
			bld.append(" jid=\"").append(escape(jid)).append("\"");
			bld.append("/>");
		}

        return bld.toString();
    }
    
	/**
	 * Entity-encodes <, >, &, and both quote characters; null is returned as null.
	 */
	private static String escape(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

	/**
	 * Holder for one list entry's four attributes; UserListIQProvider sets code to 1 when the
	 * attribute is absent or empty.
	 */
	public static final class Item {
		private String jid;
		private String code;
		private String last;
		private String vcode;
		
		public Item(){}
		public Item(String jid){
			this.jid = jid;
		}
		
		public final String getJid() {
			return jid;
		}

		public final void setJid(String jid) {
			this.jid = jid;
		}

		public final String getCode() {
			return code;
		}

		public final void setCode(String code) {
			this.code = code;
		}

		public final String getLast() {
			return last;
		}

		public final void setLast(String last) {
			this.last = last;
		}

		public final String getVcode() {
			return vcode;
		}

		public final void setVcode(String vcode) {
			this.vcode = vcode;
		}
	}
}
