import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: menu screens, text pages, soft key labels, scroll arrows, volume bars and drag scrolling.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] dataBuffer = new byte[200312];
    private static int dataLength;
    private static byte[] pixelBuffer = new byte[200312];
    private static Image[] sprites = new Image[161];
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static boolean musicPlaying = false;
    private static int animTick2;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int tickCount;
    private static int frameBudget;
    private static int lastTime;
    private static int frameDelta;
    private static boolean initialized;
    private static int[] keyRepeat = new int[4];
    private static byte[] flagData;
    private static byte[] scriptData;
    private static short[] assetIndex;
    private static boolean inputLocked;
    private static boolean hasMenu;
    private static boolean dirty;
    private static int touchX;
    private static int touchY;
    private static String[] labels = new String[84];
    private static Graphics graphics;
    private static boolean hasSecondaryAction;
    private static GameScreen instance;
    private static boolean menuDrawn;
    private static boolean fireHeld;
    private static boolean isDialog;
    private static boolean hasItems;
    /**
     * Screen stack: itemCounts holds screen ids, activeItem indexes the top, and pathY keeps the
     * selection of each level beneath it.
     */
    private static int[] itemCounts = new int[5];
    private static int[] pathY = new int[5];
    private static int[] itemSlots = new int[8];
    private static int activeItem;
    private static int activeSlot;
    private static int hintCount;
    private static int combo;
    private static int comboTimer;
    private static int scrollOffset;
    private static int pageIndex;
    private static int fireTimer;
    /**
     * cameraY and cameraOffset carry 10 fractional bits, so shift right by 10 for pixels.
     */
    private static int cameraY;
    private static int anchorY;
    private static boolean hasScroll;
    private static int cameraOffset;
    private static int dragStartScroll;
    private static int dragDistance;
    private static int dragStartY;
    private static int dragTimer;
    private static int dragAccum;
    private static boolean needsScrollReset;
    private static short[] lineBreaks = new short[200];
    private static int endX;
    private static int textY;
    private static int anchorX;
    private static int anchorY2;
    private static int currentColumn;
    private static int bulletY;
    private static int bonusX;
    private static int bonusY;
    private static boolean isBlinking;
    private static boolean blinkOn2;
    private static int blinkTimer;
    private static int blinkPeriod;
    private static boolean cursorFired;
    private static int cursorRow;
    private static int animState;
    private static int animTimer;
    private static int actionTarget;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static boolean hasTopZone;
    private static boolean hasBottomZone;

    private static void updateScreen() {
        int i = itemCounts[activeItem];
        short s = assetIndex[i + 243];

        combo = assetIndex[s + 198];
        comboTimer = assetIndex[198 + (s + 1)];

        hintCount = 0;
        scrollOffset = 0;
        setPosition(0, false);

        int i2 = getFontHeight(1024);
        if (combo == 5) {
            i2 = getFontHeight(1024);
        }
        // Number of whole rows that fit in the list area. With a top offset of 40 and a row height
        // of 22, 352/22 gives 16 rows.
        fireTimer = (392 - getTopOffset()) / i2;

        anchorY = 0;
        cameraY = 0;
        hasScroll = false;
        if (activeSlot >= fireTimer) {
            int j2 = getFontHeight(1024);
            if (combo == 5) {
                j2 = getFontHeight(1024);
            }
            // Scrolls so the selected row is the last visible one. cameraY carries 10 fractional
            // bits: slot 18 of 16 visible rows at 22 px gives 3*22 = 66 px, stored as 67584.
            cameraY = (activeSlot - fireTimer + 1) * j2 << 10;
        }

        // Keeps activeSlot inside the window scrollOffset..scrollOffset+fireTimer-1.
        while (scrollOffset > activeSlot) {
            scrollOffset--;
        }
        while (scrollOffset + fireTimer <= activeSlot) {
            scrollOffset++;
        }

        int i3 = combo;
        fireTimer = (392 - getTopOffset()) / getFontHeight(1024);
        switch (combo) {
            case 0:
            case 5:
                // collect the visible items; jump to the first enabled one if the selection is not enabled
                int k = -1;
                // The screen record at 198+s holds the kind, comboTimer, the entry count and then
                // the item ids. Each item is four shorts at 251+id*4: type, value, state and
                // label.
                for (int l2 = 3; l2 < assetIndex[198 + (s + 2)] + 3; ++l2) {
                    short s1 = assetIndex[198 + (s + l2)];
                    // Empty ids (-1) and items in state 2 are left out. Only state 0 counts as
                    // enabled.
                    if (s1 == -1 || assetIndex[251 + ((s1 << 2) + 2)] == 2)
                        continue;

                    // itemSlots has 8 entries, so a list may show at most 8 items.
                    itemSlots[hintCount] = s1;
                    if (k == -1 && assetIndex[251 + ((s1 << 2) + 2)] == 0) {
                        k = hintCount;
                    }
                    ++hintCount;
                }

                // If the restored selection is not enabled, it moves to the first enabled item
                // when one exists.
                if (assetIndex[251 + ((itemSlots[activeSlot] << 2) + 2)] != 0 && k > -1)
                    activeSlot = k;

                break;
            case 1:
                String s2 = "";
                short s4 = assetIndex[198 + (s + 2)];
                short s3 = assetIndex[198 + (s + 3)];
                switch (s4) {
                    case 1:
                        s2 = labels[s3];
                        // Screen 3 appends label 36 after a blank line.
                        if (i == 3) {
                            s2 += "\n\n" + labels[36];
                        }

                        break;

                    case 3:
                        // Kind 3 builds the text from generator s3 rather than a label. Generator
                        // 0 gives the stats text.
                        if (s3 < 256) {
                            int i4 = s3;
                            StringBuffer stringbuffer = new StringBuffer();
                            switch (i4) {
                                case 0:
                                    stringbuffer.append(buildStatsText());
                                    break;
                            }
                            s2 = stringbuffer.toString();
                            break;
                        }

                        break;
                }
                layoutBox(1024, s2, 30, getTopOffset(), 180, 392 - getTopOffset(), 0, 0, 15, false);
                setPosition(-1, false);
                pageIndex = 0;
                // A text page counts as a single entry.
                ++hintCount;

                break;
            case 2:
                if (i == 5) {
                    resetInput();
                    resetTimer();
                    clampScroll();
                }
                break;

            default:
                break;
        }
        switch (i) {
            case 0:
                resetStateFlags();
                assetIndex[281] = 0;
                break;

            case 2:
                assetIndex[281] = 2;
                break;

            default:
                break;
        }

        tickTimers();
    }

    private static void pushState(int i) {
        // activeItem is -1 while the stack is empty, so there is no selection to save then.
        if (activeItem >= 0) {
            pathY[activeItem] = activeSlot;
        }
        ++activeItem;
        // itemCounts holds 5 levels, so nesting deeper than 5 screens runs past the array.
        itemCounts[activeItem] = i;
        activeSlot = 0;
        updateScreen();
    }

    private static void popState() {
        // Needs activeItem of at least 1, or pathY is read at -1.
        --activeItem;
        activeSlot = pathY[activeItem];
        updateScreen();
    }

    private static int getRowSpacing() {
        // Only list screens have a row height. Elsewhere 0 keeps the down-arrow test false.
        if (combo != 0 && combo != 5) {
            return 0;
        }

        int i = getFontHeight(1024);
        if (combo == 5) {
            i = getFontHeight(1024);
        }
        return i;
    }

    private static boolean isTouchInZone(int zone) {
        boolean l = false;
        boolean r = false;

        boolean u = false;
        boolean d = false;

        // Zones 0/1 are the left and right arrows beside a selected type 5 or 6 row above the soft
        // key bar. They are 36 px wide, ending at x 30 and starting at x 210, to match where those
        // arrows are drawn.
        if (comboTimer != -1) {
            int i = itemSlots[activeSlot];
            short s = assetIndex[251 + (i << 2)];

            if (touchY <= 396 && (s == 5 || s == 6)) {
                measureText(1024, labels[assetIndex[251 + ((i << 2) + 3)]] + (s == 5 ? " : " : ""));
                if (i == 5 && touchX >= -6 && touchX <= 30) {
                    l = true;
                }

                if (i == 5 && touchX >= 210 && touchX <= 246) {
                    r = true;
                }
            }
        }

        // Zones 2/3 sit in the bar within half a row height of x 120. They are split at y 414, and
        // a touch exactly on 414 hits neither.
        if (touchY > 396 && touchX > 120 - (getFontHeight(1024) >> 1) && touchX < 120 + (getFontHeight(1024) >> 1)) {
            if (touchY < 414) {
                u = true;
            }
            if (touchY > 414) {
                d = true;
            }
        }

        if (zone == 0 && l) {
            return true;
        }
        if (zone == 1 && r) {
            return true;
        }
        if (zone == 2 && u) {
            return true;
        }
        if (zone == 3 && d) {
            return true;
        }
        return false;
    }

    private static void tickTimers() {
        if (combo == 0 || combo == 5) {
            getFontHeight(1024);
            if (combo == 5) {
                getFontHeight(1024);
            }
            getTopOffset();
        }
    }

    private static void drawScrollArrows(boolean flag, boolean flag1) {
        if (dirty) {
            return;
        }

        // List screens outside a dialog use fixed arrow bounds.
        if (!isDialog && (combo == 0 || combo == 5)) {
            boundLeft = 8;
            boundRight = 232;
            boundTop = 125;
            boundBottom = 414;
        }

        int k = boundTop;
        int i1 = boundBottom;

        int j = 0;
        if (hasItems) {
            j = itemCounts[activeItem];
        }

        // The root screen (or no item stack) puts the up arrow at y 130 instead.
        if (j == 0) {
            k = 130;
        }

        if (flag)
            drawFrame(2, 120, k, 17, 0);
        if (flag1)
            drawFrame(3, 120, i1, 33, 0);

        // Records which arrows were drawn.
        hasTopZone = flag;
        hasBottomZone = flag1;
    }

    private static void drawScrollBar(int i, int j, int k) {
        graphics.setColor(0xFCD600);

        int i4 = 392 - getTopOffset() - 10;
        // Maps a span onto the scroll track, which is the list area less 10 px. i is the thumb
        // start, j the visible part and k the whole, all in one unit, and k must not be zero. With
        // a track of 342, i=100, j=200 and k=400, the thumb starts 85 px down and is 171 px long.
        int l = i4 * i / k;
        int j1 = i4 * j / k;
        // The length rounds up unless the division is exact, so a short visible part still gets at
        // least 1 px.
        int k1 = i4 * j % k == 0 ? 1 : 0;
        int i1 = j1 + (1 - k1);

        // The thumb is two 10 px discs joined by a bar running from centre to centre, hence the +5
        // on the bar.
        graphics.fillArc(228, getTopOffset() + l, 10, 10, 0, 360);
        graphics.fillArc(228, getTopOffset() + l + i1, 10, 10, 0, 360);

        graphics.fillRect(228, getTopOffset() + l + 5, 10, i1);
    }

    private static void drawOptionLabels(int i, int j) {
        if (dirty) {
            return;
        }

        // A label whose icon was drawn gets no text. -1 means no label on that side.
        if (drawChoice(true, i))
            i = -1;
        if (drawChoice(false, j)) {
            j = -1;
        }
        animTick2 = 0;
        boolean flag = false;
        boolean flag1 = false;
        // A touch in the bar more than a row height left or right of the centre highlights that
        // label.
        if (touchY > 396 && touchY < 432) {
            if (touchX < 120 - getFontHeight(1024))
                flag = true;
            else if (touchX > 120 + getFontHeight(1024))
                flag1 = true;
        }
        graphics.setColor(255 << 16 | 255 << 8 | 255);
        if (flag) {
            graphics.setColor(0xFAFF6B);
        }
        if (i != -1) {
            // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
            drawString(1024, labels[i], 3, 431, 36);
        }
        graphics.setColor(255 << 16 | 255 << 8 | 255);
        if (flag1) {
            graphics.setColor(0xFAFF6B);
        }
        if (j != -1) {
            drawString(1024, labels[j], 237, 431, 40);
        }
    }

    private static void renderFrame() {
        setClipRect(0, 0, 240, 432);

        if (isDialog) {
            drawScreen();

            int j = anchorY2;
            graphics.setColor(0xFAFF6B);

            drawText(1024, anchorX, j, cameraOffset >> 10);

            boolean flag1 = currentColumn > 0 || cameraOffset > 0;
            boolean flag4 = currentColumn < endX - 1;

            drawScrollArrows(flag1, flag4);
            drawOptionLabels(1, 2);

            return;
        }

        if (fireHeld) {
            if (isAnimating()) {
                graphics.setColor(0x003C6B);
                graphics.fillRect(0, 0, 240, 432);
            } else {
                // animTimer counts down in the same units as frameDelta. When it runs out, state 0
                // advances and state 1 sends a key press.
                animTimer -= frameDelta;
                if (animTimer <= 0) {
                    switch (animState) {
                        case 0:
                            setDelayState(1);
                            break;

                        case 1:
                            instance.keyPressed(assetIndex[27] - 50);
                            break;
                    }
                }
                switch (animState) {
                    case 0: {
                        // vertical gradient, 8.8 fixed-point colour channels
                        int k3 = (150 << 8);
                        int l3 = (227 << 8);
                        int i4 = (255 << 8);

                        for (int i5 = 0; i5 < 432 << 8 && i5 >> 8 < 432; i5 += 4 << 8) {
                            // Takes the integer part of each channel into its byte: red from bits
                            // 8-15 shifted up by 8, green kept in place, blue shifted down.
                            graphics.setColor(k3 << 8 & 0xff0000 | l3 & 0xff00 | i4 >> 8 & 0xff);
                            graphics.fillRect(0, i5 >> 8, 240, 5);
                            k3 -= 315;
                            l3 -= 142;
                            i4 -= 80;
                        }

                        drawFrame(37, 120, 216, 3, 0);
                        break;
                    }

                    case 1:
                        clearScreen();
                        drawFrame(36, 120, 251, 3, 0);
                        drawFrame(35, 120, 6, 17, 0);
                        break;
                }
            }
            drawOptionLabels(34, -1);

            return;
        }

        menuDrawn = true;
        drawScreen();

        int top;
        // Y of the first row: the list top raised by the scroll in whole pixels.
        int i = (top = getTopOffset()) - (cameraY >> 10);
        int j1 = -1;

        int k1;

        // The right label depends on stack depth, then on hasSecondaryAction.
        if (activeItem > 0)
            k1 = 5;
        else if (hasSecondaryAction)
            k1 = 8;
        else
            k1 = 7;
        switch (combo) {
            case 0: {
                // The clip is saved so the list can be clipped to its area, 1 px taller, and
                // restored afterwards.
                int l = clipX;
                int i1 = clipY;
                int l1 = clipWidth;
                int j2 = clipHeight;

                setClipRect(0, getTopOffset(), 240, 392 - getTopOffset() + 1);
                for (int l3 = 0; l3 < hintCount; l3++) {
                    int i3 = itemSlots[l3] << 2;
                    short s = assetIndex[i3 + 251];
                    short s2 = assetIndex[251 + (i3 + 1)];
                    short s3 = assetIndex[251 + (i3 + 2)];
                    short s4 = assetIndex[251 + (i3 + 3)];
                    String s1 = labels[s4];
                    int color = 0xFAFF6B;
                    if (s == 4) {
                        String s10 = s1 + " : ";
                        if (flagData[s2] == 1) {
                            s1 = s10 + labels[9];
                        } else {
                            s1 = s10 + labels[10];
                        }
                    }
                    int k5 = 120;
                    if (s == 5) {
                        s1 += " : ";
                        int i5 = measureText(1024, s1);
                        // Centres label and 60 px bars together on x 120. With a text width of 80,
                        // the bars start at 130 and the text is centred at 90, spanning 50..130,
                        // so the whole spans 50..190.
                        int i6 = 120 - (i5 + 60 >> 1) + i5;
                        k5 = i6 - (i5 >> 1);

                        // A value index of 0 reads the volume byte flagData[1].
                        if (s2 == 0) {
                            drawVolumeBars(i6, i, 60, getFontHeight(1024), flagData[1]);
                        } else {
                            drawVolumeBars(i6, i, 60, getFontHeight(1024), flagData[s2]);
                        }
                    }
                    // State 1 rows are greyed and never set the left label.
                    if (s3 == 1) {
                        color = 0x555555;
                    } else if (l3 == activeSlot) {
                        color = 0xFAFF6B;
                        if (s == 4) {
                            j1 = 6;
                        } else if (s == 5) {
                            if (s2 == 0) {
                                j1 = 9 + (flagData[1] == 0 ? 0 : 1);
                            } else {
                                j1 = 9 + (flagData[s2] == 0 ? 0 : 1);
                            }
                        } else {
                            j1 = 4;
                        }
                    }
                    animTick2 = 0;
                    graphics.setColor(color);
                    drawString(1024, s1, k5, i, 17);
                    // Arrows flank only the selected slider or type 6 row. 10 is RIGHT|VCENTER and
                    // 6 is LEFT|VCENTER.
                    if ((s == 5 || s == 6) && l3 == activeSlot) {
                        if (!dirty) {
                            int i15 = i + (getFontHeight(1024) >> 1);
                            drawFrame(4, 30, i15, 10, 0);
                            drawFrame(5, 210, i15, 6, 0);
                        }
                    }
                    i += getFontHeight(1024);
                }

                setClipRect(l, i1, l1, j2);
                boolean flag = false;
                if (cameraY > 0)
                    flag = true;
                boolean flag2 = false;
                // The down arrow shows until cameraY reaches one less than the largest scroll,
                // (rows beyond the window)*row height in fixed point.
                if (cameraY < ((hintCount - fireTimer) * getRowSpacing() << 10) - 1)
                    flag2 = true;
                drawScrollArrows(flag, flag2);
                drawOptionLabels(j1, k1);

                return;
            }

            case 1: {
                graphics.setColor(0xFAFF6B);
                drawText(1024, 30, textY, cameraOffset >> 10);

                if (needsScrollReset) {
                    // Drawn once per request: position cameraOffset, visible the area height,
                    // total the last line break plus that height.
                    drawScrollBar(cameraOffset, 392 - getTopOffset() << 10,
                            (lineBreaks[endX - 1] << 10) + (392 - getTopOffset() << 10));
                    needsScrollReset = false;
                }

                boolean flag1 = false;
                if (currentColumn > 0 || cameraOffset > 0)
                    flag1 = true;
                boolean flag3 = false;
                if (currentColumn < endX - 1)
                    flag3 = true;
                drawScrollArrows(flag1, flag3);
                drawOptionLabels(-1, k1);

                return;
            }

            case 2: {
                if (itemCounts[activeItem] == 5) {
                    drawBackdrop(false);

                    // Grid cells are 45 px wide from x 30, centred at +22. Rows are a seventh of
                    // the list area, centred and shifted up by bulletY, and only drawn inside the
                    // area.
                    int i5 = 30 + bonusX * 45 + 22;
                    int i3 = getTopOffset() + bonusY * ((392 - getTopOffset()) / 7) + ((392 - getTopOffset()) / 7 >> 1) - bulletY;
                    if (i3 >= getTopOffset() && i3 <= getTopOffset() + (392 - getTopOffset()))
                        drawFrame(20, i5, i3, 3, 0);

                    drawGrid();

                    // cursor starts blinking once the blink delay has run out
                    if (!isBlinking) {
                        blinkTimer -= frameDelta;
                        if (blinkTimer <= 0) {
                            isBlinking = true;
                            blinkOn2 = true;
                            blinkPeriod = 200;
                        }
                    } else {
                        blinkPeriod -= frameDelta;
                        if (blinkPeriod <= 0) {
                            blinkOn2 = !blinkOn2;
                            blinkPeriod += 200;
                        }
                    }

                    int i7 = 30 + bonusX * 45 + 22;
                    int i8 = getTopOffset() + bonusY * ((392 - getTopOffset()) / 7) + ((392 - getTopOffset()) / 7 >> 1) - bulletY;
                    if (isBlinking && blinkOn2 && i8 >= getTopOffset() && i8 <= getTopOffset() + (392 - getTopOffset()))
                        drawFrame(21, i7, i8, 3, 0);

                    int i9 = -1;
                    if (isWithinLimit(currentCellIndex(), actionTarget)) {
                        i9 = 4;
                    }
                    if (cursorFired) {
                        // Shown after scrolling is triggered. Rows beyond the first 7 set the
                        // total span.
                        drawScrollBar(bulletY, 55, (cursorRow - 7) * ((392 - getTopOffset()) / 7) + 55);
                    }
                    drawOptionLabels(i9, 5);
                }
                break;
            }

            case 5: {
                int l = clipX;
                int i1 = clipY;
                int l1 = clipWidth;
                int j2 = clipHeight;

                setClipRect(0, getTopOffset(), 240, 392 - getTopOffset() + 1);
                for (int l3 = 0; l3 < hintCount; l3++) {
                    int i5 = itemSlots[l3] << 2;
                    short s = assetIndex[i5 + 251];
                    short s2 = assetIndex[251 + (i5 + 2)];
                    if (s2 != 1 && l3 == activeSlot) {
                        if (s != 4 && s != 5) {
                            j1 = 4;
                        } else {
                            j1 = 6;
                        }
                    }
                    int i6 = i5 >> 2;
                    int i7 = i;
                    getFontHeight(1024);
                    short s3 = assetIndex[251 + ((i6 << 2) + 3)];
                    graphics.setColor(0xFAFF6B);
                    drawString(1024, labels[s3], 120, i7, 17);
                    // State 1 entries get a marker 12 px left of the label and a mirrored one at
                    // 240 minus that x.
                    if (assetIndex[251 + ((i6 << 2) + 2)] == 1) {
                        int i8 = 120 - (measureText(1024, labels[s3]) >> 1) - 12;
                        int i9 = i7 + (getFontHeight(1024) >> 1);
                        drawFrame(11, i8, i9, 10, 0);
                        drawFrame(11, 240 - i8, i9, 6, 0);
                    }
                    i += getFontHeight(1024);
                }

                setClipRect(l, i1, l1, j2);
                boolean flag = false;
                if (cameraY > 0)
                    flag = true;
                boolean flag2 = false;
                if (cameraY < ((hintCount - fireTimer) * getRowSpacing() << 10) - 1)
                    flag2 = true;
                drawScrollArrows(flag, flag2);
                drawOptionLabels(j1, k1);

                return;
            }

            default:
                break;
        }
    }

    /**
     * flag selects the left side (anchor 36) or the right side (anchor 40). Returns true only when
     * an icon was drawn, so the caller drops its text.
     */
    private static boolean drawChoice(boolean flag, int i) {
        int j = -1;
        if (hasMenu) {
            j = itemFontSize(i);
        }
        if (j == -1)
            return false;

        int s = flag ? 36 : 40;

        // the pressed variant of the icon follows the normal one
        int k = itemFontSize(i);
        if (k >= 0) {
            k++;
        }

        boolean flag2 = false;

        if (isKeyHeld(97)) {
            int i1 = 0;
            if ((s & 0xd) != 4)
                i1 = 240;
            int i2 = 0;
            if ((s & 0x32) != 16)
                i2 = 396;

            if (touchX >= i1 && touchY >= i2 && touchX < i1 && touchY < i2 + 36)
                flag2 = true;
        }

        int j2 = 2;
        if ((s & 0xd) == 8) {
            j2 = 238;
        }

        drawFrame((flag2 && k != -1) ? k : j, j2, 430, s, 0);

        return true;
    }

    private static void adjustVolume(int i, int j) {
        // Only channel 0 is handled. flagData[1] holds the volume 0..64 in steps of 8, and 100
        // toggles between 0 and 64. Stepping up past 64 wraps to 0 and stepping down past 0 wraps
        // to 64, so 56+8 gives 64 but 64+8 gives 0.
        switch (i) {
            case 0:
                if (j == 100) {
                    if (flagData[1] > 0)
                        flagData[1] = 0;
                    else
                        flagData[1] = (byte) (1 << 6);
                } else if (j > 0) {
                    flagData[1] += 0 + (1 << 3);
                    if (flagData[1] > (1 << 6))
                        flagData[1] = 0;
                } else if (j < 0) {
                    flagData[1] -= 0 + (1 << 3);
                    if (flagData[1] < 0)
                        flagData[1] = (byte) (1 << 6);
                }
                // flagData[0] is kept as the on/off flag for the level, 0 only at volume 0.
                if (flagData[1] == 0)
                    flagData[0] = 0;
                else
                    flagData[0] = 1;

                setVolume(flagData[1]);
                break;
        }
    }

    private static void drawVolumeBars(int i, int j, int k, int l, int i1) {
        // Bar pitch in 8.8 fixed point. With k=60, the pitch is 1920, so each bar is 7 px with 6
        // px filled and 1 px gap, and 8 bars take 56 px.
        int j1 = (k << 8) / 8;
        for (int k1 = 0; k1 < 8; k1++) {
            // The level 0..64 becomes the lit bar count i1/8, so 24 lights 3 bars.
            if (((i1 << 3) >> 6) > k1)
                graphics.setColor(-1);
            else
                graphics.setColor(0xFF444444);
            graphics.fillRect(i + k1 * (j1 >> 8), j + 1, (j1 >> 8) - 1, l - 2);
        }
    }

    private static boolean isMoving() {
        boolean flag = false;
        // Still moving until frameBudget reaches the start time plus dragDistance.
        if (dragStartY + dragDistance > frameBudget)
            flag = true;

        return flag;
    }

    private static void beginDrag(int i, int j) {
        // Remembers where the drag began so the scroll can be measured from there.
        dragStartScroll = cameraOffset;
        dragStartY = frameBudget;
        dragTimer = j;
        dragDistance = i;
        dragAccum = 0;
    }

    private static void addDragDelta(int deltaY) {
        // Each new delta restarts dragTimer.
        dragAccum += deltaY;
        dragTimer = 0;
    }

    private static void clampScroll2() {
        // Keeps cameraOffset between 0 and the last line break in fixed point. With no lines (endX
        // 0), only the lower bound applies.
        if (cameraOffset < 0)
            cameraOffset = 0;
        else if (endX > 0 && cameraOffset > lineBreaks[endX - 1] << 10)
            cameraOffset = lineBreaks[endX - 1] << 10;
    }
}
