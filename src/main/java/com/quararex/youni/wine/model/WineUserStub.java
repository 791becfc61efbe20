/*
 * An empty WineUser with a null sdid, which can be built only within its package.
 */
package com.quararex.youni.wine.model;

/**
 * Y友用户模型
 */
public final class WineUserStub extends WineUser {

    protected WineUserStub() {
        super((String) null);
    }

}
