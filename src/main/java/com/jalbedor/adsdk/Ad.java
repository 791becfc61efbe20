package com.jalbedor.adsdk;

import java.io.Serializable;

/**
 * Serializable so ads can be passed in Bundles or stored.
 */
public interface Ad extends Serializable{
	public int getType();
	public void setType(int type);
}
