package base.ui;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds through the phone's MMAPI, one Player per resource path.
 */
public class SoundPlayer
{
    public static boolean started = false;
    private String[] paths;
    private Player[] players;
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
        players = new Player[paths.length];
        for (int i = 0; i < paths.length; i++)
        {
            // A phone that cannot play a sound still runs the game without it.
            try
            {
                players[i] = Manager.createPlayer(getClass().getResourceAsStream(paths[i]), "audio/x-wav");
                players[i].realize();
                players[i].prefetch();
            }
            catch (Exception ex)
            {
                players[i] = null;
            }
        }
    }

    public void play(int index, int loops)
    {
        if (players[index] == null) return;
        try
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null && players[i].getState() == Player.STARTED)
                {
                    if (priority == 0) return;
                    players[i].stop();
                }
            }
            players[index].setLoopCount(loops);
            players[index].start();
        }
        catch (Exception ex) { }
    }

    public void stop()
    {
        for (int i = 0; i < players.length; i++)
        {
            try
            {
                if (players[i] != null) players[i].stop();
            }
            catch (Exception ex) { }
        }
    }
}
