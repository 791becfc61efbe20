/*
 * Request message for a backup call that carries an integer state, 0 by default, and builds no
 * query string, returning null from buildQuery.
 */
package com.quararex.youni.modules.backup;

import com.quararex.youni.net.ApiMessage;

public final class BackupRequest extends ApiMessage {
    private static final long serialVersionUID = 1L;
    private int state = 0;

    @Override
    public final String buildQuery() {
        return null;
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(int newState) {
        // Stores the value passed in.
        this.state = newState;
    }

}
