package com.quararex.youni.wine.item;

import java.io.Serializable;

/**
 * A recommendation attached to a resource; WineResource keeps a list of them.
 */
public final class WineRecommend implements Serializable {

	private static final long serialVersionUID = 1L;
}
