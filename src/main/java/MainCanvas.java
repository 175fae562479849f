/*
 * Runs the game's screen flow. A static state byte chooses what paint draws each frame and how
 * keyPressed reacts. setState moves between states, records the previous one and resets the shared
 * counter idx, which serves as menu cursor, animation frame count or help page number depending on
 * the state. Most states queue draw commands into DrawQueue with a layer value instead of drawing
 * directly, and drawSprites at the end of paint sorts that queue by layer, renders it and empties
 * it. Held keys are kept as a bitmask for isKeyHeld, and hiding the canvas parks the game in state
 * 100 until a key press resumes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Canvas {
    /**
     * Set by the constructor to the canvas being built, so static code can reach the live
     * instance.
     */
    static MainCanvas instance;
    GameLevel main;
    private static Font SMAL_PLAIN;
    private MusicPlayer sound = new MusicPlayer();
    private boolean paused = false;

    /**
     * Besides the named constants, literal values select screens in paint and keyPressed: 1
     * loadingMenu, 6 drawHelpScreen, 8 drawLoadMenu, 10 dialog, 14 and 15 curtain transitions, 16
     * stage entry walk, 19 music prompt, 21, 88, 89, 99, and 100 while hidden.
     */
    static byte state;
    public static final byte GAME_SPLASH     = -3;
    private static final byte DEMO_MENU       = -2;
    public static final byte LOGO            = -1;
    static final byte TITLE = 0;
    static final byte MAIN_MENU = 2;
    static final byte GAME_MENU = 3;
    private static final byte HELP_PAGES = 5;
    public static final byte GAME_PLAY   = 7;
    private static final byte PAUSED = 9;
    private static final byte ENDING = 18;
    private static final byte EXIT_CONFIRM = 20;

    /**
     * Written by setState; the back keys on HELP_PAGES and state 6 return here, so those screens
     * work from both the main menu and the game menu.
     */
    private static byte previousState;

    /**
     * Meaning depends on state: selected entry in the menus, frame counter in splash, loading,
     * curtain and scrolling screens, page number in HELP_PAGES.
     */
    private static int idx;
    private int pageCount;
    private int lastKeyPressed;
    /**
     * One bit per key from keyToMask, set on press and cleared on release.
     */
    private static int kpress;
    // key that was held when the canvas got hidden, released again on resume
    private int down = 1000;
    private boolean wasPaused = false;
    /**
     * -50 marks that no state is saved; hideNotify overwrites it only when the state is not
     * already 100.
     */
    private byte prevState = -50;

    /**
     * Saves the running state in prevState and switches to state 100 with music stopped. The state
     * != 100 guard keeps a second hide from overwriting prevState with 100, which would make the
     * resume key restore the hidden screen itself. The held key is kept in down so the resume path
     * can release it.
     */
    public final void hideNotify()
    {
        if (ActivationScreen.activated) return;

        down = lastKeyPressed;//store last pressed key
        lastKeyPressed = 0;
        if(state != 100)prevState = state;
        state = 100;
        MusicPlayer.stopMusic();
    }
    private byte data[][] = {{0}};
    /**
     * Only clears the last key; the game stays in state 100 until keyPressed sees a key there.
     */
    public final void showNotify()
    {
        if (ActivationScreen.activated) return;

        lastKeyPressed = 0;
    }
    /**
     * texts holds one batch with one entry, so loadText and drawDialogText work only while batch
     * and idkey index inside that table.
     */
    static
    {
        SMAL_PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);

        state = 0;
        previousState = 0;
        idx = 0;
        texts = (new String[][]
        {
            {
                "gamesite.example"
            }
        });
    }

    /**
     * Every screen position below assumes the full 176x208 area that full-screen mode gives.
     */
    public MainCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        main = new GameLevel();
    }

    /**
     * Resetting idx here lets each new screen start with its cursor on the first entry or its
     * animation at frame 0. The two places that assign state directly, the exit confirm and the
     * resume from state 100, skip this and keep idx and previousState unchanged.
     */
    public static void setState(byte level)
    {
        if(level == PAUSED)
            MusicPlayer.stopMusic();
        idx = 0;
        previousState = state;
        state = level;
    }
    /**
     * Image indices handed to DrawQueue; the other image numbers in the draw calls are passed as
     * bare literals.
     */
    private static final int DRW_STICK = 62;
    private static final int DRW_MEN_MENU = 63;
    private static final int DRW_MEN_MENU_ARROW = 64;
    private static final int DRW_MEN_STICK = 65;
    private static final int DRW_CORNER = 66;
    private static final int DRW_COMBO_NUMBER = 68;
    private static final int DRW_DIALOG = 69;

    private static String texts[][];
    private static final String helps[] =
    {
        "Âm nhạc ", "Bản quyền tất cả",
        "để trượt đi", "Mở âm nhạc?",
        "Tạm dừng", "Âm nhạc ",
        "Bản quyền tất cả", "Đột Kích",
        "Đóng", "Đột Kích",
        "Âm nhạc ", "Bản quyền tất cả",
        "Đột Kích", "Xác nhận trở về menu chính",
        "Trò chơi tạm dừng", "Cập kỹ năng duy trì.",
        "<Email>",  "www.gamesite.example", "[ Thông tin trò chơi ]",
        "player@mail.example"
    };
    private static String opts[] =
    {
        "Nhấn phím bất kì", "Xác nhận",
        "Nhấn phím bất kì tiếp tục","Phím 2/8:",
        "gamesite.example", "Hướng dẫ thao tác",
        "Phím 4/6:", "<Wapsite>",
        "Phím trái: Mở menu", "Phím phải: Trở về",
        "Tiến    lên nào!", "Phím 8: ",
        "Lật trang xem tiếp","Phím 2: ",
        "Sang phải", "  ",
        "<Tên trò chơi>", "Phím 5: Công kích",
        "< Tại menu trò chơi >", " ",
        "Cài đặt", "<Bản quyền>",
        "Phím *: Đổi vũ khí", "Sang trái",
        "Phím phải: Tạm dừng",
    };
    private static int textLine;
    private static int currentLine;
    static byte batch;
    static byte idkey;
    private static String cuts;
    private boolean moveText_;

    /**
     * While the activation screen is up it paints alone and the draw queue is left untouched.
     */
    protected final void paint(Graphics g)
    {
        if(ActivationScreen.activated)
        {
            ActivationScreen.paint(g);
            return;
        }
        g.setFont(SMAL_PLAIN);
        System.out.println("Lên / xuống lựa chọn"+state);
        switch(state)
        {
        case GAME_SPLASH:
            updateSplash(GAME_SPLASH);
            break;
        case DEMO_MENU:
            updateSplash(DEMO_MENU);
            break;
        case LOGO:
            updateSplash(LOGO);
            break;
        case TITLE:
            drawTitle();
            break;
        case 1:
            loadingMenu(g);
            break;
        case MAIN_MENU:
            drawOptionMenu(MapScene.cameraX, MapScene.cameraY, 0);
            break;
        case GAME_MENU:
            drawSettingsMenu(MapScene.cameraX, MapScene.cameraY, 2000);
            break;
        case HELP_PAGES:
            drawHelpPages(MapScene.cameraX, MapScene.cameraY);
            break;
        case 6:
            drawHelpScreen(g, MapScene.cameraX, MapScene.cameraY);
            break;
        case GAME_PLAY:
            // Only GAME_PLAY advances the world; states 10, 14 and 16 render it without calling
            // updateWorld.
            main.updateWorld();
            main.render(g, true);
            break;
        case 8:
            drawLoadMenu(MapScene.cameraX, MapScene.cameraY, 2000);
            break;
        case PAUSED:
        {
            // Drawn straight to Graphics: anchor 17 is HCENTER|TOP and 40 is RIGHT|BOTTOM, so the
            // second string sits in the bottom-right corner.
            g.setColor(0xFFFFFF);
            String text = "Ok";
            g.setColor(0x0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString(text, 88, 104, 17);
            g.drawString("Nhảy lên", 176, 208, 40);
            paused = false;
            break;
        }
        case 10:
            main.render(g, true);
            drawDialogText(MapScene.cameraX, MapScene.cameraY);
            break;
        // Opening curtain: two panels on layer 2000 shrink toward the screen edges by 4 px a
        // frame. Shift binds looser than minus, so the width is 88 - ((idx - 1) << 2): 92 at idx
        // 0, 88 at idx 1, 0 at idx 23; at idx 24 the stage starts.
        case 14:
            main.render(g, false);
            if(idx < 24)
            {
                DrawQueue.addRect((byte) 1, MapScene.cameraX, MapScene.cameraY, 88 - (idx - 1 << 2), 208, true, 20, 0, HELP_MENU_DRAW_LAYER);
                DrawQueue.addRect((byte) 1, MapScene.cameraX + 88 + (idx - 1 << 2), MapScene.cameraY, 88 - (idx - 1 << 2), 208, true, 20, 0, HELP_MENU_DRAW_LAYER);
            } else
            if(main.stageId == 0)
            {
                main.enterStage(0);
            } else
            {
                setState(GAME_PLAY);
            }
            idx++;
            break;
        case 15:
            // Closing curtain, drawn with the same panel math at the origin after the camera is
            // reset.
            MapScene.resetCamera(0, 0);
            if(idx < 24)
            {
                DrawQueue.addRect((byte) 1, MapScene.cameraX, MapScene.cameraY, 88 - (idx - 1 << 2), 208, true, 20, 0, HELP_MENU_DRAW_LAYER);
                DrawQueue.addRect((byte) 1, MapScene.cameraX + 88 + (idx - 1 << 2), MapScene.cameraY, 88 - (idx - 1 << 2), 208, true, 20, 0, HELP_MENU_DRAW_LAYER);
            } else
            {
                // Runs once the curtain is done. With no lives left, the game goes to the continue
                // menu (state 8). After stageId 7 the ending title comes next. Otherwise the
                // next stage is loaded.
                if(main.player.health <= 0)
                {
                    // setState has already reset idx, so the break skips the trailing increment
                    // without losing anything.
                    setState((byte) 8);
                    break;
                }
                if(main.stageId == 7)
                {
                    setState(ENDING);
                } else
                if(main.stageId == 0 && ActivationScreen.endTrial())
                {
                    // Stage 0 is the trial: the activation screen takes over until it is answered.
                    break;
                } else
                {
                    main.stageId++;
                    main.saveProgress();
                    setState((byte) 1);
                    // setState set idx to 0; -1 cancels the idx++ below so loadingMenu starts
                    // counting from 0.
                    idx = -1;
                }
            }
            idx++;
            break;
        // Stage entry walk for stages 0 to 4: the player is forced to face right in state 21 each
        // frame until x passes 25. Stage 4 then enters stage 7 and the others go to play, and in
        // both cases the player is set to state 9.
        case 16:
            switch (main.stageId)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                main.player.facingLeft = false;
                if(main.player.state != 21)
                    main.player.setState((byte) 21);
                if(main.player.x > 25)
                {
                    if(main.stageId == 4)
                    {
                        main.enterStage(7);
                    } else
                    {
                        setState(GAME_PLAY);
                    }
                    PlayerSprite.hasStarted = false;
                    main.player.setState((byte) 9);
                }
                break;
            default:
                break;
            }

            main.player.update();
            // Pins the camera's x to 0 while keeping its y, so the walk happens against a still
            // scene.
            MapScene.resetCamera(0, MapScene.cameraY);
            main.render(g, true);
            break;
        // The text slides down 5 px a frame and stops at y 104 (idx 21 gives 105, capped to 104).
        // When idx reaches 26 the main menu follows.
        case ENDING:
            drawBackground(0);
            if(++idx > 25)
            {
                setState(MAIN_MENU);
                break;
            }
            DrawQueue.addText((byte) 4, "[Trò chơi trợ giúp]", 88, Math.min(idx * 5, 104), 17, 0xFFFFFF, 0);
            break;
        case 19:
            drawBackground(0);
            // Layer 10 keeps the prompt above the layer-0 background queued just before.
            DrawQueue.addImage(DRW_DIALOG, 75, 121, 20, (byte) 0, 10);
            DrawQueue.addText((byte) 4, "Phím trái: Xác nhận", 88, 157, 17, 0xFFFFFF, 10);
            DrawQueue.addText((byte) 4, "Phím 6: ", 10, 202, 36, 0xFFFFFF, 10);
            DrawQueue.addText((byte) 4, "Ko", 166, 202, 40, 0xFFFFFF, 10);
            break;
        case EXIT_CONFIRM:
            SplashCanvas.drawConfirm(g, false);
            break;
        case 21:
            SplashCanvas.drawConfirm(g, true);
            break;
        // States 88 and 89 paint the same screen; only their key handling differs.
        case 88:
            g.setFont(SMAL_PLAIN);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("Phím 4: ", 88, 104, 33);
            g.drawString("Trò chơi kết thúc", 0, 208, 36);
            g.drawString("Nhảy lên", 176, 208, 40);
            break;
        case 89:
            g.setFont(SMAL_PLAIN);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("Phím 4: ", 88, 104, 33);
            g.drawString("Trò chơi kết thúc", 0, 208, 36);
            g.drawString("Nhảy lên", 176, 208, 40);
            break;
        case 99:
            g.setColor(0);
            g.fillRect(0, 80, 208, 40);
            g.setColor(0xFFFFFF);
            g.drawString("translator", 88, 112, 33);
            break;
        // Painted on every frame while hidden, and each frame stops the music again.
        case 100:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString("< Trong trò chơi >", 88, 84, 33);
            MusicPlayer.stopMusic();
            g.drawString("Mở", 88, 104, 33);
            break;
        default:
            break;
        }
        // Runs for every state, so entries queued by the helpers above are drawn in this same
        // frame.
        drawSprites(g);
    }

    /**
     * move gives the stick image's y offset per frame; once idx passes the last index the final
     * 204 holds. After idx exceeds 11 the caption blinks: frameCount % 4 of 0 or 1 gives 0 and
     * shows it, 2 or 3 hides it.
     */
    private void drawTitle() {
        int x = MapScene.cameraX;
        int y = MapScene.cameraY;
        DrawQueue.addImage(61, x, y, 20, (byte) 0, 0);
        short[] move = {0, 50, 120, 215, 204, 195, 204, 214, 204, 200, 204};
        DrawQueue.addImage(DRW_STICK, x + 7, y + move[Math.min(idx, move.length - 1)], 36, (byte)0, 1);
        if(++idx > move.length && (GameMIDlet.frameCount%4)/2==0)
            DrawQueue.addText((byte) 4, "<Việt hóa>", x + 88, y + 208 - 40, 17, 0xFFFFFF, 1);
    }

    /**
     * Spreads level loading across frames: steps 0, 1 and 2 run at idx 4, 8 and 12, and idx 17
     * starts the opening curtain. The bar fill is 6 * idx px wide, 96 px at idx 16, which fits the
     * 99 px inner box. The bar is centred on 88 and sits 30 px above the bottom.
     */
    private void loadingMenu(Graphics g) {
        switch(idx)
        {
            case 4:
                main.loadStep((byte) 0);
                break;
            case 8:
                main.loadStep((byte) 1);
                break;
            case 12:
                main.loadStep((byte) 2);
                break;
            case 17:
                setState((byte) 14);
                drawSprites(g);
                return;
            default:
                break;
        }
        drawBackground(0);
        int x = MapScene.cameraX + 88 - 51;
        int y = MapScene.cameraY + 208 - 30;
        // progress bar frame, inner area and fill
        DrawQueue.addRect((byte) 1, x, y, 102, 11, true, 20, 0xFFFFFF, 0);
        DrawQueue.addRect((byte) 1, x + 1, y + 1, 99, 8, false, 20, 0, 0);
        DrawQueue.addImageRegion(17, x + 3, y + 3, 0, 0, 6 * idx, 5, 20, (byte) 0, 0);
        idx++;
    }
    /**
     * Three entries on layer z; ay picks each entry's row in the sprite strips. The selected one
     * uses a 17 px row from the arrow strip, the rest 13 px rows from the plain strip. For example
     * idx 1 draws row 2 from source y 34 at y0 - 20. The GAME_MENU cursor wraps over 0 to 2 to
     * match.
     */
    private static void drawSettingsMenu(int x, int y, int z)//gia tri vi tri x,y
    {
        DrawQueue.addRect((byte) 1, x, y, 176, 208, true, 20, 0, z);

        int x0 = x + 88;
        int y0 = y + 104;

        DrawQueue.addImage(DRW_MEN_STICK, x0, y0, 3,(byte) 0, z);
        int ay[] = {1, 2, 5};
        int length = ay.length;
        for(int i = 0; i < length; i++)
        {
            if(idx == i)
                DrawQueue.addImageRegion(DRW_MEN_MENU_ARROW, x0, y0 - 40 + i * 20, 0, 17 * ay[i] , 75,17, 17, (byte)0, z);
            else
                DrawQueue.addImageRegion(DRW_MEN_MENU, x0, y0 - 40 + i * 20 + 2, 0, 13 * ay[i], 60, 13, 17, (byte)0, z);
        }
    }
    /**
     * The loop runs to length - 1, so two entries are shown (rows 1 and 5), matching state 8's
     * cursor, which toggles between 0 and 1.
     */
    private static void drawLoadMenu(int x, int y, int z)//gia tri vi tri x,y
    {
        DrawQueue.addRect((byte) 1, x, y, 176, 208, true, 20, 0, z);

        int x0 = x + 88;
        int y0 = y + 104;

        DrawQueue.addImage(DRW_MEN_STICK, x0, y0, 3,(byte) 0, z);
        int ay[] = {1, 5,6};
        int length = ay.length;
        for(int i = 0; i < length - 1; i++)
        {
            if(idx == i)
                DrawQueue.addImageRegion(DRW_MEN_MENU_ARROW, x0, y0 - 40 + i * 20, 0, 17 * ay[i] , 75,17, 17, (byte)0, z);
            else
                DrawQueue.addImageRegion(DRW_MEN_MENU, x0, y0 - 40 + i * 20 + 2, 0, 13 * ay[i], 60, 13, 17, (byte)0, z);
        }
    }

    /**
     * Six entries from 70 px above the centre, 20 px apart, over background image 19. Their order
     * must match the idx cases in keyPressed's MAIN_MENU branch.
     */
    private static void drawOptionMenu(int x, int y, int z)
    {
        DrawQueue.addImage(19, x,y, 20,(byte) 0, 0);
        int x0 = x + 88;
        int y0 = y + 104;

        DrawQueue.addImage(DRW_MEN_STICK, x0, y0, 3,(byte) 0, z);
        byte[] ay0 = {0,1,2,7,4,6};
        int length = ay0.length;
        for(int i = 0; i < length ; i++)
        {
            if(idx == i)
                DrawQueue.addImageRegion(DRW_MEN_MENU_ARROW, x0, y0 - 50 - 20 + i * 20, 0, 17 * ay0[i] , 75,17, 17, (byte)0, z);
            else
                DrawQueue.addImageRegion(DRW_MEN_MENU, x0, y0 - 50 - 20 + i * 20 + 2, 0, 13 * ay0[i], 60, 13, 17, (byte)0, z);
        }

    }
    private static final int HELP_MENU_DRAW_LAYER = 2000;
    /**
     * Layer 0 puts this full-screen rectangle under everything else queued in the frame.
     */
    private static void drawBackground(int bgColor)
    {
        DrawQueue.addRect((byte) 1, MapScene.cameraX, MapScene.cameraY, 176, 208, true, 20, bgColor, 0);
    }
    /**
     * Splash screens time out after 19 frames by calling keyPressed(48), so waiting and pressing a
     * key follow the same path, including the image release. GAME_SPLASH builds image 20 in three
     * parts: the top strip at once, the lower left from frame 2, and the lower right sliding in 19
     * px a frame. idx 3 puts it at x 176 and idx 8 stops it at 81. DEMO_MENU has no case here, so
     * nothing is queued for it.
     */
    private void updateSplash(int level)
    {

        switch(level)
        {
        case MainCanvas.GAME_SPLASH:
            if(++idx < 20)
            {
                drawBackground(0xffffff);
                DrawQueue.addImageRegion(20, 0, 0 , 0,  0, 176, 94, 20, (byte)0, 20);

                if(idx > 1)
                    DrawQueue.addImageRegion(20, 0, 94,  0, 94, 81, 114, 20, (byte)0, 20);

                if(idx > 2)
                    DrawQueue.addImageRegion(20, Math.max(81, 176 - 19 * (idx - 3)), 94, 81, 94, 95, 95, 20, (byte)0, 20);

                return;
            }
            keyPressed(48);
            return;

        case MainCanvas.LOGO:
            if(++idx < 20)
            {
                drawBackground(0xffffff);
                DrawQueue.addImage(60, 88, 104, 3, (byte)0, 20);
                return;
            }
            keyPressed(48);
            break;

        default:
            break;
        }
    }

    /**
     * Black rectangle plus the same corner image at each corner; transform values 0 to 3 and the
     * anchors place each copy against its own corner.
     */
    private static void drawFrame(int x, int y, int z)
    {
        DrawQueue.addRect((byte) 1, x, y, 176, 208, true, 20, 0, z);

        DrawQueue.addImage(DRW_CORNER, x, y, 20, (byte)0, z);
        DrawQueue.addImage(DRW_CORNER, x + 176, y, 24, (byte)1, z);//2
        DrawQueue.addImage(DRW_CORNER, x, y + 208, 36, (byte)2, z);//3
        DrawQueue.addImage(DRW_CORNER, x + 176, y + 208, 40, (byte)3, z);//4
    }
    /**
     * Scrolling text: line i is drawn at screenHeight - 2 * idx + 20 * i, so the list rises 2 px a
     * frame. With 18 entries in helps, idx resets after (screenHeight + 360) / 2 + screenHeight /
     * 3 frames and the scroll starts again from the bottom.
     */
    private void drawHelpScreen(Graphics g,int x, int y)
    {
        drawFrame(x, y, 1);

        int x0 = x + 88;
        for(int i = 0; i < helps.length ; i++)
        {
            DrawQueue.addText((byte) 4, helps[i], x0, y + (SplashCanvas.screenHeight - (idx<<1)) + i*20, 17, 0xFFFFFF, 1);
        }
        if(++idx > ( SplashCanvas.screenHeight + helps.length * 20)/2+ (SplashCanvas.screenHeight/3) )//khoang cach
            idx = 0;
        DrawQueue.addText((byte) 4, "Nhảy lên", x + 176 - 5 - 3, y + 208, 40, 0xFFFFFF, 3000);
    }

    /**
     * With 25 entries in opts, pageCount is 24 / 6 + 1 = 5, and the last page holds one line. An
     * out-of-range idx is wrapped, for example -1 becomes (-1 + 5) % 5 = 4. Each arrow appears
     * only when a page exists in that direction. pageCount is also read by keyPressed to limit
     * paging.
     */
    private void drawHelpPages(int x, int y)
    {
        drawFrame(x, y, 3000);
        // six lines per page
        pageCount = (opts.length - 1) / 6 + 1;
        if(idx >= pageCount || idx < 0)
            idx = (idx + pageCount) % pageCount;
        int first = idx * 6;
        DrawQueue.addText((byte) 4, "Không có lưu trữ", x + 88 + 1, y + 30, 17, 0xFFFFFF, 3000);
        for(int i = 0; i < 6 && first + i < opts.length; i++)
        {
            DrawQueue.addText((byte) 4, opts[first + i], x + 88, y + 55 + i * 20, 17, 0xFFFFFF, 3000);
        }
        if(idx != 0)
            DrawQueue.addText((byte) 4, "<<", x + 88 - 1, y + 180, 24, 0xFFFFFF, 3000);
        if(idx != pageCount - 1)
            DrawQueue.addText((byte) 4, ">>", x + 88 + 1, y + 180, 20, 0xFFFFFF, 3000);
        DrawQueue.addText((byte) 4, "Nhảy lên", x + 176 - 5 - 3, y + 208, 40, 0xFFFFFF, 3000);
    }

    /**
     * Starts the current string with nothing revealed and the view at its first character.
     */
    static void loadText()//load text tu mang text
    {
        cuts = texts[batch][idkey];
        textLine = 0;
        currentLine = 0;
    }

    /**
     * Typewriter dialog: one more character of cuts is revealed per frame, up to a 16-character
     * window from textLine, in rows of 8. A select press sets moveText_, and the next frame uses
     * it once. A finished string moves to the next one, or to play after the last. A window still
     * revealing jumps to its end, and a full window scrolls so the next 16 characters start at
     * currentLine. For a 20-character string: reveal 0 to 16, press, then 16 to 20, press, then
     * next string.
     */
    private void drawDialogText(int x, int y)
    {
        if(moveText_)//only one time
        {
            moveText_ = false;
            int nLines = cuts.length();
            if(currentLine >= nLines)
            {
                if(idkey >= texts[batch].length - 1)
                {
                    setState(GAME_PLAY);
                    return;
                }
                idkey++;//show next
                loadText();
            }
            else
            if(currentLine < textLine + 16)
                currentLine =  Math.min(textLine + 16, nLines);
            else
                textLine = currentLine;
        }
        int i1 = 30000;
        int y0 = y + 208;
        DrawQueue.addImage(67, x, y0, 36, (byte) 0, i1);
        // Source x alternates between 0 and 12 every two frames, giving a blinking marker.
        DrawQueue.addImageRegion(DRW_COMBO_NUMBER, x + 155, y0 - 9, 12 * (GameMIDlet.frameCount % 4 / 2), 0, 12,13, 36, (byte)0, i1);
        int i = textLine;
        int i10 = 0;
        int i2;
        // do-while draws at least one row, an empty one right after loadText.
        do
        {
            i2 = Math.min(i + 8,currentLine);
            DrawQueue.addText((byte) 4, cuts.substring(i, i2), x + 20, y + 208 - 44 + i10 * 18, 20, 0xFFFFFF, i1);
            i = i2;
            i10++;
        } while(i2 < currentLine);
        if(currentLine < Math.min(textLine + 16, cuts.length()))
            currentLine++;
    }

    public final void keyReleased(int key)
    {
        if(ActivationScreen.activated)
        {
            ActivationScreen.clearKey();
            return;
        }
        // A key with no mask bit gives 0 here, which leaves kpress unchanged.
        kpress &= ~keyToMask(key);
        switch(state)
        {
        default:
            break;

        case GAME_PLAY:
            main.updatePlayer();
            break;
        }
    }
    /**
     * Insertion sort of the first head entries of drawOrder by layer, lowest first, so higher
     * layers end up on top. The strict < keeps entries with equal layers in the order they were
     * queued. Resetting head empties the queue for the next frame.
     */
    private
    void drawSprites(Graphics g)
    {
        for(int i = 1; i < DrawQueue.head; i++)
        {
            if(DrawQueue.layer[DrawQueue.drawOrder[i]] < DrawQueue.layer[DrawQueue.drawOrder[i - 1]])
            {
                int j = DrawQueue.drawOrder[i];
                int k = i - 1;
                do
                    DrawQueue.drawOrder[k + 1] = DrawQueue.drawOrder[k];
                while(--k >= 0 && DrawQueue.layer[j] < DrawQueue.layer[DrawQueue.drawOrder[k]]);
                DrawQueue.drawOrder[k + 1] = j;
            }
        }

        for(int j = 0; j < DrawQueue.head; j++)
            DrawQueue.drawEntry(g, DrawQueue.drawOrder[j]);

        DrawQueue.head = 0;
    }

    /**
     * Codes 48 to 57 are the digit keys; the negative codes are paired with them below (-1 with 2,
     * -2 with 8, -3 with 4, -4 with 6, -5 with 5), while -6 and -7 stand alone.
     */
    public final void keyPressed(int key)
    {
        if(ActivationScreen.activated)
        {
            ActivationScreen.setKey(key);
            return;
        }
        lastKeyPressed = key;
        int k = lastKeyPressed;

        kpress |= keyToMask(k);
        switch(state)
        {
        case GAME_SPLASH:
            DrawQueue.releaseImage(20);
            setState(LOGO);
            return;
        case LOGO:
            DrawQueue.releaseImage(60);
            setState(TITLE);
            return;
        case TITLE:
            setState(MAIN_MENU);
            return;
        // Entries 0 to 5 follow drawOptionMenu's order; the cursor wraps in both directions.
        case MAIN_MENU:
            switch (key) {
            case -6:
            case -5:
            case 53:
                switch (idx) {
                case 0:
                    DrawQueue.releaseImage(19);
                    main.stageId=0;
                    setState((byte) 1);
                    break;
                case 1:
                    DrawQueue.releaseImage(19);
                    main.loadProgress();
                    setState((byte) 1);
                    break;
                case 2:
                    setState(HELP_PAGES);
                    break;
                case 3:
                    if(SplashCanvas.openSite())
                        GameMIDlet.exitApp();
                    break;
                case 4:
                    setState((byte) 6);
                    break;
                case 5:
                    // Assigned directly, so idx and previousState keep the menu position.
                    state = EXIT_CONFIRM;
                    return;
                default:
                    break;
                }
                break;

            case -2:
            case 56:
                if(idx<5)idx++;
                else idx=0;
                break;
            case -1:
            case 50:
                if(idx>0)idx--;
                else idx=5;
                break;

            default:
                break;
            }
            break;

        case GAME_MENU:
            switch (key) {
            // Only -6 confirms here; -5 and 53 are accepted and ignored.
            case -6:
                switch (idx)
                {
                case 0:
                    setState(GAME_PLAY);
                    break;
                case 1:
                    setState(HELP_PAGES);
                    break;
                case 2:
                    setState((byte) 88);
                    break;
                default:
                    break;
                }
                break;
            case -5:
            case 53:
                break;
            case -2:
            case 56:
                if(idx<2)idx++;
                else idx=0;
                break;
            case -1:
            case 50:
                if(idx>0)idx--;
                else idx=2;
                break;
            default:
                break;
            }
            break;

        case 4:
            return;

        case HELP_PAGES:
            switch (key) {
            case -7:
            case -5:
                idx = 0;
                setState(previousState);
                break;
            case -6:
                break;
            case -4:
            case 54:
                if(idx < pageCount - 1)
                    idx++;
                break;
            case -3:
            case 52:
                if(idx > 0)
                    idx--;
                break;
            default:
                break;
            }
            break;

        case 6:
            switch (key) {
            case -7:
            case -5:
                setState(previousState);
                break;
            default:
                break;
            }
            break;

        case GAME_PLAY:
            // The key reaches the game logic before the soft keys switch to the pause or game
            // menu.
            main.handlePlayerAction(key);
            switch (key) {
            case -7:
                setState(PAUSED);
                break;
            case -6:
                setState(GAME_MENU);
                break;
            default:
                break;
            }
            break;

        // Two choices: 0 reloads the current stageId through the loading screen, 1 goes to state
        // 89.
        case 8:
            switch (key) {
            case -6:
            case -5:
            case 53:
                switch (idx) {
                case 0:
                    setState((byte) 1);
                    break;
                case 1:
                    setState((byte) 89);
                    break;
                default:
                    break;
                }
                break;
            case -2:
            case 56:
                idx = idx + 1 >= 2 ? 0 : idx + 1;
                break;
            case -1:
            case 50:
                idx = idx - 1 <= -1 ? 1 : idx - 1;
                break;
            default:
                break;
            }
            break;

        case PAUSED:
            switch (key) {
            case -7:
                setState(GAME_PLAY);
                break;
            default:
                break;
            }
            break;

        case 10:
            switch (key) {
            case -5:
            case 53:
                // Setting the flag lets drawDialogText advance once per press, on the next paint.
                switch (lastKeyPressed) {
                case -5:
                case 53:
                    moveText_ = true;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;

        case 19:
            switch (lastKeyPressed) {
            case -7:
                MusicPlayer.isMusic=false;
                setState(GAME_SPLASH);
                break;
            case -6:
            case -5:
            case 53:
                MusicPlayer.isMusic=true;
                setState(GAME_SPLASH);
                break;
            default:
                break;
            }
            break;

        case EXIT_CONFIRM:
            SplashCanvas.handleExitKey(false, key);
            return;
        case 21:
            SplashCanvas.handleExitKey(true, key);
            return;

        // -7 goes back to the game menu. -6 quits to the main menu, releasing all images and
        // resetting the camera first, so the menu starts from a clean state.
        case 88:
            switch (key) {
            case -7:
                setState(GAME_MENU);
                return;
            case -6:
                setState(MAIN_MENU);
                DrawQueue.releaseAllImages();
                MapScene.resetCamera(0,0);
                if(sound != null)
                {
                    return;
                }
                break;
            default:
                return;
            }
            break;

        case 89:
            switch (key) {
            case -7:
                setState((byte) 8);
                break;
            case -6:
                setState(MAIN_MENU);
                DrawQueue.releaseAllImages();
                MapScene.resetCamera(0,0);
                if(sound != null)
                {
                    break;
                }
                break;
            default:
                break;
            }
            break;

        case 99:
            switch (key) {
            case -6:
                setState(MAIN_MENU);
                break;
            default:
                break;
            }
            break;

        // Any key resumes. The saved state is restored directly, keeping its idx. keyReleased then
        // clears the held bit recorded at hide time; with the initial 1000 keyToMask gives 0, so
        // nothing is cleared.
        case 100:
            // resume the state that was active before the canvas got hidden
            state = prevState;
            keyReleased(down);
            prevState = -50;
            wasPaused = false;
            return;

        default:
            break;
        }
    }

    /**
     * One distinct bit per key: the seven negative codes use bits 0 to 6, though not in code order
     * (-5 gets 64, -6 16, -7 32). Digits '0' to '9' use 128 << (key - 48), so 53 gives 4096. Any
     * other code gives 0.
     */
    private static int keyToMask(int key)
    {
        switch(key)
        {
        case -1: // '\uFFFF'
            return 1;

        case -2: // '\uFFFE'
            return 2;

        case -3: // '\uFFFD'
            return 4;

        case -4: // '\uFFFC'
            return 8;

        case -5: // '\uFFFB'
            return 64;

        case -6: // '\uFFFA'
            return 16;

        case -7: // '\uFFF9'
            return 32;
        }
        switch(key)
        {
        case 48: // '0'
            return 128;

        case 49: // '1'
            return 256;

        case 50: // '2'
            return 512;

        case 51: // '3'
            return 1024;

        case 52: // '4'
            return 2048;

        case 53: // '5'
            return 4096;

        case 54: // '6'
            return 8192;

        case 55: // '7'
            return 16384;

        case 56: // '8'
            return 32768;

        case 57: // '9'
            return 65536;
        }
        return 0;
    }


    /**
     * False for any key that keyToMask does not map, since its mask is 0.
     */
    public static boolean isKeyHeld(int key)
    {
        return (kpress & keyToMask(key)) != 0;
    }
}
