/*
 * Runs on the desktop's handler when a home app returns to the foreground. It first applies any
 * relayout that markLayoutDirty deferred while away, then reattaches the tips, bubbles, title and
 * icon and makes them visible again.
 */
package com.quararex.youni.modules.sprite.desktop;

final class BubbleRefreshTask implements Runnable {
    final SpriteDesktop desktop;

    BubbleRefreshTask(SpriteDesktop paramSpriteDesktop) {
        desktop = paramSpriteDesktop;
    }

    public final void run() {
        if (desktop.layoutDirty) {
            desktop.relayout();
        }
        desktop.tips.reattach();
        desktop.bubbles.reattach();
        desktop.title.resume();
        desktop.icon.reattach();
        desktop.icon.makeOpaque();
        desktop.title.makeVisible();
        desktop.icon.makeOpaque();
    }
}
