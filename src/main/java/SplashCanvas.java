/*
 * Plays a short intro on a full-screen canvas, then hands control to the game, and also provides
 * static helpers that draw and handle the exit prompt. The constructor loads the logo images,
 * makes the canvas current and starts a thread on run(). run drives paint through repaint and
 * serviceRepaints; the static flags showingLogo and animating and the counter frameCount choose
 * what paint draws. When the loop ends, the finally block starts the game through GameMIDlet if a
 * next displayable was given. drawConfirm draws with screenWidth and screenHeight, which are only
 * set in the constructor, so a SplashCanvas must have been built first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 
开场动画画布
 */

public final class SplashCanvas extends Canvas implements Runnable
{
    /**
     * Fixed at 176 by the constructor rather than read from the canvas; drawConfirm uses it for
     * layout.
     */
    private static int screenWidth;
    static int screenHeight;
    /**
     * Only used to get the Display this canvas is shown on.
     */
    private MIDlet midlet;
    /**
     * Only tested for null in run's finally block, which decides whether the game is started.
     */
    private Displayable next;

    // Determines whether the intro keeps animating.
    private static boolean animating = true;
    // Whether the first intro screen is still showing.
    private static boolean showingLogo = true;
    private static boolean done = false;
    // Paint phase: 0 loads the intro images, 1 draws them.
    private static int phase;
    // Intro screens loaded from /tbm.
    private static Image introImage;
    private static Image introImage2;
    private static Image introImage3;
    private static Image introImage4;

    // Intro frame counter.
    private static int frameCount = 0;

    /**
     * Written by run's thread through stopThread and read from other threads, hence volatile.
     */
    private volatile Thread thread;
    // Time of the previous frame.
    private long lastFrameTime = 0L;
    // Minimum frame interval in milliseconds.
    private static int frameDelay = 40;

    /**
     * Filled with logo0 to logo5 by loadLogos and released when the intro ends.
     */
    private Image[] logoImages;
    // Background of the site screen.
    private static Image bgImage;

    // Values for the intro sequence table.
    private int[] steps = { 16, 14, 5, 1, -3, -2, 2 };
    // Values for the intro sequence table.
    private int[] speeds = { 18, 15, -2, 0 };

    public SplashCanvas(MIDlet midlet, Displayable next)
    {
        int[] levels = { 35, 88, 140 };
        int[] deltas = { 16, 12, 2, -8, -12 };
        int[][] sequence = {
                { 2, this.steps[6], 0, this.steps[6], 1, this.steps[6], 500 },
                { 2, this.steps[2], 0, this.steps[2], 1, this.steps[2], frameDelay },
                { 2, this.steps[1], 0, this.steps[1], 1, this.steps[1], frameDelay },
                { 2, this.steps[0], 0, this.steps[0], 1, this.steps[0], frameDelay, 2 },
                { -1, this.speeds[0], -1, this.speeds[0], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[0], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[1], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[2], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[3], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[0], -1, this.speeds[0], frameDelay },
                { -1, this.speeds[0], 5, this.speeds[1], 5, this.speeds[0], frameDelay, 1 },
                { -1, this.speeds[0], 5, this.speeds[2], 5, this.speeds[1], frameDelay },
                { 5, this.speeds[0], 5, this.speeds[3], 5, this.speeds[2], frameDelay },
                { 5, this.speeds[1], 5, this.speeds[0], 5, this.speeds[3], frameDelay },
                { 5, this.speeds[2], 5, this.speeds[1], 5, this.speeds[0], frameDelay },
                { 5, this.speeds[3], 5, this.speeds[2], 5, this.speeds[1], frameDelay },
                { 5, this.speeds[0], 5, this.speeds[3], 5, this.speeds[2], frameDelay },
                { 5, this.speeds[1], 5, this.speeds[0], 5, this.speeds[3], frameDelay },
                { 5, this.speeds[2], 2, this.steps[0], 5, this.speeds[0], frameDelay },
                { 5, this.speeds[3], 2, this.steps[1], 5, this.speeds[1], frameDelay },
                { 5, this.speeds[0], 2, this.steps[2], 5, this.speeds[2], frameDelay },
                { 5, this.speeds[1], 2, this.steps[3], 5, this.speeds[3], frameDelay },
                { 5, this.speeds[2], 2, this.steps[4], 5, this.speeds[0], frameDelay },
                { 5, this.speeds[3], 2, this.steps[5], 5, this.speeds[1], frameDelay },
                { 3, this.steps[0], 2, this.steps[6], 5, this.speeds[2], frameDelay },
                { 3, this.steps[1], 2, this.steps[6], 5, this.speeds[3], frameDelay },
                { 3, this.steps[2], 2, this.steps[6], 5, this.speeds[0], frameDelay },
                { 3, this.steps[3], 2, this.steps[6], 5, this.speeds[1], frameDelay },
                { 3, this.steps[4], 2, this.steps[6], 5, this.speeds[2], frameDelay },
                { 3, this.steps[5], 2, this.steps[6], 5, this.speeds[3], frameDelay },
                { 4, this.steps[0], 2, this.steps[6], 3, this.steps[6], frameDelay },
                { 4, this.steps[1], 2, this.steps[6], 3, this.steps[6], frameDelay },
                { 4, this.steps[2], 2, this.steps[6], 3, this.steps[6], frameDelay },
                { 4, this.steps[6], 2, this.steps[6], 3, this.steps[6], 1000 } };
        // Switched before the canvas becomes current so the first paint already covers the whole
        // screen.
        setFullScreenMode(true);
        this.midlet = midlet;
        this.next = next;
        screenWidth = 176;
        screenHeight = 208;
        // Loaded before the thread starts, so bgImage is ready for drawConfirm's site screen.
        this.loadLogos();
        // The canvas is made current before the thread starts, so run's repaints reach a visible
        // canvas.
        Display.getDisplay(this.midlet).setCurrent(this);
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void keyPressed(int keyCode)
    {
    }

    public final void keyReleased(int keyCode)
    {
    }

    public final void paint(Graphics graphics)
    {
        switch(phase)
        {
        case 0:
            // Any load failure is ignored; phase still moves to 1 and the images that failed stay
            // null.
            try
            {
                introImage = Image.createImage("/tbm/1.png");
                introImage2 = Image.createImage("/tbm/2.png");
                introImage3 = Image.createImage("/tbm/3.png");
                introImage4 = Image.createImage("/tbm/4.png");
            }
            catch (Exception e)
            {
            }

            phase = 1;
            // The loading paint draws nothing; the next repaint draws in phase 1.
            return;
        case 1:
            // The first intro screen is centered on black; the anchor 3 is HCENTER plus VCENTER.
            if(showingLogo)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, 3);
            }
            else if(animating)
            {
                // Each case both draws and frees the previous images so only the needed ones stay
                // in memory; frameCount counts the 2-second steps of run's loop.
                switch(frameCount)
                {
                case 0:
                    introImage = null;
                    introImage2 = null;
                    graphics.drawImage(introImage3, screenWidth / 2,
                            screenHeight / 2, 3);
                    break;
                case 1:
                    introImage3 = null;
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(introImage4, screenWidth / 2,
                            screenHeight / 2, 3);
                    break;
                case 2:
                    // Reached only from case 2, where frameCount is 2, so this draw always happens
                    // here.
                    if(frameCount != 50)
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(introImage4, screenWidth / 2,
                                screenHeight / 2, 3);
                    }
                    System.gc();
                    // Jumps the counter so run's following increment crosses its limit. Trace:
                    // paints at frameCount 0, 1 and 2, then 50 is set, run increments to 51, 51 >=
                    // 50 and animating becomes false, giving three screens of about 2 seconds
                    // each.
                    frameCount = 50;
                    introImage4 = null;
                    break;
                default:
                    break;
                }
            }
            else
            {
                // After the intro, the screen is cleared to black using the clip size, not the
                // stored screen size.
                graphics.setColor(0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            }
            break;
        default:
        }
    }

    /**
     * Synchronized so clearing the thread reference does not race with other synchronized callers.
     */
    private synchronized void stopThread()
    {
        if(this.thread != null)
        {
            this.thread = null;
        }

    }

    public final void run()
    {
        try
        {
            // 动画循环
            if(showingLogo)
            {
                // serviceRepaints blocks until paint returns, so the sleep starts only after the
                // first screen is on screen.
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(2000L);
                showingLogo = false;
            }
            
            while (animating)
            {
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(2000L);
                ++frameCount;
                // Tops up the frame time to at least frameDelay milliseconds since the previous
                // frame; skipped on the first pass, while lastFrameTime is still 0.
                long elapsed;
                if(this.lastFrameTime != 0L
                        && (elapsed = System.currentTimeMillis()
                                - this.lastFrameTime) < frameDelay)
                {
                    Thread.sleep(frameDelay - elapsed);
                }

                this.lastFrameTime = System.currentTimeMillis();
                // Also reached when paint's case 2 has already set frameCount to 50.
                if(frameCount >= 50)
                {
                    animating = false;
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Runs even when a sleep is interrupted, since every exception is caught and dropped
            // above.
            this.stopThread();
            if(this.next != null)
            {
                // The logos are released before the game starts, to free their memory.
                this.logoImages = null;
                GameMIDlet.instance.startGame();
            }

        }

    }

    private void loadLogos()
    {
        try
        {
            // gameLogo, logo51 and logo52 are loaded and dropped immediately; bg and the
            // logo0..logo5 set are kept.
            Image.createImage("/logo/gameLogo.png");
            bgImage = Image.createImage("/logo/bg.png");
            this.logoImages = new Image[6];

            // Loads logo0.png to logo5.png in order; a failure stops the loop and leaves the
            // remaining entries null.
            for(int i = 0; i < 6; ++i)
            {
                this.logoImages[i] = Image
                        .createImage("/logo/logo" + i + ".png");
            }

            Image.createImage("/logo/logo51.png");
            Image.createImage("/logo/logo52.png");
        }
        catch (Exception e)
        {
            // Only a message is printed; images loaded before the failure are kept.
            System.out.println("there is a error when init");
        }

    }

    /**
     * 确认退出反馈框
     */
    public static void drawConfirm(Graphics graphics, boolean showSite)
    {
        // MusicPlayer.stopMusic is called first, in both layouts.
        MusicPlayer.stopMusic();
        if(!showSite)
        {
            Font font;
            // Each label is centered (anchor 33, BOTTOM plus HCENTER) one "ok" width in from its
            // screen edge; the right label mirrors the left.
            int textWidth = (font = Font.getDefaultFont()).stringWidth("ok");
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            // Anchor 17 is TOP plus HCENTER, so the prompt's top sits half a font height above the
            // middle, centering one line.
            graphics.drawString("Xác nhận thoát", screenWidth / 2,
                    screenHeight / 2 - font.getHeight() / 2, 17);
            graphics.drawString("ok", textWidth, screenHeight, 33);
            graphics.drawString("ko", screenWidth - textWidth, screenHeight, 33);
        }
        else
        {
            Font font;
            // The width of the left label sizes both colored boxes, so the right box matches it
            // even if its own label differs.
            int textWidth = (font = Font.getDefaultFont())
                    .stringWidth("Xác nhận");
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(bgImage, 0, 0, 0);
            // A red box (0xFF0000) sits under the bottom-left label and a green box (0x00FF00)
            // under the bottom-right one, each one font height tall.
            graphics.setColor(16711680);
            graphics.fillRect(0, screenHeight - font.getHeight(), textWidth,
                    font.getHeight());
            graphics.setColor(65280);
            graphics.fillRect(screenWidth - textWidth,
                    screenHeight - font.getHeight(), textWidth, font.getHeight());
            graphics.setColor(16777215);
            // Three lines stacked one font height apart around the middle: with a font height of
            // 16 and a height of 208, their tops are at 80, 96 and 112.
            graphics.drawString("Rất nhiều trò chơi đặc sắc",
                    screenWidth / 2,
                    screenHeight / 2 - font.getHeight() * 3 / 2, 17);
            graphics.drawString("Đều có tại ", screenWidth / 2,
                    screenHeight / 2 - font.getHeight() / 2, 17);
            graphics.drawString("wap.portal.example", screenWidth / 2,
                    screenHeight / 2 + font.getHeight() / 2, 17);
            // Anchor 36 is BOTTOM plus LEFT and 40 is BOTTOM plus RIGHT, so the labels sit in the
            // two bottom corners over the boxes.
            graphics.drawString("Xác nhận", 0, screenHeight, 36);
            graphics.drawString("Thoát", screenWidth, screenHeight, 40);
        }
    }

    /**
     * Open the site link.
     */
    public static boolean openSite()
    {
        try
        {
            // A failing platformRequest lands in the catch block, which returns false.
            GameMIDlet.instance
                    .platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 处理退出按键
     */
    public static void handleExitKey(boolean showSite, int keyCode)
    {
        // In the plain prompt, -7 passes 2 to MainCanvas.setState and -6 exits; any other key does
        // nothing.
        if(!showSite)
        {
            if(keyCode == -7)
            {
                MainCanvas.setState((byte) 2);
            }

            if(keyCode == -6)
            {
                GameMIDlet.exitApp();
            }
        }
        else
        {
            // In the site layout, -6 exits only after openSite returns true, so a failed request
            // keeps the app running.
            if(keyCode == -6 && openSite())
            {
                GameMIDlet.exitApp();
            }

            // -7 exits at once, without opening the site.
            if(keyCode == -7)
            {
                GameMIDlet.exitApp();
            }
        }

    }
}
