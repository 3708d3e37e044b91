import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏主画布（回合状态机 + 棋盘 + 触摸输入）。
 */
public final class GameScreen extends GameCanvas implements Runnable {

    // ----------- PNG 解码相关 -----------
    private static int[] crcTable;
    private static int crc;
    private static int chunkLength;
    private static int chunkType;
    private static boolean hasTransparency;
    private static byte[] pngTrnsChunk = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] IDATTag = "IDAT".getBytes();
    private static byte[] chunkBuf = new byte[4096];
    private static byte[] dataBuffer = new byte[200312];
    private static int dataLength;
    private static int compressedLen;
    private static byte[] frameBufferB = new byte[200312];
    private static int frameLength;
    private static int[] colorTable = new int[161];
    private static int colorCount;
    private static boolean[] keyStates;
    private static int soundId;
    private static VolumeControl volumeControl;
    private static int volumeLevel;

    // ---------- 渲染 ----------
    private static int lastFontKey = -1;
    private static int lastFontStyle = -1;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static boolean blinkPhase;
    private static boolean animating;
    private static int frameCount;
    private static byte[] flagData;
    private static short[] assetIndex;
    private static int[] assetOffsets;

    // ---------- 输入 ----------
    private static int pointerState;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static String[] labels = new String[84];
    private static int keyQueueTail;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[114];
    private static boolean[] keyQueueFlags = new boolean[20];
    private static int frameCounter = 0;
    private static int lastKeyTime;
    private static int keyRepeatCount;
    private static int touchLastX;
    private static int touchLastY;
    private static short[] glyphRuns = new short[80];
    private static int[] randomTable;

    // ---------- 统计 ----------
    private static int revealCount;
    private static int normalWins;
    private static int normalLosses;
    private static int challengeRounds;
    private static int bestLevel0;
    private static int bestLevel1;
    private static int bestLevel2;

    // ---------- 动画 ----------
    private static int standAnimId;
    private static int moveAnimId;
    private static int extraAnimId;
    private static int[] standAnimData;
    private static int[] moveAnimData;
    private static int[] extraAnimData;

    // ---------- 关卡布局 ----------
    private static Pickup[] layoutsA;
    private static Pickup[] layoutsB;
    private static Pickup[] layoutsC;
    private static boolean layoutsLoaded;
    private static Sprite[] actors;
    private static Cell[] cells;

    private static int cellCount;		// 棋盘格子数
    private static int gridOriginX;
    private static int gridOriginY;
    private static int gridWidth;
    private static int gridHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static int tileFrameBase;
    private static int tileShadeBase;
    private static int hazardFrameBase;
    private static short[] cellOrder;

    // ---------- 回合状态 ----------
    private static int phase;
    private static int selectedDirection;		// 当前选中方向 0..5
    private static boolean hasSelection;
    private static boolean[] directionOpen;		// 6 路方向是否可走
    private static int phaseTimer;
    private static int phaseTick;
    private static boolean phaseDone;
    private static boolean[] tutorialShown;
    private static int[] tutorialNext;
    private static int[] tutorialLabel;
    private static int tutorialIndex;
    private static int normalWorld;
    private static int normalLevel;
    private static int challengeLevel;
    private static int challengeWorld;
    private static int challengeLosses;
    private static int challengeWins;
    private static boolean gameStarted;
    private static int gameMode;
    private static boolean sessionValid;
    private static boolean showLevelIntro;
    private static boolean showGoalHint;
    private static boolean showTurnHint;
    private static boolean showTutorial;
    private static boolean showMoveTutorial;
    private static int stateAfterTutorial;
    private static int turnState;
    private static boolean boardReady;
    private static int revealedCell;
    private static int targetCell;
    private static boolean roundActive;
    private static int stateTimer;
    private static String hintText;
    private static Sprite cursorSprite;
    private static Sprite pointerSprite;
    private static int[] cursorAnimData;
    private static int[] pointerAnimData;
    private static boolean showChallengeIntro;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static boolean layoutFlag;

    /**
     * Switches the turn phase and sets up what that phase needs. Input is reset afterwards, so a
     * touch or key made before the change never carries into the new phase.
     */
    private static void setPhase(int next) {
        phase = next;
        switch (next) {
            case 0:
                setDirectionCellsLit(false);
                hasSelection = false;
                break;
            case 1: {
                phaseTick = 0;
                phaseTimer = 200;
                phaseDone = false;
                // A direction counts as open when its neighbour is on the board and is free or
                // open. The result stays in directionOpen until the next entry into phase 1, and
                // setDirectionCellsLit reads it from there.
                for (int dir = 0; dir < 6; dir++) {
                    int neighbor = neighborCell(actors[0].cell, dir, false);
                    boolean open = false;
                    if (neighbor >= 0 && (isFreeCell(cells[neighbor]) || isOpenCell(cells[neighbor]))) {
                        open = true;
                    }
                    directionOpen[dir] = open;
                }
                int selected;
                // If the remembered direction now points at a blocked cell, move it one step to
                // the next open direction so the first highlighted choice is always a usable one.
                if ((selected = findSelectedCell()) >= 0 && !isFreeCell(cells[selected]) && !isOpenCell(cells[selected])) {
                    advanceSelection(1);
                }
                break;
            }
            case 2:
                setDirectionCellsLit(true);
                break;
            default:
                break;
        }
        resetInput();
    }

    /**
     * Only neighbours marked open in directionOpen are changed. directionOpen must be allocated
     * before the first call, which is why initGame creates it before setPhase(0).
     */
    private static void setDirectionCellsLit(boolean lit) {
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = neighborCell(actors[0].cell, dir, false)) >= 0 && directionOpen[dir]) {
                cells[neighbor].lit = lit;
            }
        }
    }

    /**
     * Steps the direction index around the six directions, wrapping in both ways (5 + 1 becomes 0,
     * 0 - 1 becomes 5), until an open one is found. After six tries it stops. With +1 that brings
     * it back to the starting direction, so when nothing is open the selection stays where it was.
     * A delta of 0 leaves it unchanged.
     */
    private static void advanceSelection(int delta) {
        int tries = 0;
        if (delta != 0) {
            do {
                selectedDirection += delta;
                if (selectedDirection < 0) selectedDirection += 6;
                if (selectedDirection >= 6) selectedDirection -= 6;
                tries++;
            } while (!directionOpen[selectedDirection] && tries < 6);
        }
    }

    private static int findSelectedCell() {
        int from = actors[0].cell;
        int target;
        // When the selected direction runs off the board, the selection moves once and the
        // neighbour is looked up again. The result can still be -1, so callers must check it.
        if ((target = neighborCell(from, selectedDirection, false)) == -1) {
            advanceSelection(1);
            target = neighborCell(from, selectedDirection, false);
        }
        return target;
    }

    /**
     * Returns false only when the step and every later step in its chain have already been shown.
     * Otherwise it marks the chosen step as shown and puts its label on screen.
     */
    private static boolean showTutorialStep(int step) {
        int selected = -1;
        search: {
            if (tutorialShown[step]) {
                // 已显示过：沿后续步骤找第一个未显示的
                do {
                    if (tutorialNext[step] == -1) {
                        break search;
                    }
                    step++;
                } while (tutorialShown[step]);
                selected = step;
            } else {
                selected = step;
            }
        }
        if (selected != -1) {
            tutorialIndex = selected;
            tutorialShown[selected] = true;
            String label = labels[tutorialLabel[tutorialIndex]];
            showMessage(label, true);
        }
        return selected != -1;
    }

    private static boolean showNextTutorialStep() {
        int next;
        if ((next = tutorialNext[tutorialIndex]) != -1) {
            return showTutorialStep(next);
        }
        return false;
    }

    private static void reenterMode() {
        if (gameMode == 0) {
            startNormalMode(normalWorld, normalLevel);
            return;
        }
        if (gameMode == 1) {
            // Passing false keeps the challenge win and loss counts when the same challenge is
            // re-entered.
            startChallengeMode(challengeWorld, challengeLevel, false);
        }
    }

    private static void startNormalMode(int world, int level) {
        gameMode = 0;
        gameStarted = true;
        normalWorld = world;
        normalLevel = level;
    }

    private static void startChallengeMode(int world, int level, boolean resetScore) {
        gameStarted = true;
        gameMode = 1;
        challengeWorld = world;
        challengeLevel = level;
        if (resetScore) {
            challengeLosses = 0;
            challengeWins = 0;
        }
    }

    private static void advanceLevel() {
        if (gameMode == 0) {
            normalLevel++;
            return;
        }
        if (gameMode == 1) {
            challengeLevel++;
        }
    }

    private static int getCurrentLevel() {
        int level = -1;
        if (gameMode == 0) {
            level = normalLevel;
        } else if (gameMode == 1) {
            level = challengeLevel;
        }
        return level;
    }

    private static int getCurrentWorld() {
        int world = -1;
        if (gameMode == 0) {
            world = normalWorld;
        } else if (gameMode == 1) {
            world = challengeWorld;
        }
        return world;
    }

    private static boolean canContinue() {
        return gameStarted && sessionValid;
    }

    private static void initGame() {
        sessionValid = true;
        showLevelIntro = true;
        showGoalHint = true;
        showTurnHint = true;
        stateAfterTutorial = -1;
        boardReady = false;
        turnState = -1;
        revealedCell = 0;
        targetCell = 0;
        stateTimer = 0;
        roundActive = true;
        hintText = null;

        Sprite player = new Sprite();
        clearActor(player);
        player.state = 2;

        if (standAnimData == null) {
            standAnimData = readIntBlock(0, 0, 112, (int[]) null);
        }
        standAnimId = addAnimation(standAnimData);
        if (moveAnimData == null) {
            moveAnimData = readIntBlock(0, 152, 88, (int[]) null);
        }
        moveAnimId = addAnimation(moveAnimData);
        if (extraAnimData == null) {
            extraAnimData = readIntBlock(0, 240, 88, (int[]) null);
        }
        extraAnimId = addAnimation(extraAnimData);

        startActorAnimation(player, standAnimId);
        registerActor(player);

        Sprite partner = new Sprite();
        resetActor(partner);
        registerActor(partner);
        if (gameMode == 1) {
            Sprite extra = new Sprite();
            resetActor(extra);
            registerActor(extra);
            extra.active = false;
        }

        // phase is set to -1 first so setPhase(0) runs as a real change from an unset state.
        // selectedDirection starts at 0 again.
        phase = -1;
        selectedDirection = 0;
        phaseTimer = 0;
        phaseTick = 0;
        phaseDone = false;
        hasSelection = false;
        directionOpen = new boolean[6];
        setPhase(0);

        if (cursorAnimData == null) {
            cursorAnimData = readIntBlock(0, 152, 88, (int[]) null);
            // Element 0 of the cursor data is set to 1 once, on the first load. Later calls reuse
            // the stored array unchanged.
            cursorAnimData[0] = 1;
        }
        if (pointerAnimData == null) {
            pointerAnimData = readIntBlock(0, 112, 40, (int[]) null);
        }
        short cursorAnim = addAnimation(cursorAnimData);
        short pointerAnim = addAnimation(pointerAnimData);

        cursorSprite = new Sprite();
        pointerSprite = new Sprite();
        clearActor(cursorSprite);
        clearActor(pointerSprite);
        startActorAnimation(cursorSprite, cursorAnim);
        startActorAnimation(pointerSprite, pointerAnim);

        boardReady = true;
        if (true != false) {
            // ---- 棋盘尺寸 ----
            gridWidth = 224;
            gridHeight = 392;
            cellWidth = gridWidth / 7;
            cellHeight = gridHeight / 9;
            // Centres the board on a 240-wide area: (240 - 224) >> 1 = 8. The vertical origin is 8
            // + ((408 - 392) >> 1) = 16.
            gridOriginX = (240 - gridWidth) >> 1;
            gridOriginY = 8 + ((408 - gridHeight) >> 1);
            for (int i = 0; i < cellCount; i++) {
                positionCell(cells[i]);
            }
            int startCell = actors[0].cell;
            moveActorToCell(actors[0], startCell, false);
            // The partner's pixel position is copied straight from its cell, with no move
            // animation.
            int partnerCell = actors[1].cell;
            actors[1].x = cells[partnerCell].pixelX;
            actors[1].y = cells[partnerCell].pixelY;
        }
    }

    private static void enterGame() {
        loadLabels(3);
        loadFrames(2);
        loadWorldFrames();
    }

    private static void loadWorldFrames() {
        switch (getCurrentWorld()) {
            case 0:
                loadFrames(5);
                return;
            case 1:
                loadFrames(3);
                return;
            case 2:
                loadFrames(4);
                break;
            default:
                break;
        }
    }

    private static void buildLevel() {
        saveState();
        int variant = 0;
        // Worlds and tile sets are not in the same order. World 0 uses set 2, world 1 uses set 0,
        // and world 2 uses set 1.
        switch (getCurrentWorld()) {
            case 0: variant = 2; break;
            case 1: variant = 0; break;
            case 2: variant = 1; break;
            default: break;
        }

        // Each set keeps its shade frames 3 after its tile frames and its hazard frames 12 after
        // them. For example, set 0 uses 70, 73 and 82.
        tileShadeBase = -1;
        switch (variant) {
            case 0:
                tileFrameBase = 70;
                hazardFrameBase = 82;
                break;
            case 1:
                tileFrameBase = 84;
                hazardFrameBase = 96;
                break;
            case 2:
                tileFrameBase = 98;
                hazardFrameBase = 110;
                break;
            default:
                break;
        }

        switch (variant) {
            case 0: tileShadeBase = 73; break;
            case 1: tileShadeBase = 87; break;
            case 2: tileShadeBase = 101; break;
            default: break;
        }

        // The level number is the seed, so the same level always gets the same tile variations.
        seedLevelRandom(getCurrentLevel());

        for (short index = 0; index < cells.length; index++) {
            Cell cell = cells[index];
            cell.index = index;
            cell.lit = false;
            cell.pixelX = 0;
            cell.pixelY = 0;
            cell.kind = 0;
            // One variation value offsets both frame bases, so each cell's tile and shade frames
            // stay a matched pair.
            short variation = (short) (nextLevelRandom() % 3);
            cell.frameA = tileFrameBase + variation;
            cell.frameB = tileShadeBase + variation;
            cell.slot = -1;
            // 每 17 格为两列：前 9 格偶数列，后 8 格奇数列
            int row = index / 17;
            int column;
            if ((column = index % 17) < 9) {
                cell.second = false;
                cell.group = row * 2;
                cell.offset = column;
            } else {
                cell.second = true;
                cell.group = row * 2 + 1;
                cell.offset = column - 9;
            }
            positionCell(cell);
        }
        randomTable = null;

        for (int i = 0; i < cellCount; i++) {
            Cell cell = cells[i];
            cell.kind = 0;
            cell.slot = -1;
        }

        int level = getCurrentLevel();
        int world = getCurrentWorld();

        if (!layoutsLoaded) {
            // All 70 layouts of each world are loaded only once per run. Each layout uses three
            // values of assetOffsets, counting from entry 46. World A starts at layout entry 4, so
            // its set 0 reads entries 58 to 60. B starts at entry 74 and C at entry 144.
            for (short set = 0; set < 70; set++) {
                layoutsA[set].data = loadAssetBlock(assetOffsets[46 + (set + 4) * 3],
                        assetOffsets[46 + ((set + 4) * 3 + 1)], assetOffsets[46 + ((set + 4) * 3 + 2)],
                        (byte[]) null);
                layoutsB[set].data = loadAssetBlock(assetOffsets[46 + (set + 74) * 3],
                        assetOffsets[46 + ((set + 74) * 3 + 1)], assetOffsets[46 + ((set + 74) * 3 + 2)],
                        (byte[]) null);
                layoutsC[set].data = loadAssetBlock(assetOffsets[46 + (set + 144) * 3],
                        assetOffsets[46 + ((set + 144) * 3 + 1)], assetOffsets[46 + ((set + 144) * 3 + 2)],
                        (byte[]) null);
            }
            layoutsLoaded = true;
        }

        // Levels count from 1, so level 1 uses layout 0. A level outside 1 to 70, or a world
        // outside 0 to 2, has no layout here.
        int layoutIndex = level - 1;
        byte[] layout;
        switch (world) {
            case 0: layout = layoutsA[layoutIndex].data; break;
            case 1: layout = layoutsB[layoutIndex].data; break;
            case 2: layout = layoutsC[layoutIndex].data; break;
            default: layout = null; break;
        }

        // 布局：[起点, 已揭开数, 危险格数, 已揭开格..., 危险格...]
        byte startCell = layout[0];
        byte revealedCount = layout[1];
        byte hazardCount = layout[2];
        int cursor = 3;

        // Reseeding with the level number again means the pickup frames come out the same every
        // time this level is built.
        seedLevelRandom(getCurrentLevel());
        for (int n = 0; n < revealedCount; n++) {
            byte cellIdx = layout[n + 3];
            Cell cell = cells[cellIdx];
            cell.kind = 2;
            cell.slot = 44 + nextLevelRandom() % 3;
            // cursor ends at 3 + revealedCount, which is where the hazard cell list begins.
            cursor++;
        }

        for (int n = 0; n < hazardCount; n++) {
            byte cellIdx = layout[cursor + n];
            Cell cell = cells[cellIdx];
            cell.kind = 1;
            cell.slot = hazardFrameBase + nextLevelRandom() % 2;
        }
        randomTable = null;

        moveActorToCell(actors[0], startCell, false);
        updateBoardState();

        // Normal mode skips the goal and turn hints and goes to state 10 after the move step.
        // Challenge mode shows every hint and goes to state 9, where the player picks a cell.
        if (gameMode == 0) {
            showLevelIntro = true;
            showGoalHint = false;
            showTurnHint = false;
            stateAfterTutorial = 10;
            showMoveTutorial = false;
            showTutorial = true;
        } else if (gameMode == 1) {
            showLevelIntro = true;
            showGoalHint = true;
            showTurnHint = true;
            stateAfterTutorial = 9;
            showTutorial = true;
            showMoveTutorial = true;
        }

        int playerCell = actors[0].cell;
        int partnerTarget = -1;
        // The partner aims at the first free neighbour in direction order 0 to 5. If there is none
        // it gets -1.
        for (int dir = 0; dir < 6; dir++) {
            int neighbor;
            if ((neighbor = neighborCell(playerCell, dir, false)) >= 0 && isFreeCell(cells[neighbor])) {
                partnerTarget = neighbor;
                break;
            }
        }
        setActorTarget(actors[1], partnerTarget);

        if (showChallengeIntro && gameMode == 1) {
            setTurnState(0);
            return;
        }
        setTurnState(1);
    }

    private static void setTurnState(int state) {
        // Leaving state 9 first puts the phase back to 0, which clears the highlighted direction
        // cells.
        if (turnState == 9) {
            setPhase(0);
        }
        turnState = state;
        resetMessage(0, true);
        switch (state) {
            case 0:
                showMessage(labels[23], true);
                break;
            case 1: {
                startActorAnimation(actors[0], standAnimId);
                // When a hint is turned off, the state moves straight to the next one by a nested
                // call. resetInput then runs once for each level of nesting.
                if (!showLevelIntro) {
                    setTurnState(2);
                    break;
                }
                if (gameMode == 0) {
                    // "70" is the same value used below as the last level, where no extra praise
                    // line is added.
                    String[] args = {new StringBuffer().append(getCurrentLevel()).toString(), "70"};
                    showMessage(formatLabel(labels[59], args), true);
                    break;
                }
                if (gameMode == 1) {
                    String[] args = {new StringBuffer().append(getCurrentLevel()).toString(),
                            new StringBuffer().append(challengeWins).toString(),
                            new StringBuffer().append(challengeLosses).toString()};
                    showMessage(formatLabel(labels[60], args), true);
                }
                break;
            }
            case 2:
                startActorAnimation(actors[0], standAnimId);
                if (!showGoalHint) {
                    setTurnState(3);
                    break;
                }
                showMessage(labels[61], true);
                break;
            case 3:
                if (!showTutorial) {
                    setTurnState(4);
                    break;
                }
                if (!showTutorialStep(0)) {
                    setTurnState(4);
                }
                break;
            case 4:
                startCellChoice(true);
                break;
            case 5:
                startActorAnimation(actors[0], moveAnimId);
                updateActorPositions();
                break;
            case 6: {
                stateTimer = 400;
                // A newly revealed cell gets its frame from nextRandom, not from the level seed,
                // so this frame can change from one play to the next.
                Cell cell = cells[revealedCell];
                cell.kind = 2;
                cell.slot = 44 + nextRandom() % 3;
                revealCount++;
                targetCell = findNextCell(actors[0]);
                playSound(13, 3);
                break;
            }
            case 7:
                if (!showTurnHint) {
                    setTurnState(8);
                    break;
                }
                showMessage(labels[62], true);
                break;
            case 8:
                if (!showMoveTutorial) {
                    setTurnState(stateAfterTutorial);
                    break;
                }
                if (!showTutorialStep(2)) {
                    setTurnState(9);
                }
                break;
            case 9:
                startCellChoice(false);
                setPhase(1);
                break;
            case 10:
                stateTimer = 200;
                updateActorPositions();
                moveActorToCell(actors[0], targetCell, true);
                break;
            case 11: {
                // 过关
                playSound(16, 3);
                Sprite player = actors[0];
                player.frame = 3;
                player.offsetX = 48;
                player.offsetY = 33;
                int mode;
                if ((mode = gameMode) == 0) {
                    normalWins++;
                } else if (mode == 1) {
                    // challengeRounds goes up on both a win and a loss, so it counts every
                    // challenge round played.
                    challengeRounds++;
                }
                if (gameMode == 0) {
                    int world = normalWorld;
                    // The best level recorded is the level after the one just cleared. Only normal
                    // mode keeps these records.
                    int reached = normalLevel + 1;
                    switch (world) {
                        case 0:
                            if (reached > bestLevel0) bestLevel0 = reached;
                            break;
                        case 1:
                            if (reached > bestLevel1) bestLevel1 = reached;
                            break;
                        case 2:
                            if (reached > bestLevel2) bestLevel2 = reached;
                            break;
                        default:
                            break;
                    }
                }
                if (gameMode == 1) {
                    challengeWins++;
                }
                // Saving happens after all the counters have changed, so the stored statistics
                // include this result.
                saveState();
                StringBuffer buffer = new StringBuffer();
                if (gameMode == 0) {
                    buffer.append(labels[65]);
                    if (getCurrentLevel() != 70) {
                        // Adds one of four praise lines (labels 66 to 69) unless this was level
                        // 70.
                        buffer.append(labels[66 + nextRandom() % 4]);
                    }
                } else {
                    buffer.append(labels[63]);
                }
                showMessage(buffer.toString(), true);
                break;
            }
            case 12: {
                // 失败
                playSound(19, 2);
                int mode;
                if ((mode = gameMode) == 0) {
                    normalLosses++;
                } else if (mode == 1) {
                    challengeRounds++;
                }
                if (gameMode == 1) {
                    challengeLosses++;
                }
                saveState();
                StringBuffer buffer = new StringBuffer();
                if (gameMode == 0) {
                    buffer.append(labels[70]);
                    // Adds one of six failure lines (labels 71 to 76).
                    buffer.append(labels[71 + nextRandom() % 6]);
                } else {
                    buffer.append(labels[64]);
                }
                showMessage(buffer.toString(), true);
                break;
            }
            case 13:
                showMessage(labels[78], true);
                break;
            case 14:
                showMessage(labels[77], true);
                break;
            default:
                break;
        }
        resetInput();
    }

    private static void handlePointer(int event) {
        boolean onText = false;
        // Only event 97 counts as a touch. If the touch lands on message text, skipping the
        // message takes priority over everything below.
        if (hasEvent(event, 97) && isTouchOnText()) {
            onText = true;
        }
        if (onText && skipMessage()) {
            return;
        }
        boolean onSoftKey = false;
        if (hasEvent(event, 97) && isSoftKeyTouched()) {
            onSoftKey = true;
        }
        boolean inBounds = false;
        if (hasEvent(event, 97)) {
            int x = touchX;
            int y = touchY;
            if (x >= boundLeft && x <= boundRight && y >= boundTop && y <= boundBottom) {
                inBounds = true;
            }
        }
        // A soft key touch, or a touch inside the stored bounds rectangle, is handled before any
        // board hit-test.
        if ((onSoftKey || inBounds) && handleSoftKey()) {
            return;
        }

        int touchedCell = -1;
        switch (turnState) {
            case 4:
            case 9:
                if (hasEvent(event, 97)) {
                    // 触点换算为棋盘格子，奇数列下移半格
                    int localX = touchX - gridOriginX;
                    int localY = touchY - gridOriginY;
                    int result = -1;
                    if (localX >= 0 && localX <= gridWidth && localY >= 0 && localY <= gridHeight) {
                        int column;
                        if (((column = localX / cellWidth) & 1) != 0
                                && (localY -= cellHeight >> 1) >= gridHeight - cellHeight) {
                            result = -1;
                        } else {
                            int found = cellAt(column, localY / cellHeight);
                            // cellAt results outside 0 to cellCount - 1 count as no cell.
                            result = found <= cellCount - 1 && found >= 0 ? found : -1;
                        }
                    }
                    touchedCell = result;
                }
                break;
            default:
                break;
        }

        switch (turnState) {
            case 4:
                if (touchedCell >= 0) {
                    revealCell(touchedCell);
                    clearTouch();
                }
                return;
            case 9:
                if (touchedCell >= 0) {
                    chooseMoveTarget(touchedCell, actors[0].cell);
                    clearTouch();
                }
                break;
            default:
                break;
        }
    }

    /**
     * States 5 and 13 are not listed, so a text touch in those states returns false and goes on to
     * the soft key and board checks.
     */
    private static boolean skipMessage() {
        boolean handled = true;
        switch (turnState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                finishMessage();
                resetInput();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
