/*
 * Plays one music track at a time through a single MMAPI Player. requestPlay, cancelPending and
 * setRequestedVolume only record a request, and applyPending later applies the volume, stops or
 * starts the requested track, and restarts the last track when its player is back in the
 * PREFETCHED state, unless that track is 4. Tracks are loaded from the resource paths given to
 * init, with the MIME type chosen by file extension, and replaying the current track rewinds the
 * existing player instead of loading it again.
 */
package app.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * J2ME music player: plays MIDI/AMR tracks from the resources.
 * Requests are queued and applied by applyPending(), which also replays
 * the last track once it has stopped (except track 4).
 */
public final class SoundPlayer implements PlayerListener {
    private static Player player;
    private static int defaultVolume = 100;
    private static VolumeControl volumeControl;
    private static SoundPlayer instance = null;
    private static boolean enabled = true;
    private static int volume = defaultVolume;
    public static int currentTrack = -1;

    private static final String[][] mimeTypes = {
        {".amr", "audio/amr"},
        {".mid", "audio/midi"}
    };

    private static String[] trackPaths;
    /**
     * -2 means nothing is pending, -1 means a stop is pending, and 0 or above is the index of a
     * track to play.
     */
    private static int pendingAction = -2;
    public static int requestedVolume = volume;
    private static boolean loop;
    private static int lastTrack = -1;

    public SoundPlayer() {
    }

    public static void init(int slot, String[] files) {
        // Only slot 0 is handled; any other value leaves the state unchanged.
        if (slot != 0) {
            return;
        }
        trackPaths = files;
        if (instance == null) {
            instance = new SoundPlayer();
        }
        currentTrack = -1;
    }

    /**
     * Closes any previous player before loading. Returns false when the path has no known
     * extension or the resource is missing.
     */
    private static boolean loadTrack(int track) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException me) {
            } catch (Exception e) {
            }
        }
        volumeControl = null;
        InputStream stream = null;
        try {
            // Load sound from resources as stream
            String mime = null;
            
            // Find the proper mime type (.mid = audio/midi, .amr = audio/amr)
            for (int i = 0; i < mimeTypes.length; i++) {
                // There is no break, so the last matching entry wins; with these two extensions at
                // most one can match.
                if (trackPaths[track].endsWith(mimeTypes[i][0])) {
                    mime = mimeTypes[i][1];
                }
            }
            if (mime == null) {
                return false;
            }
            if ((stream = Application.instance.getClass().getResourceAsStream(trackPaths[track])) == null) {
                return false;
            }
            // Create and prefetch the player
            if ((player = Manager.createPlayer(stream, mime)) != null) {
                player.realize();
                // The control may be null, so every later use checks it first.
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                player.prefetch();
            }
        } catch (MediaException me) {
        } catch (IOException ioe) {
        } catch (Exception e) {
        }
        // The stream is closed here only when no player was created from it.
        if (player == null && stream != null) {
            // No player took the stream over.
            try {
                stream.close();
            } catch (IOException ioe) {
            }
        }
        currentTrack = track;
        return true;
    }

    public static void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            } catch (MediaException me) {
            } catch (Exception e) {
            }
        }
        volumeControl = null;
        // Setting currentTrack to -1 forces the next playTrack to reload, even for the same track.
        currentTrack = -1;
        Application.onSoundStopped();
    }

    private static void playTrack(int slot, int track, boolean loop) {
        if (!enabled) {
            return;
        }
        try {
            if (track != currentTrack) {
                if (!loadTrack(track)) {
                    return;
                }
            } else {
                // Replaying the loaded track rewinds it to the start instead of creating a new
                // player.
                player.stop();
                player.setMediaTime(0L);
            }
            // The track plays once; it repeats only because applyPending restarts it.
            player.setLoopCount(1);
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
            player.start();
        } catch (MediaException me) {
        } catch (Exception e) {
        }
    }

    public static void stopFromCode(int slot) {
        stopPlayback();
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopPlayback();
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    // ─── Public API ────────────────────────────────────────────────────────

    public static void cancelPending(int slot) {
        // Records a stop that replaces any play request not yet applied.
        pendingAction = -1;
    }

    public static void requestPlay(int slot, int track, boolean loop) {
        // A later request made before applyPending runs replaces an earlier one.
        pendingAction = track;
        SoundPlayer.loop = loop;
    }

    public static void setRequestedVolume(int slot, int requestedVolume) {
        SoundPlayer.requestedVolume = requestedVolume;
    }

    public static void applyPending() {
        // Volume changes take effect only here, and the new level also becomes the default.
        if (requestedVolume != volume) {
            volume = requestedVolume;
            defaultVolume = requestedVolume;
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
        }
        if (pendingAction == -1) {
            stopPlayback();
            pendingAction = -2;
        } else if (pendingAction != -2) {
            lastTrack = pendingAction;
            playTrack(0, pendingAction, loop);
            pendingAction = -2;
        }
        // A prefetched (stopped) player is restarted
        if (player != null && player.getState() == Player.PREFETCHED && lastTrack != 4) {
            playTrack(0, lastTrack, loop);
        }
    }
}
