/*
 * Prepares looping MIDI players for two bundled tracks and can stop them all. The constructor
 * loads each file from /sound, realizes and prefetches its player, and sets the loop count to -1
 * so it repeats without end. A failure is printed and leaves that player null.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer
{
    /**
     * Paired by index with mimeType and players.
     */
    static private String[] s = { "menu.mid", "bg0.mid" };
    static private String[] mimeType = { "audio/midi", "audio/midi" };
    static private Player[] players = new Player[2];
    static boolean isMusic = true;

    public MusicPlayer() {
        int i = 0;
        while (i < MusicPlayer.players.length) {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/sound/" + MusicPlayer.s[i]);
            try {
                MusicPlayer.players[i] = Manager.createPlayer(resourceAsStream, MusicPlayer.mimeType[i]);
                MusicPlayer.players[i].realize();
                MusicPlayer.players[i].prefetch();
                MusicPlayer.players[i].setLoopCount(-1);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            ++i;
        }
    }

    public static final void stopMusic() {
        // A null player from a failed load throws here; the exception is ignored so the remaining
        // players still stop.
        for (int i = 0; i < MusicPlayer.players.length; ++i) {
            try {
                MusicPlayer.players[i].stop();
            }
            catch (Exception ex) {}
        }
    }
}
