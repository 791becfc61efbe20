package com.quararex.youni.modules.sprite.desktop;

/**
 * Posted by the watcher when a home screen comes to the front. It first applies any layout change
 * deferred while hidden, then restores the UI.
 */
final class BubbleRefreshTask implements Runnable {
    final SpriteDesktop desktop;

    BubbleRefreshTask(SpriteDesktop paramSpriteDesktop) {
        desktop = paramSpriteDesktop;
    }

    public final void run() {
        if (desktop.layoutDirty) {
            desktop.relayout();
        }
        desktop.tips.resume();
        desktop.bubbles.resetLayout();
        desktop.title.restoreTitle();
        desktop.icon.reloadContact();
        desktop.icon.refresh();
        desktop.title.beginDrag();
        desktop.icon.startAnimation();
    }
}
