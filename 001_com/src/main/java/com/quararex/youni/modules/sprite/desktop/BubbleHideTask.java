package com.quararex.youni.modules.sprite.desktop;

/**
 * Posted by the watcher when an app other than the home screen comes to the front. It closes the
 * tip and collapses all parts of the sprite.
 */
final class BubbleHideTask implements Runnable {
    final SpriteDesktop desktop;

    BubbleHideTask(SpriteDesktop paramSpriteDesktop) {
        this.desktop = paramSpriteDesktop;
    }

    public final void run() {
        this.desktop.hideTip();
        this.desktop.bubbles.refresh();
        this.desktop.icon.reset();
        this.desktop.tips.dismiss();
        this.desktop.bubbles.dim();
        this.desktop.title.fadeOut();
        this.desktop.icon.stopAnimation();
        this.desktop.tips.suspend();
        this.desktop.bubbles.collapse();
        this.desktop.title.collapseTitle();
        this.desktop.icon.resetOffset();
    }
}
