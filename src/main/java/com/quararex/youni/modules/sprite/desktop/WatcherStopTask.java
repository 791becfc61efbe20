/*
 * Posted by the watcher thread when SpriteService is not running; calls stop on the handler's
 * thread.
 */
package com.quararex.youni.modules.sprite.desktop;

final class WatcherStopTask implements Runnable {
    final SpriteDesktop desktop;

    WatcherStopTask(SpriteDesktop paramSpriteDesktop) {
        this.desktop = paramSpriteDesktop;
    }

    public final void run() {
        this.desktop.stop();
    }
}
