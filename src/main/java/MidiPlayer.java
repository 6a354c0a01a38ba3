/*
 * Loads MIDI tracks from a stream and plays one at a time. load reads a count, then reads each
 * track as a length-prefixed byte block, and keeps a realized player at full volume for each of
 * the first 999. play stops the current track, then starts the requested one at once if it is the
 * prefetched one, or else hands it to a thread that prefetches and starts it under the class lock.
 * The one-slot queue records the prefetched track, and track holds the latest request so that a
 * stale worker gives up. Exceptions are caught and ignored throughout.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
{
    public static Player[] players;
    private static VolumeControl[] volumes;
    /**
     * Ids of prefetched tracks, -1 when empty; with one slot, index 0 is the only one used.
     */
    public static final int[] queue = new int[1];
    public static int queueHead;
    /**
     * Index of the started player, -1 when none.
     */
    public static int current = -1;
    /**
     * Latest requested track; stopCurrent sets it to -1.
     */
    public static int track;
    public static int loops;

    public static void load(DataInputStream stream)
    {
        try
        {
            // Clearing the slot keeps a track id from an earlier load from being deallocated in
            // the new player array.
            resetQueue();
            current = -1;
            int count = stream.readInt();

            if (count > 999)
            {
                players = new Player[999];
                volumes = new VolumeControl[999];
            }
            else
            {
                players = new Player[count];
                volumes = new VolumeControl[count];
            }

            // Every entry is read even past 999, so the stream is consumed up to the end of all
            // track data; the extra tracks get no player.
            for (int i = 0; i < count; i++)
            {
                byte[] bytes = new byte[stream.readInt()];
                stream.readFully(bytes);
                ByteArrayInputStream midiStream = new ByteArrayInputStream(bytes);

                if (i < 999)
                {
                    players[i] = Manager.createPlayer(midiStream, "audio/midi");
                    players[i].realize();
                    volumes[i] = (VolumeControl)players[i].getControl("VolumeControl");
                    volumes[i].setLevel(100);
                }

                midiStream.close();
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static synchronized void play(final int trackId, final int loopCount)
    {
        if (current >= 0)
        {
            stopCurrent();
        }

        try
        {
            track = trackId;
            loops = loopCount;
            boolean found = false;

            // The queue has one slot, so this checks only queue[0].
            for (int i = 1; --i >= 0; )
            {
                if (trackId == queue[i])
                {
                    found = true;
                    break;
                }
            }

            if (found)
            {
                // The loop count can only be set when not started.
                if (players[trackId].getState() != Player.STARTED)
                {
                    players[trackId].setLoopCount(loops);
                }

                players[trackId].start();
                current = trackId;
                return;
            }

            // The worker starts its own track, one worker at a time, and only if no later play or
            // stop has come since; play and stopCurrent wait while a worker starts a track.
            (new Thread()
            {
                public void run()
                {
                    synchronized (MidiPlayer.class)
                    {
                        try
                        {
                            // A later play or stopCurrent has changed track, so this request is
                            // stale.
                            if (MidiPlayer.track != trackId)
                            {
                                return;
                            }

                            MidiPlayer.prefetchTrack(trackId, MidiPlayer.queueHead);

                            if (players[trackId].getState() != Player.STARTED)
                            {
                                players[trackId].setLoopCount(loopCount);
                            }

                            players[trackId].start();
                            current = trackId;
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }).start();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Frees the player recorded in queueSlot, stopping it first if it is current, then prefetches
     * trackId and records it at queueHead, which wraps back to 0.
     */
    public static void prefetchTrack(int trackId, int queueSlot)
    {
        try
        {
            int old = queue[queueSlot];

            if (old >= 0)
            {
                if (old == current)
                {
                    stopCurrent();
                }

                players[old].deallocate();
            }

            players[trackId].prefetch();
            queue[queueHead++] = trackId;

            if (queueHead >= 1)
            {
                queueHead = 0;
            }
        }
        catch (Exception ex)
        {
        }
    }

    public static synchronized void stopCurrent()
    {
        track = -1;

        if (current >= 0 && current < players.length && players[current].getState() == Player.STARTED)
        {
            try
            {
                players[current].stop();

                // The loop count goes back to 1 once the player has stopped.
                if (players[current].getState() != Player.STARTED)
                {
                    players[current].setLoopCount(1);
                }

                current = -1;
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static void resetQueue()
    {
        for (int i = 1; --i >= 0; )
        {
            queue[i] = -1;
        }

        queueHead = 0;
    }
}
