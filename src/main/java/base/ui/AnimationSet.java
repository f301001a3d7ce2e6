package base.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * One font set: the phone's font in the size, style and colour that the set's folder gives.
 */
public class AnimationSet
{
    public boolean enabled;
    private Font font;
    private int color;
    private boolean turned;

    /**
     * Reads path + "f". A turned set draws for the rotated layout, where the caller's x runs down
     * the screen and its y across it.
     */
    public void load(MIDlet midlet, String path, boolean turned)
    {
        try
        {
            ConfigReader cfg = new ConfigReader(path + "f", false);
            font = Font.getFont(Font.FACE_SYSTEM, cfg.getInt("STYLE", Font.STYLE_PLAIN), cfg.getInt("SIZE", Font.SIZE_SMALL));
            color = cfg.getInt("COLOR", 0xFFFFFF);
        }
        catch (Exception ex)
        {
            font = Font.getDefaultFont();
        }
        this.turned = turned;
    }

    public int stringWidth(String text)
    {
        return font.stringWidth(text);
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if (!turned)
        {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        // The text is drawn flat on a ground of the opposite colour, which is then made
        // transparent, and the result turned a quarter turn clockwise: its top edge at screen
        // x = y, its body to the left of that, and the anchor placing it at x down the screen.
        int w = font.stringWidth(text);
        int h = font.getHeight();
        int ground = ~color & 0xFFFFFF;
        Image flat = Image.createImage(w, h);
        Graphics fg = flat.getGraphics();
        fg.setColor(ground);
        fg.fillRect(0, 0, w, h);
        fg.setFont(font);
        fg.setColor(color);
        fg.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] argb = new int[w * h];
        flat.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; i++)
        {
            if ((argb[i] & 0xFFFFFF) == ground) argb[i] = 0;
        }
        int top = x;
        if ((anchor & Graphics.HCENTER) != 0) top -= w >> 1;
        if ((anchor & Graphics.RIGHT) != 0) top -= w;
        g.drawRegion(Image.createRGBImage(argb, w, h, true), 0, 0, w, h, Sprite.TRANS_ROT90, y - h, top, Graphics.TOP | Graphics.LEFT);
    }
}
