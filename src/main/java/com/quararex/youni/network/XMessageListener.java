/*
 * One callback for XMessage and one for XIQ, each returning int.
 */
package com.quararex.youni.network;

public interface XMessageListener {
	int handleXMessage(XMessage msg);
	int handleXIQ(XIQ iq);
}
