// Stand-in for the Siemens media API's Player, which no registry serves: the calls RenderHelper
// makes, handed on to a javax.microedition.media.Player.
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {
    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    public void realize() throws MediaException {
        player.realize();
    }

    public void prefetch() throws MediaException {
        player.prefetch();
    }

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void deallocate() {
        player.deallocate();
    }

    public void close() {
        player.close();
    }
}
