// Stand-in for the video player SDK (a native renderer that can't run here): an empty view holding a Player.
package com.amazonaws.ivs.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout
{
    private final Player player = new Player();
    private boolean controlsEnabled = true;
    private ResizeMode resizeMode = ResizeMode.FIT;

    /**
     * Unlike the SDK's view, this one has no video surface and renders nothing.
     */
    public PlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Player getPlayer()
    {
        return player;
    }

    public boolean isControlsEnabled()
    {
        return controlsEnabled;
    }

    public void setControlsEnabled(boolean controlsEnabled)
    {
        this.controlsEnabled = controlsEnabled;
    }

    public ResizeMode getResizeMode()
    {
        return resizeMode;
    }

    public void setResizeMode(ResizeMode resizeMode)
    {
        this.resizeMode = resizeMode;
    }
}
