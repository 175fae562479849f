package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API: drawImage with a flip or rotation, done by Graphics.drawRegion.
 */
public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * manipulation is 8192 (horizontal flip), 16384 (vertical flip) or 180 (degrees of rotation);
     * any other value draws the image as it is.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        // Unlike Nokia, 90, 270 and combined flags draw unchanged here.
        int transform = Sprite.TRANS_NONE;
        if (manipulation == 8192) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 16384) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
