package base.ui;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Turns a stage image for the rotated layout, as rotateParts() turns its part rectangles.
 */
public class ImageTinter
{
    // A quarter turn clockwise: a w x h image becomes h x w.
    public Image rotate(Image image)
    {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT90);
    }
}
