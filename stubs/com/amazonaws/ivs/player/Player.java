// Stand-in for the video player SDK (a native renderer that can't run here): it plays nothing, keeps what it
// is told and hands events to its listeners only when a caller delivers them.
package com.amazonaws.ivs.player;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Player
{
    public enum State
    {
        IDLE, READY, BUFFERING, PLAYING, ENDED
    }

    public abstract static class Listener
    {
        public abstract void onCue(Cue cue);

        public abstract void onDurationChanged(long durationMs);

        public abstract void onError(PlayerException exception);

        public abstract void onNetworkUnavailable();

        public abstract void onQualityChanged(Quality quality);

        public abstract void onRebuffering();

        public abstract void onSeekCompleted(long positionMs);

        public abstract void onStateChanged(State state);

        public abstract void onVideoSizeChanged(int width, int height);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private Uri loaded;
    private boolean playing;
    private boolean released;

    public void load(Uri uri)
    {
        loaded = uri;
    }

    /**
     * Only sets a flag and notifies no listener, unlike the SDK's player, which starts playback
     * and reports its state changes to listeners.
     */
    public void play()
    {
        playing = true;
    }

    public void pause()
    {
        playing = false;
    }

    public void release()
    {
        playing = false;
        released = true;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public List<Listener> getListeners()
    {
        return listeners;
    }

    public Uri getLoaded()
    {
        return loaded;
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public boolean isReleased()
    {
        return released;
    }
}
