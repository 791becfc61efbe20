/*
 * Runs on the desktop's handler when the watcher thread sees a non-home app come to the
 * foreground. It hides any tip, collapses the bubbles, makes the icon and tips layer stop taking
 * touches, fades all parts and detaches them.
 */
package com.quararex.youni.modules.sprite.desktop;

final class BubbleHideTask implements Runnable {
    final SpriteDesktop desktop;

    BubbleHideTask(SpriteDesktop paramSpriteDesktop) {
        this.desktop = paramSpriteDesktop;
    }

    public final void run() {
        this.desktop.hideTip();
        this.desktop.bubbles.collapse();
        this.desktop.icon.makeUntouchable();
        this.desktop.tips.disableTouch();
        this.desktop.bubbles.makeTransparent();
        this.desktop.title.makeTransparent();
        this.desktop.icon.makeTransparent();
        this.desktop.tips.detach();
        this.desktop.bubbles.detachTemporarily();
        this.desktop.title.suspend();
        this.desktop.icon.detach();
    }
}
