import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so only one game screen and one game thread can run at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] paletteColors;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasPalette;
    /**
     * Four-byte PNG chunk type tags, compared against chunk headers read from image data.
     */
    private static byte[] ihdrChunkType = "IHDR".getBytes();
    private static byte[] pngTrnsChunk = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] IDATTag = "IDAT".getBytes();
    private static byte[] chunkBuf = new byte[4096];
    private static byte[] dataBuffer = new byte[200312];
    private static int colorFormatCode;
    private static boolean hasAlpha;
    private static int frameWidth;
    private static byte[] frameBufferB = new byte[200312];
    private static Image[] sprites = new Image[161];
    private static int frameIndex;
    private static byte[][] soundData;

    private static boolean busy = false;
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 16);
    private static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 16);
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 16);
    private static int animTick2;
    private static int lastFontKey = -1;
    private static int lastFontStyle = -1;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int animFrame;
    private static int frameBudget;
    private static int accumulatedTime;
    private static int frameDelta;
    private static int animPhase;
    private static boolean animating;
    private static int cursorY;
    private static int level;
    private static int cursorX;
    private static int ammo;
    private static int startTime;
    private static byte[] flagData;
    private static byte[] assetHeaders;
    private static short[] assetIndex;
    private static int[] assetOffsets;
    private static boolean drawing;
    private static boolean hasMenu;
    private static byte loadStage;
    private static boolean dirty;
    private static int touchX;
    private static int touchY;
    private static int bulletCount;
    private static boolean dragActive;

    private static DataInputStream assetStream;
    private static String[] labels = new String[84];

    private static boolean inMenu = false;
    private static boolean dragging;
    private static int dragDelta;

    private static int frameCounter = 0;

    private static boolean inputReceived;
    private static boolean canYield;
    private static boolean hasSecondaryAction;
    private static boolean fading;
    private static boolean isLoading;
    public static boolean exitRequested;
    private static boolean repaintNeeded;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;

    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean idleFlag;

    private static boolean boardDirty;
    private static boolean fireHeld;
    private static boolean isDialog;
    private static boolean confirmDialogOpen;
    private static boolean hasItems;
    private static int mode;
    private static String currentItemText;

    private static int[] itemCounts = new int[5];
    private static int[] itemSlots = new int[8];

    private static int activeItem;
    private static int activeSlot;

    private static int hintCount;

    private static int combo;
    private static int comboTimer;

    private static int bossHp;
    private static int itemCount;
    private static int moveCount;
    private static int scrollPos;
    private static int fireTimer;
    private static int cameraY;

    private static int anchorY;
    private static boolean hasScroll;
    private static int levelIndex;

    private static int scrollAccum;
    private static int levelUpCount;

    private static int mapWidth;
    private static int cameraOffset;

    private static int dragStartScroll;
    private static int dragStartY;
    private static int dragTimer;
    private static int holdTicks;

    private static boolean needsScrollReset;

    private static int bonusTimer;
    private static int bonusCount;
    private static int bonusLimit;

    private static boolean bossActive;

    private static int bossX;

    private static int bossY;
    private static int bossPhase;
    private static boolean bossDead;

    private static String pageText;

    private static int endX;

    private static int hitWidth;

    private static int lastPage;

    private static int firstArg;
    private static int accel;
    private static int fifthArg;
    private static String levelName;
    private static boolean editing;
    private static int currentColumn;
    private static int[] menuColors;
    private static int[] menuSelects;
    private static int[] projSpeedX;
    private static int[] colIndexes;
    private static int[] projLife;
    private static Animation[] animations;
    private static int animationCount;
    private static Pickup[] actorSlots;
    private static Pickup[] actorTargets;
    private static Pickup[] actorStates;
    private static boolean actorsDirty;

    private static Sprite[] actors;
    private static Cell[] actors2;

    private static int actorCount;

    private static int[] cloudX;
    private static int[] cloudY;
    private static short[] hLineOffsetsA;
    private static short[] hLineOffsetsB;
    private static short[] spriteFrames;
    private static short[] spriteIds;
    private static int bossPhase2;
    private static boolean[] cellVisited;
    private static int litCount;
    private static int darkCount;
    private static boolean hasTorch;
    private static boolean[] cellFlags;
    private static int[] fogTiles;
    private static int[] fogAlpha;
    private static int fogCount;
    private static Sprite currentEffect;
    private static int effectTimer;
    private static int effectCount;
    private static int effectDelay;
    private static int effectX;
    private static int effectY;
    private static int effectIndex;

    private static boolean cameraLocked;
    private static int difficulty;
    private static boolean muteAll;
    private static int menuPageCount;
    private static boolean confirm;
    private static int chosenSlot;

    private static int nextStep;
    private static int attackTimer;
    private static String hintText;
    private static boolean dialogPending;
    private static Sprite openCellSprite;
    private static Sprite noChoiceSprite;

    private static int[] buttonX2;
    private static int[] buttonY2;
    private static boolean actionPending;
    private static int bulletX;

    private static int bulletY;
    private static boolean bulletActive;
    private static int bulletBase;
    private static boolean bulletHit;
    private static int bonusX;
    private static int bonusY;
    private static int lastMarker;
    private static Sprite cursorActor;
    private static boolean cursorFired;
    private static int gold;
    private static int actionType;
    private static int actionTarget;
    private static boolean hasChoice;

    private static boolean exitOnNext;
    private static boolean introSkipped;

    public final void run() {
        drawing = false;

        canYield = true;

        bonusTimer = 0;
        beginDrag(0, 0);
        cameraOffset = 0;
        holdTicks = 0;
        dragStartY = 0;
        pageText = null;

        try {
            // The index file is read in a fixed order: a 26-byte header, 331 shorts, then 688
            // ints. An IOException leaves the remaining entries at zero and startup goes on.
            openAsset("i", 0L);
            assetHeaders = new byte[26];
            readFully(0, 26, assetHeaders);
            assetIndex = new short[331];

            for (int index = 0; index < 331; index++) {
                assetIndex[index] = assetStream.readShort();
            }

            assetOffsets = new int[688];

            for (int index = 0; index < 688; index++) {
                assetOffsets[index] = assetStream.readInt();
            }

            loadTables();
        } catch (IOException ex) {
        }

        if (!drawing) {
            startTime = (int) System.currentTimeMillis();
            frameBudget = 0;
            cursorY = 0;
            level = 0;
            resetTimer2();

            // The settings record must be exactly 4 bytes; anything else is replaced with
            // defaults.
            if ((flagData = readRecord("ropt")) == null || flagData.length != 4) {
                flagData = new byte[4];

                for (int index = 0; index < 4; index++) {
                    flagData[index] = 0;
                }

                flagData[0] = 1;
                flagData[1] = 0;
            }

            flagData[0] = 0;
            // The stored level is kept in loadStage while slot 1 is zeroed. Item 6 later copies it
            // back.
            loadStage = flagData[1];
            flagData[1] = 0;
            loadSection(0);
            fireHeld = true;
            itemCount = -1;
            confirmDialogOpen = false;
            hasItems = false;
            comboTimer = -1;
            moveCount = -1;
            isDialog = false;
            cameraY = 0;
            anchorY = 0;
            hasScroll = false;
            levelIndex = 0;
            scrollAccum = 0;
            introSkipped = true;
            resetStats();
            menuColors = new int[5];
            menuColors[0] = 45;
            menuColors[1] = 46;
            menuColors[2] = 47;
            menuColors[3] = 48;
            menuColors[4] = 49;
            menuSelects = new int[5];
            menuSelects[0] = 0;
            menuSelects[1] = 0;
            menuSelects[2] = 0;
            menuSelects[3] = 0;
            menuSelects[4] = 0;
            animationCount = 0;
            animations = new Animation[20];
            fogCount = -1;
            cellFlags = new boolean[4];

            for (int index = 0; index < 4; index++) {
                cellFlags[index] = false;
            }

            fogTiles = new int[4];
            fogAlpha = new int[4];
            fogAlpha[0] = 80;
            fogAlpha[1] = 81;
            fogAlpha[2] = 82;
            fogAlpha[3] = 83;
            fogTiles[0] = -1;
            fogTiles[1] = -1;
            fogTiles[2] = -1;
            fogTiles[3] = -1;
            currentEffect = new Sprite();
            clearActor(currentEffect);
            actorsDirty = false;
            actorSlots = new Pickup[70];
            actorTargets = new Pickup[70];
            actorStates = new Pickup[70];

            // Three parallel pools of 70 Pickup objects are allocated once here, before play
            // begins.
            for (short slot = 0; slot < 70; slot++) {
                actorSlots[slot] = new Pickup();
                actorTargets[slot] = new Pickup();
                actorStates[slot] = new Pickup();
            }

            resetMultipliers();
            cameraLocked = false;
            muteAll = false;
            effectTimer = 0;
            effectX = 0;
            effectCount = 1;
            effectDelay = 1;
            difficulty = 0;
            effectY = 0;
            effectIndex = 0;
            gold = 17;
            gold = 18;
            bulletX = 0;
            bulletY = 0;
            bonusX = 0;
            bonusY = 0;
            bulletBase = 0;
            bulletActive = false;
            cursorFired = false;
            cursorActor = new Sprite();
            clearActor(cursorActor);
            lastMarker = -1;
            buttonX2 = null;
            buttonY2 = null;
            dialogPending = false;
            actionPending = false;
            projSpeedX = null;
            colIndexes = null;
            projLife = null;
            loadLabels(0);
            drawing = true;
            loadFrames(0);
            hasMenu = true;
        }

        hasSecondaryAction = false;
        fading = false;
        isLoading = false;
        repaintNeeded = false;
        dirty = false;
        exitRequested = false;
        showMenu();
        resetInput();

        gameLoop:
        while (true) {
            // A null gameThread is the stop signal from shutdown(). It is checked after every step
            // that can take time, so the loop returns promptly.
            if (gameThread == null) {
                return;
            }

            idleFlag = false;

            do {
                if (!exitRequested) {
                    updateTimer();
                    processKeys();

                    if (gameThread == null) {
                        return;
                    }

                    if (bonusTimer != 0) {
                        // Bit 0 of bonusTimer enables key scrolling. Bit 1 (value 2) enables touch
                        // dragging, and bit 2 (value 4) adds the edge zones.
                        if ((bonusTimer & 1) != 0) {
                            if (isKeyHeld(196629) && !isMoving() && (currentColumn > 0 || cameraOffset > 0)) {
                                // The scroll step grows with frameDelta, at 48 units per
                                // frameDelta unit, so speed does not depend on frame rate.
                                addDragDelta(-frameDelta * 48);
                            }

                            if (isKeyHeld(196632) && !isMoving() && currentColumn < endX - 1) {
                                addDragDelta(frameDelta * 48);
                            }
                        }

                        if ((bonusTimer & 2) != 0) {
                            int cameraPos;

                            if ((bonusTimer & 4) != 0 && isKeyHeld(97) && (isInBottomZone() || isInTopZone()) && !bossActive) {
                                if (isInBottomZone() && (currentColumn > 0 || cameraOffset > 0)) {
                                    addDragDelta(-frameDelta * 48);
                                }

                                if (isInTopZone() && currentColumn < endX - 1) {
                                    addDragDelta(frameDelta * 48);
                                }

                                bossActive = false;
                            } else if (isKeyHeld(97) && bossActive) {
                                // The drag in pixels is turned into fixed point and added to
                                // bossX.
                                cameraOffset = cameraPos = bossX + (bulletCount - touchY << 10);
                                clampScroll2();
                                dragStartScroll = cameraOffset;
                                dragTimer = 0;
                                bossPhase = bossY - touchY;
                                bossY = touchY;
                                bossDead = true;
                                needsScrollReset = true;
                            } else if (bossDead) {
                                addDragDelta(bossPhase << 10);
                                bossDead = false;
                            }
                        }
                    }

                    if (fading) {
                        int handled;

                        if (!exitOnNext) {
                            for (short slot = 0; slot < actorCount; slot++) {
                                advanceActor(actors[slot]);
                            }

                            advanceActor(currentEffect);
                            dragTo(currentEffect.posX, currentEffect.posY);

                            if (dialogPending) {
                                if ((menuPageCount == 1 || menuPageCount == 0 || menuPageCount == 2 || menuPageCount == 7 || menuPageCount == 11 || menuPageCount == 12 || menuPageCount == 14 || menuPageCount == 13) && hintText != null) {
                                    String hint;
                                    showMessage(hint = hintText, false);
                                }

                                dialogPending = false;
                            }

                            switch (menuPageCount) {
                                case 5:
                                    Sprite sprite;

                                    // animRef packs the animation index in its high 16 bits and
                                    // the frame number in its low 16 bits, so 0x00030002 means
                                    // animation 3, frame 2.
                                    int cellIdx = (sprite = actors[0]).animRef >> 16;
                                    int frameNo = sprite.animRef & '\uffff';
                                    int atEnd = 0;

                                    // The screen moves on only when the last frame is showing and
                                    // the sprite's animState is zero.
                                    if (frameNo == animations[cellIdx].frameCount - 1 && sprite.animState == 0) {
                                        atEnd = 1;
                                    }

                                    int done = atEnd;

                                    if (atEnd != 0) {
                                        gotoScreen(nextStep);
                                    }
                                    break;

                                case 6:
                                    // Once the countdown ends, screen 7 follows if a slot was
                                    // chosen, and screen 11 follows otherwise.
                                    if ((attackTimer -= frameDelta) <= 0) {
                                        attackTimer = 0;

                                        if (chosenSlot >= 0) {
                                            gotoScreen(7);
                                        } else {
                                            gotoScreen(11);
                                        }
                                    }
                                    break;

                                case 9:
                                    if (bossPhase2 == 1) {
                                        // The blink toggles every 200 units. After nine toggles
                                        // the phase moves to 2.
                                        if ((litCount -= frameDelta) <= 0) {
                                            hasTorch = !hasTorch;
                                            darkCount++;
                                            litCount = 200;
                                            setBlink(hasTorch);
                                        }

                                        if (darkCount >= 9) {
                                            setPhase(2);
                                        }
                                    }
                                    break;

                                case 10:
                                    // The delay counts down only after actors[0] has finished
                                    // moving.
                                    if (isMoveFinished(actors[0]) && (attackTimer -= frameDelta) <= 0) {
                                        attackTimer = 0;

                                        if (isOpenCell(actors2[chosenSlot])) {
                                            gotoScreen(12);
                                        } else {
                                            gotoScreen(2);
                                        }
                                    }
                                    break;

                                case 11:
                                    stepAnimation(noChoiceSprite);
                                    break;

                                case 12:
                                    stepAnimation(openCellSprite);
                            }

                            repaintNeeded = true;
                            handled = 1;
                        } else {
                            handled = 0;
                        }

                        // Handled is zero only when exitOnNext is set. Gameplay objects are then
                        // dropped and the menu is rebuilt.
                        if (handled == 0) {
                            if (gameThread == null) {
                                return;
                            }

                            hLineOffsetsA = null;
                            hLineOffsetsB = null;
                            spriteFrames = null;
                            spriteIds = null;

                            for (short slot = 0; slot < actors.length; slot++) {
                                actors[slot] = null;
                            }

                            actors = null;

                            for (short slot = 0; slot < actors2.length; slot++) {
                                actors2[slot] = null;
                            }

                            actors2 = null;
                            cloudX = null;
                            cloudY = null;
                            // Setting this flag before saveSettings stores it, so showMenu and
                            // handleInput no longer start the first level automatically.
                            flagData[3] = 1;
                            saveSettings();
                            muteAll = false;
                            saveState();
                            confirm = false;
                            cellVisited = null;
                            releaseActors();
                            stopSectionSound(1);
                            resetStateFlags();
                            resetTimer2();
                            hasSecondaryAction = false;
                            fading = false;
                            repaintNeeded = false;
                            showMenu();
                            resetInput();
                        }
                    } else if (!handleInput()) {
                        if (gameThread == null) {
                            return;
                        }

                        repaintNeeded = false;
                        fading = true;

                        if (!hasSecondaryAction) {
                            currentItemText = null;
                            resetTimer2();
                            hasSecondaryAction = true;
                            resetLevel();
                            loadSection(1);
                            exitOnNext = false;
                            initCells();
                            resetPanels();
                            resetBoard();
                            hasChoice = false;
                            resetCursor();
                        } else if (levelName != null) {
                            layoutText(hitWidth, firstArg, levelName, accel, fifthArg, false, editing);
                            bonusTimer = bonusLimit;
                        }

                        resetInput();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    updateScroll();

                    if (repaintNeeded) {
                        instance.requestRepaint();

                        // inputReceived is cleared before each yield. Anything that sets it during
                        // the yield, or a false canYield, forces another round before the loop
                        // continues.
                        do {
                            inputReceived = false;

                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!canYield || inputReceived);

                        repaintNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }

                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }

                    // Non-short-circuit & is used; both operands are plain booleans.
                    boolean idle = !fading & idleFlag;
                    boolean timeout = false;

                    // Times are compared as int milliseconds; the casts keep both sides in the
                    // same truncated range.
                    if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                        timeout = true;
                    }

                    // Outside gameplay and without input for ten seconds: block until woken or timed out
                    if (idle & timeout) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (Exception ex) {
                                // An interrupted wait counts as activity and restarts the
                                // ten-second window.
                                lastKeyTime = (int) System.currentTimeMillis();
                            }
                        }
                    }

                    // Restarting the outer loop clears idleFlag. The sleep below is reached only
                    // while exitRequested is set.
                    continue gameLoop;
                }

                // While exitRequested is set, nothing is updated and the thread polls every 100 ms
                // until gameThread is cleared.
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);

            return;
        }
    }

    public static void shutdown() {
        // Clearing gameThread first makes the game loop return at its next check.
        gameThread = null;
        stopPlayer();
        saveSettings();
    }

    private static void quitApp() {
        GameMidlet game;

        (game = midlet).destroyApp(false);
    }

    private static void resetScreen() {
        int step = 1;
        stopPlayer();
        fading = false;
        showMenu();
    }

    private static void showMenu() {
        if (fireHeld) {
            loadFrames(1);
            loadLabels(1);
            flagData[0] = 0;
            checkItemAccess(6);
        } else {
            boardDirty = false;
            activeItem = -1;
            if (hasSecondaryAction) {
                if (moveCount != -1) {
                    pushState(moveCount);
                    moveCount = -1;
                } else {
                    pushState(2);
                }

                stopPlayer();
            } else {
                loadLabels(2);
                if (!hasItems && !hasItems) {
                    hasChoice = false;
                    actionTarget = 0;
                    actionType = 0;
                    if (hasSavedGame()) {
                        startGame();
                        boardDirty = true;
                    } else if (flagData[3] == 0) {
                        beginLevel(0, 1);
                        boardDirty = true;
                    } else {
                        resetStateFlags();
                    }

                    hasItems = true;
                }

                pushState(0);
                if (itemCount != -1) {
                    pushState(itemCount);
                    itemCount = -1;
                }
            }
        }
    }

    private static boolean handleInput() {
        if (fireHeld) {
            if (!confirmDialogOpen && !isDialog) {
                loadState();
                if (!hasSavedGame() && flagData[3] != 0) {
                    setDelayState(0);
                } else {
                    instance.keyPressed(assetIndex[27] - 50);
                }

                confirmDialogOpen = true;
            }

            repaintNeeded = true;
            return true;
        } else if (boardDirty) {
            return false;
        } else {
            int cellSize;
            int drag;

            if (isKeyHeld(97)) {
                cellSize = getFontHeight(1024);

                if (combo == 5) {
                    cellSize = getFontHeight(1024);
                }

                // A drag has to pass 5 pixels either way before scrolling starts. Once hasScroll
                // is set, every later movement scrolls.
                if ((drag = bulletCount - touchY) <= -5 || drag >= 5 || hasScroll) {
                    if (!hasScroll) {
                        anchorY = cameraY;
                    }

                    // cameraY and related scroll values are fixed point with 10 fractional bits,
                    // so a drag of 12 pixels adds 12288. levelIndex keeps this frame's change and
                    // is later reused as fling momentum.
                    levelIndex = anchorY + (drag << 10) - cameraY;
                    // Scrolling stops once the last fireTimer rows fill the view. With 10 rows, 6
                    // visible and 20-pixel rows, the limit is 80 pixels, or 81920.
                    if ((cameraY = anchorY + (drag << 10)) > (hintCount - fireTimer) * cellSize << 10) {
                        cameraY = (hintCount - fireTimer) * cellSize << 10;
                    }

                    if (cameraY < 0) {
                        cameraY = 0;
                    }

                    hasScroll = true;
                }

                if (hasScroll) {
                    // This keeps activeSlot inside the visible rows. It first moves down to the
                    // first row whose top is not above the view, then back up until the row's
                    // bottom fits within fireTimer rows.
                    while (activeSlot * cellSize << 10 < cameraY) {
                        activeSlot++;
                    }

                    while (((activeSlot + 1) * cellSize << 10) - cameraY > fireTimer * cellSize << 10) {
                        activeSlot--;
                    }
                } else {
                    handleTouch();
                }
            } else if (dragActive) {
                handleTouch();
            }

            if (!hasScroll && !isKeyHeld(97) && levelIndex != 0) {
                scrollAccum += frameDelta;

                // Momentum is spent in fixed steps of 10 frameDelta units, so the glide is the
                // same whatever the frame rate.
                while (scrollAccum > 10) {
                    cameraY += levelIndex;
                    // Each step keeps 920/1024 of the speed, so 1000 becomes 898. Below a
                    // magnitude of 10 the speed drops to zero, ending the glide.
                    if ((levelIndex = levelIndex * 920 >> 10) > -10 && levelIndex < 10) {
                        levelIndex = 0;
                    }

                    cellSize = getFontHeight(1024);

                    if (combo == 5) {
                        cellSize = getFontHeight(1024);
                    }

                    if (cameraY > (hintCount - fireTimer) * cellSize << 10) {
                        cameraY = (hintCount - fireTimer) * cellSize << 10;
                    }

                    if (cameraY < 0) {
                        cameraY = 0;
                    }

                    scrollAccum -= 10;
                }
            }

            int shift;

            if (!dragging) {
                mapWidth = scrollPos;
            } else if (combo == 1) {
                // While dragging, scrollPos is set to the start value in mapWidth plus the drag in
                // whole rows, held between 0 and lastPage.
                shift = dragDelta / getFontHeight(1024);

                if ((scrollPos = mapWidth + shift) < 0) {
                    scrollPos = 0;
                    mapWidth = 0;
                }

                if (scrollPos > lastPage) {
                    scrollPos = lastPage;
                    mapWidth = lastPage;
                }
            }

            // bossHp is moved so that activeSlot lies between bossHp and bossHp + fireTimer - 1.
            for (; bossHp > activeSlot; bossHp--) {
            }

            while (bossHp + fireTimer <= activeSlot) {
                bossHp++;
            }

            tickTimers();
            dialogPending = true;
            shift = 0;

            if (hasItems) {
                shift = itemCounts[activeItem];
            }

            int kind = shift;

            if (shift == 5) {
                // A lastMarker of -1 means no drag is in progress. Without one, bulletY follows
                // cursorActor until its move ends.
                if (lastMarker != touchY && lastMarker != -1) {
                    bulletActive = true;
                    bulletY = bulletBase + (lastMarker - touchY);
                    int clamped = 0;

                    if (bulletY >= 0) {
                        clamped = bulletY;
                    }

                    bulletY = clamped;
                    // bulletY is held between 0 and (gold - 7) times a seventh of the play height.
                    // With gold 18 and a top offset of 42 that is 11 * 50 = 550.
                    bulletY = clamped <= (gold - 7) * ((392 - getTopOffset()) / 7) ? bulletY : (gold - 7) * ((392 - getTopOffset()) / 7);
                } else {
                    advanceActor(cursorActor);
                    if (!bulletHit || !isMoveFinished(cursorActor)) {
                        bulletY = cursorActor.posY;
                    }

                    if (isMoveFinished(cursorActor)) {
                        bulletHit = true;
                    }
                }
            }

            repaintNeeded = true;
            return true;
        }
    }

    private static boolean handleTouch() {
        int px = touchX;
        int py = touchY;
        if (px >= 0 && px < 240 && py >= getTopOffset() && py < 392) {
            int cellSize = getFontHeight(1024);

            if (combo == 5) {
                cellSize = getFontHeight(1024);
            }

            if (py + cellSize < getTopOffset()) {
                return false;
            } else {
                int worldY;
                int row;
                short flag;

                // Each item owns four shorts in assetIndex starting at 251 + item * 4: type,
                // argument, a flag that must be zero for the row to be selectable, and a label
                // index. Item 5 uses entries 271 to 274. worldY turns the fixed-point cameraY back
                // into pixels before the row is found.
                if ((row = ((worldY = py + (cameraY >> 10)) - getTopOffset()) / cellSize) >= 0 && row < hintCount && worldY - getTopOffset() > 0 && (flag = assetIndex[251 + ((itemSlots[row] << 2) + 2)]) == 0) {
                    activeSlot = row;
                    if (assetIndex[251 + (itemSlots[row] << 2)] == 5 && itemSlots[row] == 5) {
                        if (isKeyHeld(97)) {
                            int labelWidth;
                            // A label and a 60-pixel slider are centred together on the 240-pixel
                            // width, and boxX is the slider's left edge. With labelWidth 100: 120
                            // - (160 >> 1) + 100 = 140, so the slider spans 140 to 199.
                            int boxX = 120 - ((labelWidth = measureText(1024, new StringBuffer().append(labels[assetIndex[251 + ((itemSlots[row] << 2) + 3)]]).append(" : ").toString())) + 60 >> 1) + labelWidth;
                            byte savedFlag;
                            int newFlag = savedFlag = flagData[1];
                            // Touching the label itself sets the level to zero.
                            if (touchX >= boxX - labelWidth && touchX < boxX) {
                                newFlag = 0;
                            } else if (touchX >= boxX && touchX < boxX + 60) {
                                int step;
                                // The slider is split into eight steps, giving levels 8 to 64 in
                                // steps of 8. A touch 30 pixels in gives (240 / 60) + 1 = 5, so
                                // level 40; the last pixel (59) gives 8, so level 64.
                                newFlag = (step = (touchX - boxX << 3) / 60 + 1) << 3;
                            }

                            // Settings are written only when the level really changes, not on
                            // every frame the key is held.
                            if (newFlag != savedFlag) {
                                flagData[1] = (byte) newFlag;
                                adjustVolume(0, 0);
                            }
                        }

                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Items whose argument is 1 first open a confirmation box and return false, so the caller does
     * nothing yet. bonusTimer is saved so items 11 and 12 can restore it.
     */
    private static boolean checkItemAccess(int item) {
        short kind = assetIndex[251 + ((item << 2) + 1)];
        if (!isDialog && kind == 1) {
            isDialog = true;
            mode = item;
            bonusCount = bonusTimer;
            currentItemText = replacePlaceholder(labels[3], labels[assetIndex[251 + ((item << 2) + 3)]], 1);
            layoutBox(1024, new StringBuffer("\u0016").append(currentItemText).toString(), 30, getTopOffset(), 180, 392 - getTopOffset(), 22, 22, 15, false);
            setPosition(-1, false);
            levelUpCount = 0;
            return false;
        } else {
            return true;
        }
    }

    private static void activateItem(int item, int action) {
        short type = assetIndex[251 + (item << 2)];
        short arg = assetIndex[251 + ((item << 2) + 1)];
        if (type == 1 && action == 1) {
            pushState(arg);
        }

        if (type == 4 && action == 1) {
            // This toggles the flag between 0 and 1. arg indexes flagData, so it must be 0 to 3.
            flagData[arg] = (byte) (1 - flagData[arg]);
            saveSettings();
            // Turning off slot 0 also stops the player.
            if (arg == 0) {
                stopPlayer();
            }
        }

        if (type == 5) {
            if (action == 1) {
                adjustVolume(arg, 100);
            }

            if (action == 2) {
                adjustVolume(arg, 1);
            }

            if (action == 3) {
                adjustVolume(arg, -1);
            }

            if (arg == 0 && flagData[arg] == 0) {
                stopPlayer();
            }

            saveSettings();
        }

        if (type == 2 && action == 1 && checkItemAccess(item)) {
            int id = item;
            if (item == 8) {
                boardDirty = true;
            }

            if (id == 4) {
                quitApp();
            }

            if (id == 10) {
                popState();
            }

            if (id == 11) {
                // isDialog is still true during this call, so checkItemAccess lets the remembered
                // item through instead of asking again. Clearing isDialog first would reopen the
                // confirmation box for the same item.
                activateItem(mode, 1);
                isDialog = false;
                setPosition(bonusCount, false);
            }

            if (id == 12) {
                isDialog = false;
                setPosition(bonusCount, false);
            }

            if (id == 7) {
                clearRecordStores();
            }

            if (id == 6) {
                flagData[1] = loadStage;
                // A stored level of zero falls back to 64, the highest step the slider can
                // produce.
                if (flagData[1] == 0) {
                    flagData[1] = 64;
                }

                flagData[0] = 1;
                setVolume(flagData[1]);
            }
        }

        if (type == 3 && action == 1 && checkItemAccess(item)) {
            int id = item;
            switch (item) {
                case 0:
                    startGame();
                    boardDirty = true;
                    break;

                case 1:
                    actionType = 0;
                    pushState(7);
                    break;

                case 7:
                    cameraLocked = false;
                    resetMultipliers();
                    resetStats();
                    fogCount = -1;
                    for (int slot = 0; slot < 4; slot++) {
                        cellFlags[slot] = false;
                    }

                    saveState();
                    // Entry 253 is the flag slot of item 0 (251 + 0 * 4 + 2). A nonzero value
                    // makes that row unselectable by touch.
                    assetIndex[253] = 2;
                    break;

                case 14:
                    actionType = 1;
                    pushState(7);
                    break;

                case 16:
                    actionTarget = 0;
                    pushState(5);
                    break;

                case 17:
                    actionTarget = 1;
                    pushState(5);
                    break;

                case 18:
                    actionTarget = 2;
                    pushState(5);
            }

            // Item 9 is checked outside the switch; it only marks the board to close at the next
            // frame.
            if (id == 9) {
                boardDirty = true;
                exitOnNext = true;
            }
        }
    }
}
