import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas.  It runs the game loop on its own thread:
 * <p>
 * <ul>
 *   <li>splash screen, sound prompt and title screen</li>
 *   <li>main menu, options, best-score statistics and text screens</li>
 *   <li>level intro, play, level-complete and game-over sequences</li>
 *   <li>keyboard / D-pad / soft-key input routed to {@link SpinWheelScreen}</li>
 * </ul>
 * The loop state lives in locals of {@code run()}; the work is
 * delegated to the sub-systems ({@link Menu}, {@link Avatar},
 * {@link Obstacles}, {@link LaneBoard}, {@link HudRenderer}).
 */
public final class GameScreen extends FullCanvas implements Runnable {

    /** Parent MIDlet — used to call {@code destroyApp()} and {@code notifyPaused()}. */
    private darklightMIDlet midlet = null;

    /** Off-screen buffer onto which all rendering is drawn before being blitted to screen. */
    private Image buffer = null;

    /** {@code true} while the game loop is running. */
    private boolean running;

    /** Set when soft-right is pressed during a level; opens the pause menu. */
    private boolean pauseRequested;

    /**
     * {@link Menu} definitions passed to {@code Menu.load()}: one table per
     * screen, one row per item.
     */
    private static final byte[][][] menuTables = {
        { {0,  0,  1,  -1, -1, -1, -1, -1},  // 0: sound prompt
          {1,  1,  2,  -1, -1, -1, -1, -1},
          {0,  1,  3,  -1, -1, -1, -1, -1},
          {0,  5,  8,  -1, -1, -1, -1, -1} },
        { {0,  0,  10, -1, -1, -1, -1, -1},  // 1: main menu
          {1,  1,  11, -1, -1, -1, -1, -1},
          {0,  2,  12, 38, 39, -1, 1,  2},
          {0,  1,  13, -1, -1, -1, -1, -1},
          {0,  1,  14, -1, -1, -1, -1, -1},
          {0,  1,  15, -1, -1, -1, -1, -1},
          {0,  4,  16, -1, -1, -1, -1, -1},
          {0,  5,  17, -1, -1, -1, -1, -1} },
        { {0,  0,  40, -1, -1, -1, -1, -1},  // 2: exit confirmation
          {1,  1,  41, -1, -1, -1, -1, -1},
          {0,  1,  42, -1, -1, -1, -1, -1},
          {0,  4,  46, -1, -1, -1, -1, -1},
          {0,  5,  47, -1, -1, -1, -1, -1} },
        { {0,  0,  18, -1, -1, -1, -1, -1},  // 3: best-score statistics
          {0,  2,  19, 26, 27, 28, 1,  3},
          {0,  6,  20, -1, -1, -1, 0,  -1},
          {0,  6,  21, -1, -1, -1, 0,  -1},
          {0,  6,  22, -1, -1, -1, 0,  -1},
          {0,  4,  24, -1, -1, -1, -1, -1} },
        { {0,  0,  29, -1, -1, -1, -1, -1},  // 4: options
          {1,  2,  19, 26, 27, 28, 1,  3},
          {0,  1,  31, -1, -1, -1, -1, -1},
          {0,  1,  32, -1, -1, -1, -1, -1},
          {0,  4,  35, -1, -1, -1, -1, -1},
          {0,  5,  36, -1, -1, -1, -1, -1} },
        { {0,  0,  15, -1, -1, -1, -1, -1},  // 5: text screen for text 83
          {0,  4,  24, -1, -1, -1, -1, -1} },
        { {0,  0,  57, -1, -1, -1, -1, -1},  // 6: pause menu
          {1,  1,  58, -1, -1, -1, -1, -1},
          {0,  2,  12, 38, 39, -1, 1,  2},
          {0,  1,  14, -1, -1, -1, -1, -1},
          {0,  1,  61, -1, -1, -1, -1, -1},
          {0,  5,  64, -1, -1, -1, -1, -1} },
        { {0,  0,  55, -1, -1, -1, -1, -1},  // 7: game result
          {0,  2,  19, 26, 27, 28, 1,  3},
          {0,  6,  20, -1, -1, -1, 0,  -1},
          {0,  6,  21, -1, -1, -1, 0,  -1},
          {0,  6,  22, -1, -1, -1, 0,  -1},
          {0,  4,  56, -1, -1, -1, -1, -1} },
        { {0,  0,  14, -1, -1, -1, -1, -1},  // 8: text screen for text 84
          {0,  4,  24, -1, -1, -1, -1, -1} }
    };

    /** Border and fill colours used by {@link #drawSlot}, two per style. */
    private static final int[] colors = { 0xFF, 0x00, 0xFFFFFF, 0x3F, 0x00, 0xFF };

    /**
     * Box geometry cached by {@link #initLayout()}.
     */
    private int leftBoxX; // x of the box showing text line 53
    private int leftBoxWidth; // width of the box showing text line 53
    private int rightBoxX; // x of the box showing text line 51 and the score
    private int rightBoxY; // y of the box showing text line 51 and the score
    private int rightBoxWidth; // width of the box showing text line 51 and the score

    /** Text line 54 state: 0=off, 1=shown, 2=being cleared. */
    private int blinkState;
    /** X position of text line 54. */
    private int blinkX;
    /** Width of text line 54. */
    private int blinkWidth;

    // ── Letter-by-letter text (line 50) ──────────────────────────────────────
    /** X-origin of text line 50. */
    private int levelTextX;
    /** Y-origin of text line 50. */
    private int levelTextY;
    /** Number of characters in text line 50. */
    private int levelTextLength;
    /** How many characters of text line 50 are revealed. */
    private int levelTextShown;
    /** Step of the growing square at the next character (0..3). */
    private int levelTextStep;
    /** Countdown until the next step. */
    private int levelTextDelay;

    // ── Letter-by-letter text (line 52) ──────────────────────────────────────
    /** X-origin of text line 52. */
    private int gameOverX;
    /** Y-origin of text line 52. */
    private int gameOverY;
    /** Number of characters in text line 52. */
    private int gameOverLength;
    /** How many characters of text line 52 are revealed. */
    private int gameOverShown;
    /** Countdown timer until the next {@code gameOverShown} increment. */
    private int gameOverDelay;

    /**
     * Tile-index lookup for the tile grid of state 1 (12 cells, 3 rows × 4 cols).
     * Each value is a frame index into {@code SpinWheelScreen.backgroundImage}
     * used with a {@code 13}-pixel stride.
     */
    private static final byte[] tileMap = { 0, 1, 2, 3, 4, 5, 6, 1, 3, 1, 5, 7 };

    /**
     * Stores the parent MIDlet and starts the game thread.
     *
     * @param parent the parent MIDlet, used for pause notifications and exit
     */
    public final void init(darklightMIDlet parent)
    {
        // The fields are set before the thread starts so that run() sees them from the first
        // frame.
        midlet = parent;
        running = true;
        paused = false;

        new Thread(this).start();
    }



    // ─────────────────────────────────────────────────────────────────────────
    //  Canvas overrides
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Called by the OS when the MIDlet loses focus (e.g. incoming call, Home button).
     * Sets the pause flag, stops audio, and notifies the MIDlet lifecycle.
     */
    public final void hideNotify() {
        // The flag is set before audio stops, so the loop stops running states at once; paint()
        // then draws the pause screen.
        paused = true;

        SpinWheelScreen.stopMusic();
        midlet.notifyPaused();
    }

    /** Set to {@code true} by {@link #hideNotify()}; cleared when key 5 is pressed in the game loop. */
    private boolean paused;

    /**
     * Render callback — draws the back-buffer image to the physical display.
     * When {@link #paused} is {@code true} a pause screen is drawn instead.
     *
     * @param g graphics context for the physical display
     */
    public final synchronized void paint(Graphics g)
    {
        if(paused) {
            SpinWheelScreen.setGraphics(g);

            SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0x1F1F7F);

            // The pause text is only drawn when the font image is loaded, since paint() may run
            // before loading or while it is freed.
            if(SpinWheelScreen.fontImage != null) {
                int textY = SpinWheelScreen.centerY(10);
                SpinWheelScreen.drawImageRegion(SpinWheelScreen.fontImage,
                    SpinWheelScreen.centerX(77), textY, 77, 10, 35, 20);
                SpinWheelScreen.drawTextLine(85, SpinWheelScreen.centerX(SpinWheelScreen.textWidth(85, -1)), textY + 12, -1);
            }

            return;
        }

        // Draws the whole back buffer at once, so the screen never shows a half-built frame.
        g.drawImage(buffer, 0, 0, 0);
    }

    /**
     * Key-press handler — translates Nokia soft-keys and numeric pad into the
     * game's key-state machine via {@link SpinWheelScreen#pressKey(int)}.
     *
     * @param keyCode key code from the Nokia FullCanvas API
     */
    public final void keyPressed(int keyCode)
    {
        // Number and soft keys are matched by key code first and return; only other codes reach
        // getGameAction(), so the number keys never turn into game actions as well.
        switch(keyCode)
        {
        case -7: // right soft key
            SpinWheelScreen.pressKey(11);
            return;

        case -6: // left soft key
            SpinWheelScreen.pressKey(10);
            return;

        case KEY_NUM0:
            SpinWheelScreen.pressKey(0);
            return;

        case KEY_NUM1:
            SpinWheelScreen.pressKey(1);
            return;

        case KEY_NUM2:
            SpinWheelScreen.pressKey(2);
            return;

        case KEY_NUM3:
            SpinWheelScreen.pressKey(3);
            return;

        case KEY_NUM4:
            SpinWheelScreen.pressKey(4);
            return;

        case KEY_NUM5:
            SpinWheelScreen.pressKey(5);
            return;

        case KEY_NUM6:
            SpinWheelScreen.pressKey(6);
            return;

        case KEY_NUM7:
            SpinWheelScreen.pressKey(7);
            return;

        case KEY_NUM8:
            SpinWheelScreen.pressKey(8);
            return;

        case KEY_NUM9:
            SpinWheelScreen.pressKey(9);
            return;
        }

        switch(getGameAction(keyCode))
        {
        case Canvas.UP:
            SpinWheelScreen.pressKey(2);
            break;

        case Canvas.LEFT:
            SpinWheelScreen.pressKey(4);
            break;

        case Canvas.RIGHT:
            SpinWheelScreen.pressKey(6);
            break;

        case Canvas.DOWN:
            SpinWheelScreen.pressKey(8);
            break;

        case Canvas.FIRE:
            SpinWheelScreen.pressKey(5);
            break;

        // GAME_A acts as the right soft key.
        case Canvas.GAME_A:
            SpinWheelScreen.pressKey(11);
            break;
        }
    }

    /**
     * Key-release handler — mirrors {@link #keyPressed} to clear key-state bits.
     *
     * @param keyCode key code from the Nokia FullCanvas API
     */
    public final void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
        case -7: // right soft key
            SpinWheelScreen.releaseKey(11);
            return;

        case -6: // left soft key
            SpinWheelScreen.releaseKey(10);
            return;

        case KEY_NUM0:
            SpinWheelScreen.releaseKey(0);
            return;

        case KEY_NUM1:
            SpinWheelScreen.releaseKey(1);
            return;

        case KEY_NUM2:
            SpinWheelScreen.releaseKey(2);
            return;

        case KEY_NUM3:
            SpinWheelScreen.releaseKey(3);
            return;

        case KEY_NUM4:
            SpinWheelScreen.releaseKey(4);
            return;

        case KEY_NUM5:
            SpinWheelScreen.releaseKey(5);
            return;

        case KEY_NUM6:
            SpinWheelScreen.releaseKey(6);
            return;

        case KEY_NUM7:
            SpinWheelScreen.releaseKey(7);
            return;

        case KEY_NUM8:
            SpinWheelScreen.releaseKey(8);
            return;

        case KEY_NUM9:
            SpinWheelScreen.releaseKey(9);
            return;
        }

        switch(getGameAction(keyCode))
        {
        case Canvas.UP:
            SpinWheelScreen.releaseKey(2);
            break;

        case Canvas.LEFT:
            SpinWheelScreen.releaseKey(4);
            break;

        case Canvas.RIGHT:
            SpinWheelScreen.releaseKey(6);
            break;

        case Canvas.DOWN:
            SpinWheelScreen.releaseKey(8);
            break;

        case Canvas.FIRE:
            SpinWheelScreen.releaseKey(5);
            break;

        case Canvas.GAME_A:
            SpinWheelScreen.releaseKey(11);
            break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Game loop — state enumeration
    // ─────────────────────────────────────────────────────────────────────────

    /*
     * GAME LOOP — runs on a background Thread, one frame per 20 ms at most.
     *
     * State 0:  splash logo, then wait in state 36
     * State 1:  tile grid (not entered)
     * State 2:  sound prompt without state change (not entered)
     * State 3:  sound prompt: item 1 = sound off, item 2 = sound on
     * State 4:  wait for the menu to close → 5
     * State 5:  title screen set-up
     * State 6:  title screen; any key → 7
     * State 7:  build the main menu (menuTables[1])
     * State 8:  main menu: play, sound, options, two text screens; soft-left → exit confirm
     * State 9:  wait for the menu to close → 20 (new game)
     * State 10: wait for the menu to close → statistics (menuTables[3])
     * State 11: wait for the menu to close → options (menuTables[4])
     * State 12: wait for the menu to close → text screen set-up
     * State 13: wait for the menu to close → exit confirm (menuTables[2])
     * State 14: wait for the menu to close → 29 (pause menu) or 7 (main menu)
     * State 15: statistics; back → 11
     * State 16: options: save slot, statistics, reset save data; back → 14
     * State 17: text reader (manual or automatic scrolling)
     * State 18: exit confirm; item 2 → 19, else → 14
     * State 19: wait for the menu to close, then leave the loop
     * State 20: new game set-up
     * State 21: level set-up
     * State 22: level intro: reveal wipe and banner
     * State 23: play; health 0 → 24, level complete → 28, soft-right → 29
     * State 24: game over animation
     * State 25: closing wipe, best score stored
     * State 26: build the result menu (menuTables[7])
     * State 27: result screen; back → 34
     * State 28: level complete wipe → 21 with the next level
     * State 29: build the pause menu (menuTables[6])
     * State 30: pause menu: resume, sound, text screen, quit
     * State 31: wait for the menu to close, restore the play screen → 23
     * State 32: wait for the menu to close → 7
     * State 34: back to the title screen → 5
     * State 36: wait for the loader, then show the sound prompt
     */
    public final void run()
    {
        // The loop's state is kept in these locals and is reset only when the thread starts again.
        Menu menu = null;
        int tileY = 0;
        int timer = 0;
        int levelEndDelay = 0;
        int level = 0;
        int spawnInterval = 0;
        int selection = 0;
        int scrollPos = 0;
        int scrollSpeed = 0;
        int textId = 0;
        int textMenu = 0;
        int scrollMin = 0;
        int scrollMax = 0;
        boolean autoScroll = false;
        boolean fromPauseMenu = false;
        boolean newRecord = false;
        boolean noHealth = false;
        boolean levelDone = false;
        boolean wipeDone = false;

        int width = getWidth();
        int height = getHeight();

        // All drawing goes into this off-screen image; paint() only copies it to the screen.
        buffer = Image.createImage(width, height);
        SpinWheelScreen.setGraphics(buffer.getGraphics());
        SpinWheelScreen.setLayout(this, width, height);

        // Save data and key state are loaded before the loop, since state 10 and state 25 read the
        // save arrays.
        SpinWheelScreen.loadGame();
        SpinWheelScreen.resetKeys();
        SpinWheelScreen.loadFontImage();

        int state = 0;
        long timeStamp = System.currentTimeMillis();

        while(running)
        {
            SpinWheelScreen.updateKeys();

            // While paused no state runs; only key 5 resumes. The graphics target is reset to the
            // buffer because paint() pointed it at the screen to draw the pause screen; paint()
            // holds the lock, so it cannot point it there again before the flag is cleared.
            if(paused)
            {
                if(SpinWheelScreen.isKeyPressed(5)) synchronized(this)
                {
                    SpinWheelScreen.setGraphics(buffer.getGraphics());

                    // Music resumes here only on the title screen and the main menu; other states
                    // restart music themselves or run silent. hideNotify() released the player, so
                    // a new one is made.
                    if(SpinWheelScreen.soundEnabled == 1 && (state == 8 || state == 6)) {
                        SpinWheelScreen.startMusic();
                        SpinWheelScreen.resumeMusic();
                    }
                    paused = false;
                }
            }
            else switch (state) {

                case 0:
                    /*
                     * State 0 — splash.
                     * Clear screen, load the background image and draw the
                     * logo from it, then wait in state 36.
                     */
                {
                    SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);
                    SpinWheelScreen.loadBackgroundImage();

                    SpinWheelScreen.drawImageRegion(SpinWheelScreen.backgroundImage,
                        SpinWheelScreen.centerX(118), SpinWheelScreen.centerY(31), 118, 31, 0, 160);

                    /* wait 50 frames in state 36 */
                    state = 36;
                    timer = 50;
                    SpinWheelScreen.initWheel();
                    break;
                }

                case 36:
                    /*
                     * State 36 — after the 50-frame delay, waits until
                     * SpinWheelScreen.updateAndDrawWheel() returns a page > 0,
                     * loads that text page, sets up the layout and opens the
                     * sound prompt (menuTables[0]) in state 3.
                     */
                {
                    if(timer == 0)
                    {
                        int page;
                        if((page = SpinWheelScreen.updateAndDrawWheel()) > 0)
                        {
                            SpinWheelScreen.loadTextPage(page);
                            // The x of text line 9 is stored once here and then used by the title
                            // screen.
                            SpinWheelScreen.titleTextX = SpinWheelScreen.centerX(SpinWheelScreen.textWidth(9, -1));

                            initLayout();
                            initGameOver();
                            SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);

                            menu = new Menu();
                            // The second argument to Menu.load is the number of rows in the
                            // menuTables entry.
                            menu.load(menuTables[0], 4);

                            state = 3;
                            selection = 1;
                        }
                    } else {
                        timer--;
                    }
                    break;
                }

                case 1:
                    /*
                     * State 1 — tile grid.
                     * After the delay, draws a 3×4 grid of tiles from the
                     * background image, then goes to state 3.
                     */
                {
                    if(timer == 0)
                    {
                        SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);

                        int tileX = SpinWheelScreen.centerX(61);
                        tileY = SpinWheelScreen.centerY(48);
                        for(int row = 0; row < 3; row++)
                        {
                            for(int col = 0; col < 4; col++) {
                                SpinWheelScreen.drawImageRegion(
                                    SpinWheelScreen.backgroundImage, tileX + col * 16,
                                    tileY + row * 17, 13, 14, 13 * tileMap[4 * row + col], 191);
                            }
                        }

                        timer = 125;
                        state = 3;
                    } else {
                        timer--;
                    }
                    break;
                }

                case 2:
                    /*
                     * State 2 — opens the sound prompt after the delay
                     * without changing state.
                     */
                {
                    if(timer == 0)
                    {
                        SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);
                        menu = new Menu();

                        menu.load(menuTables[0], 4);

                        selection = 1;
                    } else {
                        timer--;
                    }
                    break;
                }

                case 3:
                    /*
                     * State 3 — sound prompt.
                     * UP/DOWN switch between the two items, FIRE or
                     * soft-right confirm: item 1 turns sound off, item 2 turns
                     * it on.  Then state 4.
                     */
                {
                    if(menu.isReady()) {
                        if(SpinWheelScreen.isKeyPressed(8) || SpinWheelScreen.isKeyPressed(2))
                        {
                            menu.deselect(selection);
                            // With two items, 3 - selection swaps between 1 and 2.
                            selection = 3 - selection;
                            menu.select(selection);
                        }

                        if(SpinWheelScreen.isKeyPressed(5) || SpinWheelScreen.isSoftRightPressed())
                        {
                            menu.activate(selection);

                            if(selection == 1)
                                SpinWheelScreen.soundEnabled = 0;
                            else
                            {
                                SpinWheelScreen.soundEnabled = 1;
                                SpinWheelScreen.playBeep();
                            }
                            state = 4;
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 4:
                    /*
                     * State 4 — waits for the menu to close, then state 5.
                     */
                {
                    menu.update();
                    menu.draw();

                    if(menu.isFinished()) {
                        state = 5;
                    }
                    break;
                }

                case 5:
                    /*
                     * State 5 — title screen set-up.
                     * Starts the music, draws the background image between two
                     * lines and frees it; when titleAvatarY is set, the avatar
                     * is placed.  Then state 6.
                     */
                {
                    menu = null;

                    SpinWheelScreen.startMusic();
                    SpinWheelScreen.resumeMusic();

                    SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);
                    // The background strip is 160 pixels high and sits between two one-pixel black
                    // lines; its source x centres the screen width inside a 240-wide image.
                    SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.margin - 1, SpinWheelScreen.screenWidth, 1, 0);
                    SpinWheelScreen.drawImageRegion(SpinWheelScreen.backgroundImage,
                        0, SpinWheelScreen.margin, SpinWheelScreen.screenWidth, 160, (240 - SpinWheelScreen.screenWidth) / 2, 0);

                    SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.margin + 160, SpinWheelScreen.screenWidth, 1, 0);
                    SpinWheelScreen.freeBackgroundImage();

                    if(SpinWheelScreen.titleAvatarY >= 0)
                    {
                        SpinWheelScreen.loadIconImage();

                        Avatar.resetHomeX(0);

                        int avatarX = SpinWheelScreen.centerX(82);
                        Avatar.enterPlaced(avatarX, SpinWheelScreen.titleAvatarY);
                        // The line and icon positions are taken from the avatar's x, so moving the
                        // avatar moves them too.
                        SpinWheelScreen.fillScreenRect(avatarX + 34, SpinWheelScreen.titleTextY + 12, 45, 1, 0);
                        SpinWheelScreen.drawImageRegion(SpinWheelScreen.iconImage, avatarX + 44, SpinWheelScreen.titleTextY + 12, 6, 6, 109, 28);
                    }

                    timer = 0;
                    state = 6;
                    break;
                }

                case 6:
                    /*
                     * State 6 — title screen.
                     * Text line 9 blinks every 8 frames and the avatar animates.
                     * Any key press frees the icon image and goes to state 7.
                     */
                {
                    if(SpinWheelScreen.wasAnyKeyPressed()) {
                        SpinWheelScreen.freeIconImage();
                        state = 7;
                    } else {
                        if(SpinWheelScreen.titleAvatarY >= 0)
                            Avatar.erase();
                        // The blink redraws only every 8th frame: shown when bit 3 of timer is
                        // clear and erased when it is set, so 8 frames on and 8 frames off.
                        if((timer & 7) == 0) {
                            if((timer & 8) == 0) {
                                SpinWheelScreen.drawTextLine(9, SpinWheelScreen.titleTextX, SpinWheelScreen.titleTextY, -1);
                            } else
                                SpinWheelScreen.fillScreenRect(0,  SpinWheelScreen.titleTextY, SpinWheelScreen.screenWidth, 10, 0xFFFFFF);
                        }

                        if(SpinWheelScreen.titleAvatarY >= 0)
                        {
                            Avatar.update();
                            Avatar.drawFrame();
                        }
                        timer++;
                    }
                    break;
                }

                case 7:
                    /*
                     * State 7 — builds the main menu.
                     * Draws the frame from the level image and opens
                     * menuTables[1] with the current sound setting.
                     */
                {
                    SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 0xFFFFFF);

                    SpinWheelScreen.loadLevelImage();
                    drawFrame();
                    SpinWheelScreen.freeLevelImage();

                    menu = new Menu();
                    menu.load(menuTables[1], 8);

                    // Item values start at 1, so the sound setting 0 or 1 becomes 1 or 2;
                    // getValue() - 1 turns it back.
                    menu.setItem(2, SpinWheelScreen.soundEnabled + 1, false);
                    selection = 1;
                    state = 8;
                    break;
                }

                case 8:
                    /*
                     * State 8 — main menu (menuTables[1]).
                     * Items: Play / Sound / Options / text 84 / text 83.
                     * UP/DOWN navigate, FIRE or soft-right confirm,
                     * soft-left opens the exit confirmation.
                     */
                {
                    if(menu.isReady()) {
                        if(SpinWheelScreen.isKeyPressed(8))
                        {
                            menu.deselect(selection);
                            selection++;
                            // Five items wrap from 5 back to 1 and from 1 to 5.
                            if(selection == 6)
                                selection = 1;
                            menu.select(selection);
                        }
                        if(SpinWheelScreen.isKeyPressed(2))
                        {
                            menu.deselect(selection);
                            selection--;
                            if(selection < 1)
                                selection = 5;
                            menu.select(selection);
                        }
                        // The right soft key's label in row 7 depends on whether the sound item
                        // is selected.
                        if(selection == 2)
                            menu.setText(7, 36);
                        else
                            menu.setText(7, 37);
                        if(SpinWheelScreen.isKeyPressed(5) || SpinWheelScreen.isSoftRightPressed())
                        {
                            if(selection == 2)
                            {
                                menu.choose(selection);
                                SpinWheelScreen.soundEnabled = menu.getValue(selection) - 1;
                                if(SpinWheelScreen.soundEnabled == 0)
                                    SpinWheelScreen.stopMusic();
                                else
                                {
                                    SpinWheelScreen.stopMusic();
                                    SpinWheelScreen.startMusic();
                                    SpinWheelScreen.resumeMusic();
                                }
                            }
                            else
                                menu.activate(selection);

                            switch(selection)
                            {
                            case 1:
                                state = 9;
                                break;

                            case 3:
                                state = 11;
                                break;

                            case 4:
                                textId = 84;
                                textMenu = 8;
                                autoScroll = false;
                                state = 12;
                                break;

                            case 5:
                                textId = 83;
                                textMenu = 5;
                                autoScroll = true;
                                state = 12;
                                break;

                            case 2:
                            default:
                                break;
                            }
                        }
                        if(SpinWheelScreen.isSoftLeftPressed())
                        {
                            menu.dismiss();
                            state = 13;
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 9:
                    /*
                     * State 9 — waits for the menu to close, then starts a
                     * new game in state 20.
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu = null;
                        System.gc();

                        state = 20;
                    }
                    break;
                }

                case 10:
                    /*
                     * State 10 — waits for the menu to close, then opens the
                     * statistics of the current save slot (menuTables[3]).
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu.load(menuTables[3], 6);

                        // gameMode is used as an index into the save arrays, so it must stay
                        // inside their bounds.
                        int slot = SpinWheelScreen.gameMode;

                        menu.setItem(1, slot + 1, false);
                        menu.setStat(2, SpinWheelScreen.bestSteps[slot]);
                        menu.setStat(3, SpinWheelScreen.bestLevels[slot]);
                        menu.setStat(4, SpinWheelScreen.bestScores[slot]);

                        state = 15;
                    }
                    break;
                }

                case 11:
                    /*
                     * State 11 — waits for the menu to close, then opens the
                     * options menu (menuTables[4]).
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu.load(menuTables[4], 6);

                        menu.setItem(1, SpinWheelScreen.gameMode + 1, true);
                        menu.setItem(2, SpinWheelScreen.soundEnabled + 1, false);
                        selection = 1;
                        state = 16;
                    }
                    break;
                }

                case 12:
                    /*
                     * State 12 — waits for the menu to close, then opens the
                     * text screen menuTables[textMenu] and computes the scroll
                     * range of text textId (positions in 1/64 pixel).
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu.load(menuTables[textMenu], 2);

                        SpinWheelScreen.loadSmallFontImage();

                        int textHeight = SpinWheelScreen.drawParagraph(false, textId, 0);

                        // Scroll limits in sixty-fourths of a pixel. 576 is 9 pixels: auto-scroll
                        // runs 9 pixels past the end, manual scroll stops 9 pixels short of it.
                        scrollMax = (SpinWheelScreen.menuTextY + 2) << 6;
                        scrollMin = (SpinWheelScreen.menuTextY + 2 - textHeight) << 6;
                        if(autoScroll)
                            scrollMin -= 576;
                        else
                            scrollMin += 576;
                        scrollPos = scrollMax;
                        scrollSpeed = -12;
                        timer = 0;
                        state = 17;
                    }
                    break;
                }

                case 13:
                    /*
                     * State 13 — waits for the menu to close, then opens the
                     * exit confirmation (menuTables[2]).
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu.load(menuTables[2], 5);
                        selection = 1;

                        state = 18;
                    }
                    break;
                }

                case 14:
                    /*
                     * State 14 — waits for the menu to close.
                     * fromPauseMenu=true → back to the pause menu (state 29),
                     * otherwise → main menu (state 7).
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu = null;
                        System.gc();

                        // fromPauseMenu records that the text screen was opened from the pause
                        // menu, so closing it goes back there and not to the main menu.
                        if(fromPauseMenu)
                        {
                            fromPauseMenu = false;
                            state = 29;
                        } else
                            state = 7;
                    }
                    break;
                }

                case 15:
                    /*
                     * State 15 — statistics screen.
                     * Key 1 or soft-left goes back to the options (state 11).
                     */
                {
                    if(menu.isReady() && (SpinWheelScreen.isKeyPressed(1) || SpinWheelScreen.isSoftLeftPressed()))
                    {
                        menu.dismiss();
                        state = 11;
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 16:
                    /*
                     * State 16 — options menu.
                     * Item 1 = save slot selector, item 2 = statistics,
                     * item 3 = reset save data.  Key 1 or soft-left goes back.
                     */
                {
                    if(menu.isReady()) {
                        if(SpinWheelScreen.isKeyPressed(8))
                        {
                            menu.deselect(selection);
                            selection++;
                            if(selection == 4)
                                selection = 1;
                            menu.select(selection);
                        }
                        if(SpinWheelScreen.isKeyPressed(2))
                        {
                            menu.deselect(selection);
                            selection--;
                            if(selection == 0)
                                selection = 3;
                            menu.select(selection);
                        }
                        if(selection == 1)
                            menu.setText(5, 36);
                        else
                            menu.setText(5, 37);
                        if(SpinWheelScreen.isKeyPressed(5) || SpinWheelScreen.isSoftRightPressed())
                        {
                            switch(selection)
                            {
                            case 1:
                                menu.choose(selection);
                                SpinWheelScreen.gameMode = menu.getValue(selection) - 1;
                                break;

                            case 3:
                                SpinWheelScreen.resetSaveData();
                                menu.flash(selection);
                                break;

                            case 2:
                                menu.activate(2);
                                state = 10;
                                break;
                            }
                        }
                        if(SpinWheelScreen.isKeyPressed(1) || SpinWheelScreen.isSoftLeftPressed())
                        {
                            menu.dismiss();
                            state = 14;
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 17:
                    /*
                     * State 17 — text reader.
                     * Scrolls text textId either automatically or with
                     * UP/DOWN; key 5 or soft-left closes it (state 14).
                     */
                {
                    if(menu.isReady()) {
                        // timer is reused as a two-step flag: step 0 calls menu.redraw() once, step
                        // 1 handles reading.
                        switch(timer)
                        {
                        case 0:
                            menu.redraw();
                            timer++;
                            break;

                        case 1:
                            if(SpinWheelScreen.isKeyPressed(5) || SpinWheelScreen.isSoftLeftPressed())
                            {
                                SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.menuTextY, SpinWheelScreen.screenWidth, (SpinWheelScreen.screenHeight - 11) - SpinWheelScreen.menuTextY, 0xFFFFFF);
                                menu.dismiss();
                                SpinWheelScreen.freeSmallFontImage();
                                state = 14;
                            } else
                            {
                                if(autoScroll)
                                {
                                    scrollPos += scrollSpeed;
                                    if(scrollPos > scrollMax)
                                    {
                                        scrollPos = scrollMax;
                                        scrollSpeed = -12;
                                    }
                                    // Past the end the speed turns to +120 (about 1.9 pixels a
                                    // frame) to scroll back fast; once at the top it is clamped
                                    // and slow reading at -12 starts again.
                                    if(scrollPos < scrollMin)
                                        scrollSpeed = 120;
                                } else
                                {
                                    // One key press moves 1920 sixty-fourths, i.e. 30 pixels.
                                    if(SpinWheelScreen.isKeyPressed(2))
                                        scrollPos += 1920;
                                    if(SpinWheelScreen.isKeyPressed(8))
                                        scrollPos -= 1920;
                                    if(scrollPos > scrollMax)
                                        scrollPos = scrollMax;
                                    if(scrollPos < scrollMin)
                                        scrollPos = scrollMin;
                                }
                                // Positions are kept in sixty-fourths of a pixel; the shift turns
                                // them into whole pixels.
                                SpinWheelScreen.drawParagraph(true, textId, scrollPos >> 6);
                            }
                            break;
                        }
                        break;
                    } else {
                        // The menu is only updated and drawn while it is opening; once it is ready
                        // the text itself is drawn instead.
                        menu.update();
                        menu.draw();
                        break;
                    }
                }

                case 18:
                    /*
                     * State 18 — exit confirmation.
                     * Item 2 → state 19 (exit), item 1, key 1 or soft-left → state 14.
                     */
                {
                    if(menu.isReady()) {
                        if(SpinWheelScreen.isKeyPressed(2) || SpinWheelScreen.isKeyPressed(8))
                        {
                            menu.deselect(selection);
                            selection = 3 - selection;
                            menu.select(selection);
                        }
                        if(SpinWheelScreen.isKeyPressed(5) || SpinWheelScreen.isSoftRightPressed())
                        {
                            menu.activate(selection);
                            if(selection == 2)
                                state = 19;
                            else
                                state = 14;
                        }
                        if(SpinWheelScreen.isKeyPressed(1) || SpinWheelScreen.isSoftLeftPressed())
                        {
                            menu.dismiss();
                            state = 14;
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 19:
                    /*
                     * State 19 — waits for the menu to close, stops the music
                     * and ends the game loop.
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu = null;
                        System.gc();

                        SpinWheelScreen.stopMusic();
                        running = false;
                    }
                    break;
                }

                case 20:
                    /*
                     * State 20 — new game.
                     * Stops the music, loads the icon image, resets the HUD
                     * counters and starts at level 0.
                     */
                {
                    SpinWheelScreen.stopMusic();
                    SpinWheelScreen.loadIconImage();
                    HudRenderer.resetCounters();
                    level = 0;
                    pauseRequested = false;
                    state = 21;
                    break;
                }

                case 21:
                    /*
                     * State 21 — level set-up.
                     * Sets the HUD level, clears the play area, lays out the
                     * lane board, the obstacles and the avatar, then starts the
                     * intro in state 22.
                     */
                {
                    SpinWheelScreen.loadLevelImage();

                    HudRenderer.setLevel(level);
                    HudRenderer.drawFrame();
                    spawnInterval = HudRenderer.spawnInterval;

                    SpinWheelScreen.fillContentRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.contentHeight, 0);
                    LaneBoard.layout();
                    Obstacles.init(level);

                    Avatar.resetHomeX(0);
                    Avatar.resetBound(level);
                    Avatar.enterDrop();
                    Avatar.initBanner();
                    initBlink();
                    initLevelText();

                    noHealth = false;
                    levelDone = false;

                    timer = 0;
                    HudRenderer.render();
                    wipeDone = false;

                    SpinWheelScreen.saveRandom();
                    state = 22;

                    break;
                }

                case 22:
                    /*
                     * State 22 — level intro.
                     * Reveals the play area in random-length columns, shows the
                     * avatar banner and text line 50 letter by letter.  Once the
                     * reveal and the banner are done and 150 frames have passed
                     * → state 23.  Key 5 dismisses the banner.
                     */
                {
                    if(timer == 50 && Obstacles.speedsUp)
                        armBlink();

                    if(!wipeDone)
                    {
                        int revealed = 0;
                        // The random sequence is reset every frame so each column gets the same
                        // speed on every frame; without this the columns would jump about.
                        // saveRandom() in state 21 and restoreRandom() later keep the game's own
                        // sequence apart from this one.
                        SpinWheelScreen.resetRandom();
                        for(int column = 0; column < SpinWheelScreen.screenWidth / 2; column++)
                        {
                            int speed = SpinWheelScreen.randomInRange(8, 24);
                            int depth;
                            // Column depth grows as timer times speed halved, so with speed 8 a
                            // column moves 4 pixels a frame and with speed 24 it moves 12.
                            // Example: timer 10 and speed 16 gives depth 80.
                            if((depth = timer * speed >> 1) >= SpinWheelScreen.contentHeight)
                                revealed++;
                            SpinWheelScreen.drawLevelImage(column << 1,  depth, 2, (speed >> 1) + 1);
                        }

                        // The reveal is done only when every two-pixel column has reached the play
                        // area's height.
                        if(revealed == SpinWheelScreen.screenWidth / 2)
                            wipeDone = true;
                    }

                    if(SpinWheelScreen.isKeyPressed(5) && !Avatar.isBannerDone())
                        Avatar.dismissBanner();

                    Avatar.erase();
                    Avatar.eraseBanner();
                    eraseBlink();

                    // All three conditions must hold, so the level intro lasts at least 151 frames
                    // even when the reveal and the banner finish sooner.
                    if(wipeDone && Avatar.isBannerDone() && timer > 150)
                    {
                        Avatar.enterWaiting();
                        LaneBoard.reset();

                        eraseLevelText();
                        advanceBlink();
                        eraseBlink();
                        Avatar.drawFrame();

                        timer = 0;
                        SpinWheelScreen.restoreRandom();

                        state = 23;
                    } else
                    {
                        timer++;
                        Avatar.update();
                        Avatar.updateBanner();
                        resetBlink();
                        drawBlinkFrame();
                        updateLevelText(level + 1);
                        Avatar.drawFrame();
                        Avatar.drawBannerText();
                    }

                    break;
                }

                case 23:
                    /*
                     * State 23 — play.
                     * Spawns obstacles every spawnInterval frames, updates and
                     * draws the board, obstacles, avatar and HUD.
                     * Health 0 with a clear board → state 24 (game over).
                     * Level complete: after a 100-frame delay and a clear board
                     * the level bonus is added → state 28.
                     * Soft-right → pause menu (state 29).
                     */
                {
                    // Spawning stops once health is gone or the level is done, so the board can
                    // empty and the end checks below can pass. spawnInterval must not be zero or
                    // the modulo throws.
                    if(!noHealth && !levelDone && timer % spawnInterval == 0)
                        Obstacles.spawn();

                    timer++;

                    Obstacles.erase();
                    Avatar.erase();
                    Avatar.update();
                    LaneBoard.eraseBlocks();
                    LaneBoard.update();
                    Obstacles.update();
                    HudRenderer.update();

                    boolean showBoxes = false;
                    if(levelDone)
                    {
                        showBoxes = true;
                        // levelEndDelay counts down from 100 once the level ends; the bonus is paid
                        // only after it goes below zero and the board has settled.
                        if(Avatar.isWaiting() && Obstacles.isClear() && LaneBoard.isIdle() && levelEndDelay < 0)
                        {
                            // Example bonus: level index 2 with 3 health gives 1000*3 + 100*3 =
                            // 3300.
                            HudRenderer.addScore(1000 * (level + 1) + 100 * HudRenderer.health);
                            Avatar.enterRise();

                            timer = 0;
                            wipeDone = false;

                            SpinWheelScreen.saveRandom();
                            state = 28;
                        } else
                        {
                            levelEndDelay--;
                        }
                    } else if(HudRenderer.isDepleted())
                    {
                        HudRenderer.stop();
                        levelDone = true;
                        levelEndDelay = 100;
                    } else if((noHealth = HudRenderer.health == 0) && Obstacles.isClear() && LaneBoard.isIdle())
                    {
                        Avatar.enterFallen();

                        timer = 0;
                        resetGameOver();
                        state = 24;
                    }

                    LaneBoard.drawLanes();
                    Obstacles.draw();
                    Avatar.drawFrame();
                    Obstacles.drawLayers();
                    Avatar.drawHint();

                    if(showBoxes)
                        drawBoxes(timer);

                    HudRenderer.render();

                    // The level image is freed before the pause menu is built; state 31 loads it
                    // again before returning to play.
                    if(pauseRequested)
                    {
                        SpinWheelScreen.freeLevelImage();
                        state = 29;
                    }
                    break;
                }

                case 24:
                    /*
                     * State 24 — game over.
                     * Plays the fallen avatar with random sparks for 100
                     * frames while text line 52 appears, then frees images and
                     * stops the players → state 25.
                     */
                {
                    Avatar.erase();
                    Avatar.update();
                    LaneBoard.eraseBlocks();
                    HudRenderer.update();

                    tickGameOver();

                    for(int spark = 0; spark < 5; spark++)
                        SpinWheelScreen.drawContentImage(
                            SpinWheelScreen.iconImage,
                            SpinWheelScreen.randomInRange(0, SpinWheelScreen.screenWidth - 8),
                                SpinWheelScreen.randomInRange(0, SpinWheelScreen.contentHeight),
                                7, 8,
                            101 + 8 * SpinWheelScreen.randomInRange(0, 2),
                                20);

                    LaneBoard.drawLanes();
                    Avatar.drawFrame();
                    drawGameOver();

                    HudRenderer.render();
                    if(timer == 100)
                    {
                        SpinWheelScreen.freeLevelImage();
                        SpinWheelScreen.freeIconImage();
                        SpinWheelScreen.stopAllPlayers();

                        timer = 0;
                        state = 25;
                    } else
                    {
                        timer++;
                    }
                    break;
                }

                case 25:
                    /*
                     * State 25 — closing wipe.
                     * Closes the screen from top and bottom; when done, stores
                     * a new best score in the current save slot → state 26.
                     */
                {
                    SpinWheelScreen.fillScreenRect(0, timer, SpinWheelScreen.screenWidth, 2, 0);
                    SpinWheelScreen.fillScreenRect(0, SpinWheelScreen.screenHeight - 2 - timer, SpinWheelScreen.screenWidth, 2, 0);
                    timer += 2;
                    // Both bars move 2 pixels a frame; the wipe ends once they pass the middle.
                    // Example: a height of 208 finishes after 53 frames.
                    if(timer > SpinWheelScreen.screenHeight >> 1)
                    {
                        int slot = SpinWheelScreen.gameMode;
                        // Only a strictly higher score replaces the slot's record; a tie leaves it
                        // and its level and step count as they were.
                        if(HudRenderer.score > SpinWheelScreen.bestScores[slot])
                        {
                            newRecord = true;
                            SpinWheelScreen.bestScores[slot] = HudRenderer.score;
                            SpinWheelScreen.bestLevels[slot] = level + 1;
                            SpinWheelScreen.bestSteps[slot] = HudRenderer.steps;
                        } else
                        {
                            newRecord = false;
                        }
                        state = 26;
                    }
                    break;
                }

                case 26:
                    /*
                     * State 26 — builds the result menu (menuTables[7]) with
                     * the save slot, steps, level and score → state 27.
                     */
                {
                    SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 16777215);

                    SpinWheelScreen.loadLevelImage();
                    drawFrame();
                    SpinWheelScreen.freeLevelImage();

                    menu = new Menu();
                    menu.load(menuTables[7], 6);

                    menu.setItem(1, SpinWheelScreen.gameMode + 1, false);
                    menu.setStat(2, HudRenderer.steps);
                    menu.setStat(3, level + 1);
                    menu.setStat(4, HudRenderer.score);

                    state = 27;
                    break;
                }

                case 27:
                    /*
                     * State 27 — result screen.
                     * A new best score highlights item 4.  Key 1 or soft-left
                     * closes the screen → state 34.
                     */
                {
                    if(menu.isReady()) {
                        // The flag is cleared the first time it is used, so the highlight happens
                        // only once.
                        if(newRecord)
                        {
                            newRecord = false;
                            menu.select(4);
                            menu.flash(4);
                        }
                        if(SpinWheelScreen.isKeyPressed(1) || SpinWheelScreen.isSoftLeftPressed())
                        {
                            menu.dismiss();
                            state = 34;
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 28:
                    /*
                     * State 28 — level complete.
                     * The board keeps drawing for 70 frames, then the play area
                     * is closed in random-length black columns.  When that is
                     * done and the avatar is idle, the next level starts
                     * (state 21).
                     */
                {
                    Avatar.erase();
                    Avatar.update();

                    if(timer < 70)
                        LaneBoard.eraseBlocks();
                    HudRenderer.update();
                    if(timer < 70)
                        LaneBoard.drawLanes();
                    Avatar.drawFrame();

                    if(timer > 70 && !wipeDone)
                    {
                        int closed = 0;
                        SpinWheelScreen.resetRandom();
                        for(int column = 0; column < SpinWheelScreen.screenWidth / 2; column++)
                        {
                            int speed = SpinWheelScreen.randomInRange(8, 24);
                            int depth;
                            // Same column pattern as the intro, starting 70 frames late and
                            // growing upward from the bottom of the play area.
                            if((depth = (timer - 70) * speed >> 1) >= SpinWheelScreen.contentHeight)
                                closed++;
                            SpinWheelScreen.fillContentRect(column << 1, SpinWheelScreen.contentHeight - depth, 2, (speed >> 1) + 1, 0);
                        }

                        if(closed == SpinWheelScreen.screenWidth / 2)
                            wipeDone = true;
                    }

                    // tileY stays zero unless state 1 ran, so the style of the box stays fixed
                    // here, unlike in state 23 where it follows timer.
                    drawBoxes(tileY);

                    HudRenderer.render();
                    // level is only increased here, so the HUD, the obstacles and the bonus in the
                    // next round all use the new index.
                    if(wipeDone && Avatar.isIdle())
                    {
                        level++;

                        SpinWheelScreen.restoreRandom();
                        SpinWheelScreen.nextLevelImage();

                        state = 21;
                    } else
                    {
                        timer++;
                    }
                    break;
                }

                case 29:
                    /*
                     * State 29 — builds the pause menu (menuTables[6]) with the
                     * current sound setting → state 30.
                     */
                {
                    SpinWheelScreen.freeIconImage();
                    SpinWheelScreen.fillScreenRect(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.screenHeight, 16777215);

                    SpinWheelScreen.loadLevelImage();
                    drawFrame();
                    SpinWheelScreen.freeLevelImage();

                    menu = new Menu();
                    menu.load(menuTables[6], 6);

                    menu.setItem(2, SpinWheelScreen.soundEnabled + 1, false);
                    selection = 1;
                    state = 30;
                    break;
                }

                case 30:
                    /*
                     * State 30 — pause menu.
                     * item 1 = resume (state 31), item 2 = sound toggle,
                     * item 3 = text 84 (returns here), item 4 = quit to the
                     * main menu (state 32).
                     */
                {
                    if(menu.isReady()) {
                        if(SpinWheelScreen.isKeyPressed(2))
                        {
                            menu.deselect(selection);
                            selection--;
                            if(selection == 0)
                                selection = 4;
                            menu.select(selection);
                        }
                        if(SpinWheelScreen.isKeyPressed(8))
                        {
                            menu.deselect(selection);
                            selection++;
                            if(selection == 5)
                                selection = 1;
                            menu.select(selection);
                        }
                        if(selection == 2)
                            menu.setText(5, 36);
                        else
                            menu.setText(5, 64);
                        if(SpinWheelScreen.isSoftRightPressed() || SpinWheelScreen.isKeyPressed(3) || SpinWheelScreen.isKeyPressed(5))
                        {
                            if(selection == 2)
                            {
                                menu.choose(selection);
                                SpinWheelScreen.soundEnabled = menu.getValue(selection) - 1;
                                if(SpinWheelScreen.soundEnabled == 1)
                                    SpinWheelScreen.playBeep();
                            }
                            else
                                menu.activate(selection);
                            switch(selection)
                            {
                            case 1:
                                state = 31;
                                break;

                            case 4:
                                state = 32;
                                break;

                            case 2:
                                break;

                            case 3:
                                fromPauseMenu = true;
                                autoScroll = false;
                                textId = 84;
                                textMenu = 8;
                                state = 12;
                                break;
                            }
                        }
                    }
                    menu.update();
                    menu.draw();
                    break;
                }

                case 31:
                    /*
                     * State 31 — resume.
                     * Waits for the menu to close, reloads the images,
                     * redraws the play area and HUD frame → state 23.
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        menu = null;
                        System.gc();

                        // The font image is freed and loaded again after the game images, in that
                        // order.
                        SpinWheelScreen.freeFontImage();
                        SpinWheelScreen.loadLevelImage();
                        SpinWheelScreen.loadIconImage();
                        LaneBoard.buildBackground();
                        SpinWheelScreen.drawLevelImage(0, 0, SpinWheelScreen.screenWidth, SpinWheelScreen.contentHeight);

                        SpinWheelScreen.loadFontImage();
                        HudRenderer.drawFrame();

                        pauseRequested = false;

                        state = 23;
                    }
                    break;
                }

                case 32:
                    /*
                     * State 32 — quit to the main menu.
                     * Waits for the menu to close, frees the images, stops the
                     * players and restarts the music if sound is on → state 7.
                     */
                {
                    menu.update();
                    menu.draw();
                    if(menu.isFinished())
                    {
                        // The game images are freed before the main menu loads the level image
                        // again.
                        SpinWheelScreen.freeLevelImage();
                        SpinWheelScreen.freeIconImage();
                        menu = null;
                        state = 7;

                        SpinWheelScreen.stopAllPlayers();
                        if(SpinWheelScreen.soundEnabled == 1)
                        {
                            SpinWheelScreen.startMusic();
                            SpinWheelScreen.resumeMusic();
                        }
                    }
                    break;
                }

                case 34:
                    /*
                     * State 34 — when the menu is ready, loads the background
                     * image and goes back to the title screen (state 5).
                     */
                {
                    // The break here skips update and draw on the frame that leaves this state.
                    if(menu.isReady()) {
                        menu = null;
                        System.gc();
                        SpinWheelScreen.loadBackgroundImage();
                        state = 5;
                        break;
                    }
                    menu.update();
                    menu.draw();
                    break;
                }
            }

            // This check runs after the state switch, so a soft-right press in a play state is
            // seen by state 23 on the next frame, which then opens the pause menu.
            if(SpinWheelScreen.isSoftRightPressed())
                switch(state)
                {
                case 20:
                case 21:
                case 22:
                case 23:
                case 28:
                    pauseRequested = true;
                    break;
                }

            /*
             * FRAME-RATE CAPPING.
             * Sleeps for whatever is left of 20 ms since the previous
             * frame, then repaints.
             */
            long now = System.currentTimeMillis();
            // Only sleeps when the frame took under 20 ms; a slow frame runs the next one at once,
            // so the loop never waits longer than 20 ms. Example: 7 ms of work gives a 13 ms
            // sleep.
            if(20L > now - timeStamp)
                try
                {
                    Thread.sleep(20L - now + timeStamp);
                } catch(InterruptedException ignored) {}
            // The stamp is taken after the sleep, so the next frame's budget starts when it does.
            timeStamp = System.currentTimeMillis();
            repaint();
            // Forces the paint to finish before the next frame draws into the same buffer, so a
            // half-drawn frame is never shown.
            serviceRepaints();
        }

        SpinWheelScreen.freeAllImages();
        midlet.destroyApp(true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Layout initialisation
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Caches the geometry of the two boxes drawn by {@link #drawBoxes}:
     * one for text line 53, one for text line 51 and the score.
     */
    private final void initLayout()
    {
        leftBoxWidth = 6 + SpinWheelScreen.textWidth(53, 1);
        leftBoxX = SpinWheelScreen.centerX(leftBoxWidth);
        // 85 pixels are added to the text width to leave room for the six-digit score.
        rightBoxWidth = 85 + SpinWheelScreen.textWidth(51, 1);
        rightBoxX = SpinWheelScreen.centerX(rightBoxWidth);
        rightBoxY = 3 * SpinWheelScreen.contentHeight / 4;
    }

    /**
     * Draws a box at ({@code x},{@code y}), {@code width} pixels wide and 16
     * high: end pieces from the icon image (frame {@code 167 + 7*state}) and
     * a border and fill from {@link #colors}.
     */
    private static void drawSlot(int x, int y, int width, int state)
    {
        // Each style uses two icon frames: the left piece at k and the right piece at k + 4; the
        // styles are 7 pixels apart.
        int k = 167 + 7 * state;
        SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, x,  y, 3, 16, k, 0);
        // colors holds two entries per style, border then fill, so the style must be 0..2 for this
        // six-entry table.
        SpinWheelScreen.fillContentRect(x + 3,  y, width - 6, 1, colors[2 * state]);
        SpinWheelScreen.fillContentRect(x + 3,  y + 1, width - 6,  14, colors[2 * state + 1]);
        SpinWheelScreen.fillContentRect(x + 3,  y + 15, width - 6, 1, colors[2 * state]);
        SpinWheelScreen.drawContentImage(SpinWheelScreen.iconImage, (x + width) - 3, y, 3, 16, k + 4, 0);
    }

    /**
     * Draws the box with text line 53 (its style alternating every four
     * frames of {@code x}) and the box with text line 51 and the score.
     */
    private final void drawBoxes(int x)
    {
        // Bit 2 of x picks style 0 or 1, so the style changes every four frames.
        drawSlot(leftBoxX, 30, leftBoxWidth, (x & 4) >> 2);
        SpinWheelScreen.drawTextLine(53, leftBoxX + 3, 30 + SpinWheelScreen.topOffset + 1, 1);

        drawSlot(rightBoxX, rightBoxY, rightBoxWidth, 2);
        SpinWheelScreen.drawTextLine(51, rightBoxX + 3, (rightBoxY + SpinWheelScreen.topOffset) + 1, 1);
        // The score is drawn right-aligned 15 pixels inside the box.
        SpinWheelScreen.drawNumber(HudRenderer.score,
            (rightBoxX + rightBoxWidth) - 15,
            (rightBoxY + 2) + SpinWheelScreen.topOffset, 6, 0, true);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Blinking text (line 54)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Measures text line 54, centres it and turns it off.
     */
    private final void initBlink()
    {
        blinkWidth = SpinWheelScreen.tileTextWidth(54, -1);
        blinkX = SpinWheelScreen.centerX(blinkWidth);
        blinkState = 0;
    }

    /** Shows the text (state 0→1). */
    private final void armBlink()
    {
        blinkState = 1;
    }

    /** Moves a shown text (1) to "being cleared" (2). */
    private final void advanceBlink()
    {
        if(blinkState == 1)
            blinkState = 2;
    }

    /**
     * Restores the background under the text while it is shown or being
     * cleared.
     */
    private final void eraseBlink()
    {
        // The background is put back over the text first so each new random style draws on a clean
        // area.
        if(blinkState == 1 || blinkState == 2)
            SpinWheelScreen.drawLevelImage(blinkX, 20, blinkWidth, 13);
    }

    /**
     * Draws text line 54 with a random style (1 or 2) while it is shown.
     */
    private final void drawBlinkFrame()
    {
        if(blinkState == 1)
            SpinWheelScreen.drawTextChars(54, blinkX, 20, -1, SpinWheelScreen.randomInRange(1, 2), -1);
    }

    /**
     * Turns the text off (2 → 0) once it has been cleared.
     * States 0 and 1 are left as they are.
     */
    private final void resetBlink()
    {
        switch(blinkState)
        {
        case 0:
        case 1:
            return;

        case 2:
            blinkState = 0;
            break;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Letter-by-letter text (line 50)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Sets up text line 50, centred at three quarters of the play area's
     * height, with no characters revealed.
     */
    private final void initLevelText()
    {
        levelTextLength = SpinWheelScreen.textLength(50);

        levelTextShown = 0;
        // Starting at -1 makes the first step go to frame 0 and not count a character.
        levelTextStep = -1;
        levelTextDelay = 0;
        // Width of 12 pixels per character plus 21 for the level number after it; eraseLevelText()
        // clears this plus 9 more.
        levelTextX = SpinWheelScreen.centerX(12 * levelTextLength + 21);
        levelTextY = 3 * SpinWheelScreen.contentHeight / 4;
    }

    /**
     * Advances text line 50 by one frame: one more character every eight
     * frames, with a growing red square at the next character.  When all
     * characters are shown, {@code level} is drawn after them.
     */
    private final void updateLevelText(int level)
    {
        if(levelTextDelay == 0)
        {
            // The delay goes from 1 back to 0, so a step happens every second frame; four steps
            // (levelTextStep 0..3) reveal one character, so one every 8 frames.
            levelTextDelay = 1;
            levelTextStep++;
            if(levelTextStep == 4)
            {
                levelTextStep = 0;
                if(levelTextShown < levelTextLength)
                    levelTextShown++;
            }
        } else
        {
            levelTextDelay--;
        }

        SpinWheelScreen.drawTextChars(50, levelTextX, levelTextY, levelTextShown, 1, -1);

        // No square is drawn over a blank position or past the end of the text.
        if(levelTextStep != 0 && levelTextShown < levelTextLength &&
            !SpinWheelScreen.isSpaceAt(50, levelTextShown))
        {
            // The square grows by 3 pixels per step inside a 13-pixel cell and stays centred: step
            // 1 is 3 pixels with inset 5, step 3 is 9 pixels with inset 2.
            int inset = (13 - 3 * levelTextStep) / 2;
            SpinWheelScreen.fillContentRect(
                levelTextX + 12 * levelTextShown + inset,
                levelTextY + inset,
                3 * levelTextStep,
                3 * levelTextStep,
                0xFF0000);
        }

        if(levelTextShown == levelTextLength)
            SpinWheelScreen.drawNumber(level,
                levelTextX + 12 * (levelTextShown + 1) + 4,
                (levelTextY + 1 + SpinWheelScreen.topOffset),
                2, 0, true);
    }

    /**
     * Restores the background under text line 50 and the level number.
     */
    private final void eraseLevelText()
    {
        SpinWheelScreen.drawLevelImage(levelTextX, levelTextY - 1,
            12 * levelTextLength + 21 + 9, 14);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Letter-by-letter text (line 52)
    // ─────────────────────────────────────────────────────────────────────────

    /** Sets up text line 52, centred at a fifth of the play area's height. */
    private final void initGameOver()
    {
        gameOverLength = SpinWheelScreen.textLength(52);

        // 14 pixels per character are allowed when centring this line.
        gameOverX = SpinWheelScreen.centerX(14 * gameOverLength);
        gameOverY = SpinWheelScreen.contentHeight / 5;
    }

    /** Resets the delay and the revealed count of text line 52. */
    private final void resetGameOver()
    {
        gameOverDelay = 0;
        gameOverShown = 0;
    }

    /**
     * Reveals one more character of text line 52 every nine calls.
     */
    private final void tickGameOver()
    {
        if(gameOverDelay == 0)
        {
            // The delay is set to 8 and counts down to 0, so a character is revealed every ninth
            // call.
            gameOverDelay = 8;
            if(gameOverShown < gameOverLength)
                gameOverShown++;
        } else
        {
            gameOverDelay--;
        }
    }

    /** Draws the revealed part of text line 52. */
    private final void drawGameOver()
    {
        SpinWheelScreen.drawTextChars(52, gameOverX, gameOverY, gameOverShown, 0, 0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Menu frame
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Draws the menu frame from the level image at (2, 2) and clears its
     * four corner pixels to white.
     */
    private static void drawFrame()
    {
        // The frame is copied from the same coordinates in the level image, so that image must
        // already be loaded when this is called; every caller loads it just before and frees it
        // just after.
        SpinWheelScreen.drawImageRegion(SpinWheelScreen.levelImage,
            2, 2,
            SpinWheelScreen.screenWidth - 4, SpinWheelScreen.bottomRowY,
            2, 2);

        // corner pixels
        SpinWheelScreen.fillScreenRect(2, 2, 1, 1, 0xFFFFFF);
        SpinWheelScreen.fillScreenRect(2, SpinWheelScreen.bottomRowY + 1, 1, 1, 0xFFFFFF);
        SpinWheelScreen.fillScreenRect(SpinWheelScreen.screenWidth - 3, 2, 1, 1, 0xFFFFFF);
        SpinWheelScreen.fillScreenRect(SpinWheelScreen.screenWidth - 3, SpinWheelScreen.bottomRowY + 1, 1, 1, 0xFFFFFF);
    }
}
