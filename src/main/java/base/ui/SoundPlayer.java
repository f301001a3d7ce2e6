package base.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sounds through the phone's MMAPI. A Player is made for each sound as it
 * starts and closed when it is stopped, so that one sound plays at a time.
 */
public class SoundPlayer implements PlayerListener
{
    public static boolean started = false;
    private String[] paths;
    private Player current = null;
    private int priority = 1;

    public SoundPlayer(String[] paths)
    {
        this.paths = paths;
    }

    /**
     * key names the /cfg.d setting that gives the priority: 1, a new sound stops the one playing;
     * 0, a new sound is dropped while another plays.
     */
    public void load(String key)
    {
        try
        {
            priority = new ConfigReader("/cfg.d", false).getInt(key, 1);
        }
        catch (Exception ex) { }
    }

    public void play(int index, int loops)
    {
        if (current != null)
        {
            if (priority == 0) return;
            stop();
        }
        // A phone that cannot play a sound still runs the game without it.
        try
        {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(paths[index]), "audio/x-wav");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            current = player;
            player.start();
        }
        catch (Exception ex) { }
    }

    public void stop()
    {
        Player player = current;
        current = null;
        if (player != null) player.close();
    }

    public void playerUpdate(Player player, String event, Object eventData)
    {
        if (player == current && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)))
        {
            current = null;
        }
    }
}
