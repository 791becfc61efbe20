/*
 * Two operations, each taking a name and value, returning int.
 */
package com.quararex.youni.network;

public interface StringPairOperation {
	int applyPair(String name, String value);
	int revokePair(String name, String value);
}
