/*
 * Declares an empty final class with no fields or methods.
 */
package com.quararex.youni.wine.modules.userinfo;

public final class BlacklistCallbacks {
	
}
