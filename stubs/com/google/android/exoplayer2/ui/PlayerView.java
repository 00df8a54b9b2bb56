// Stand-in for ExoPlayer 2.x's PlayerView: a real FrameLayout that holds a player and shows only its shutter colour (no video).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    private Player player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /** No video is drawn, so the resize mode changes nothing. */
    public void setResizeMode(int resizeMode) {}

    /**
     * Colours the whole view, not a shutter.
     */
    public void setShutterBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
