import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] workTable;
    private static int mainState;
    private static byte[] fontWidths = new byte[200312];
    private static int assetCount;
    private static byte[] fontHeights = new byte[200312];
    private static int assetOffset;
    private static Player midiPlayer;
    private static boolean soundOn = false;
    private static Font largeFont = Font.getFont(0, 0, 8);
    private static int pendingIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int currentTimeMs;
    private static int frameCount;
    private static int frameDelta;
    private static int pointerX;
    private static int pointerY;
    private static byte[] fontData;
    private static boolean layoutBusy;
    private static String[] texts = new String[84];
    private static boolean[] gameFlags = new boolean[114];
    private static boolean[] menuFlags = new boolean[20];
    private static Graphics graphics;
    private static boolean isShown;
    private static boolean isPainted;
    private static int scrollPos;
    private static int scrollStart;
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int scrollVelocity;
    private static int scrollTimeAccum;
    private static boolean scrollChanged;
    private static int activeMode;
    private static int defaultMode;
    private static String layoutString;
    private static short[] layoutWords = new short[1200];
    private static short[] lineOffsets = new short[200];
    private static short[] layoutIcons = new short[80];
    private static int layoutWordCount;
    private static int layoutIconCount;
    private static int scrollLineCount;
    private static int lineCount;
    private static int viewHeight;
    private static int textHeight;
    private static int layoutStyle;
    private static int savedStyle;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastScrollLine;
    private static int savedFont;
    private static int savedWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int maxLineWidth;
    private static int boxFont;
    private static int currentLine;
    private static boolean layoutReady;
    private static int[] mtState;
    private static int mtIndex;
    private static Random rng;
    private static int statPoints;
    private static int statMajor;
    private static int statMinor;
    private static int statBonus;
    private static int[] statLabelIds;
    private static int[] statValues;
    private static int progressStage;
    private static int progressLevel;
    private static int progressRound;
    private static IconSprite firstIcon;
    private static IconSprite secondIcon;

    // Advances the text scroll position, either along an eased timed move or by decaying velocity.
    private static void updateScroll() {
        if (layoutString == null) {
            return;
        }
        if (scrollStartTime + scrollDuration > currentTimeMs && scrollDuration != 0) {
            int elapsed;
            int offset;
            // Timed moves use quadratic ease-in-out over half = scrollDuration/2. For example,
            // with duration 250 and elapsed 25: offset -100, remaining 25, eased 625/125 = 5, so
            // position is 5 of 250 and the scroll has covered 2% of its distance after 10% of the
            // time. At elapsed 125 it has covered exactly half.
            int distanceFromMid = (offset = (elapsed = currentTimeMs - scrollStartTime) - (scrollDuration >> 1)) < 0 ? -offset : offset;
            int remaining;
            int eased = (remaining = (scrollDuration >> 1) - distanceFromMid) * remaining / (scrollDuration >> 1);
            int progress = (scrollDuration >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + (scrollDuration >> 1);
            // scrollPos and scrollStart are in 1/1024 pixel units, so a line offset of 30 px is 30
            // << 10 = 30720 here.
            scrollPos = scrollStart + position * scrollDistance / scrollDuration;
            scrollChanged = true;
            return;
        }
        if (scrollVelocity != 0) {
            scrollTimeAccum += frameDelta;
            while (scrollTimeAccum > 10) {
                // scrollStart follows scrollPos so that, once velocity reaches zero, the non-timed
                // branch resumes from the decayed position plus scrollDistance.
                scrollStart = scrollPos += scrollVelocity;
                // Velocity decays by 920/1024 (about 0.9) per 10 ms step and snaps to zero inside
                // ±10, so a fling always stops. For example, 1000 becomes 898 after one step.
                if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
                    scrollVelocity = 0;
                }
                clampScroll();
                scrollTimeAccum -= 10;
            }
            scrollChanged = true;
        } else {
            scrollPos = scrollStart + scrollDistance;
        }
        clampScroll();
        for (int line = 0; line < scrollLineCount; line++) {
            // This reads lineOffsets[line + 1], so it needs scrollLineCount + 1 valid offsets. If
            // no line contains the position, currentLine keeps its old value.
            if (lineOffsets[line] <= scrollPos >> 10 && lineOffsets[line + 1] > scrollPos >> 10) {
                currentLine = line;
                return;
            }
        }
    }

    private static void setMode(int mode, boolean asDefault) {
        if (asDefault) {
            // asDefault also records the mode as the default, while activeMode always changes.
            defaultMode = mode;
        }
        activeMode = mode;
    }

    // Breaks the text into words, style codes and inline icons, filling layoutWords, layoutIcons and lineOffsets.
    private static void layoutText(int style, int font, String text, int width, int height, boolean remember, boolean centered) {
        currentLine = 0;
        lineCount = 0;
        scrollPos = 0;
        startScroll(0, 0);
        // Both times are truncated to int, so the int-cast difference stays right across
        // wraparound.
        int lastServiceTime = (int) System.currentTimeMillis();
        layoutReady = false;
        if (remember) {
            savedStyle = style;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutStyle = style;
        layoutString = null;
        layoutString = text;
        viewHeight = height;
        layoutWordCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int wordPos = 0;
        int charPos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = fontHeight(font);
        int spaceWidth = textWidth(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        // lineOffsets holds 200 line tops, layoutWords 200 six-short word entries and layoutIcons
        // 20 icons. Text must stay within these limits.
        lineOffsets[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        int rightEdge = width;
        int iconPos = 0;
        int leftMargin = 0;
        int rightMargin = width;
        int floatBottom = -1;
        int iconVStart = 0;
        int iconHStart = 0;
        int wordWidth = 0;
        int wordVStart = 0;
        int alignChanged = 0;
        int wordHStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (charPos < length) {
            // keep the screen serviced while a long text is being laid out
            if ((!isShown || !isPainted && isShown) && (int) (System.currentTimeMillis() - lastServiceTime) > 250) {
                layoutBusy = true;
                serviceRepaint();
                lastServiceTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(charPos);
            charPos++;
            int lineBreak = 0;
            int forcedBreak = 0;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    lineBreak = 1;
                    forcedBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int codeStart = charPos - 1;
                        int code = 0;
                        // A control code must be followed by decimal digits and a ':'. Without the
                        // colon the scan runs past the end of the string.
                        for (; text.charAt(charPos) != ':'; charPos++) {
                            int scaled;
                            code = (scaled = code * 10) + (text.charAt(charPos) - 48);
                        }
                        charPos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // A style entry is one negative short. Colour codes are stored as
                                // -(code + 16384) and font codes as -(code + 1). drawLayout tells
                                // them apart by comparing -v - 1 with 16383. Word entries are six
                                // non-negative shorts: start, length, x, y, width, height.
                                layoutWords[wordPos++] = (short) -(code + 1 + 16383);
                                break;
                            }
                            layoutWords[wordPos++] = (short) -(code + 1);
                            font = 1024;
                            spaceWidth = textWidth(1024, " ");
                            lineHeight = fontHeight(1024);
                            if (cursorX == lineStartX) {
                                rowHeight = lineHeight;
                            }
                            break;
                        }
                        int iconSize;
                        // The high 16 bits give the icon width and the low 16 bits give its
                        // height.
                        int iconWidth = (iconSize = code == 2 ? 2818091 : code == 3 ? 2818091 : 0) >> 16 & (char) -1;
                        int iconHeight = iconSize & (char) -1;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            // If the icon is wider than the whole line, it is placed anyway.
                            // Backing up again would break forever without consuming any text.
                            if ((cursorX += iconWidth) > rightEdge && width >= iconWidth) {
                                charPos = codeStart;
                                lineBreak = 1;
                                cursorX -= iconWidth;
                                break;
                            }
                            layoutIcons[iconPos++] = (short) code;
                            layoutIcons[iconPos++] = (short) itemX;
                            layoutIcons[iconPos++] = (short) lineY;
                            layoutIcons[iconPos++] = (short) iconHeight;
                            if (rowHeight < iconHeight) {
                                rowHeight = iconHeight;
                            }
                            lineEndX = cursorX;
                            if (charPos == length) {
                                lineBreak = 1;
                            }
                            break;
                        }
                        // A floating icon may only start a line. Otherwise the line is ended and
                        // the code is re-read (charPos = codeStart) at the start of the next line.
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    // leftMargin and rightMargin keep later lines indented beside
                                    // the float until lineY passes floatBottom.
                                    leftMargin = iconWidth;
                                    cursorX = iconWidth;
                                    break;
                                case 1:
                                    {
                                        int leftEdge = width - iconWidth;
                                        itemX = leftEdge;
                                        rightMargin = leftEdge;
                                        rightEdge = leftEdge;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - iconWidth) / 2;
                                    rowHeight = iconHeight;
                                    lineBreak = 1;
                                    forcedBreak = 1;
                                    // A centred float occupies its own rows. Extra line offsets
                                    // every lineHeight give scrolling stops inside its height.
                                    for (int rowOffset = lineHeight; rowOffset < iconHeight; rowOffset += lineHeight) {
                                        lineOffsets[lineIndex] = (short) (lineY + rowOffset);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            floatBottom = lineY + iconHeight + 2;
                            layoutIcons[iconPos++] = (short) code;
                            layoutIcons[iconPos++] = (short) itemX;
                            layoutIcons[iconPos++] = (short) lineY;
                            layoutIcons[iconPos++] = (short) iconHeight;
                            iconVStart = iconPos;
                            iconHStart = iconPos;
                            break;
                        }
                        lineBreak = 1;
                        forcedBreak = 1;
                        charPos = codeStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        lineBreak = 1;
                    }
                    break;
                case ' ':
                    // Spaces at the start of a line add no width, and runs of spaces collapse to
                    // one spaceWidth.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; charPos < length && text.charAt(charPos) == ' '; charPos++) {}
                    break;
                default:
                    {
                        charPos--;
                        int wordStart = charPos;
                        int lastFit = -1;
                        int available = rightEdge - cursorX;
                        int breakAfter = 0;
                        int marginWidth = rightMargin - leftMargin;
                        // The scan extends across spaces while the text still fits, so one
                        // six-short entry can hold several words. lastFit remembers the last
                        // space-delimited end that fitted.
                        for (; charPos <= length; charPos++) {
                            int nextChar;
                            if ((nextChar = charPos == length ? -1 : (int) text.charAt(charPos)) == 32 || nextChar == 10 || nextChar == 9
                                    || nextChar >= 19 && nextChar <= 28 || nextChar == -1) {
                                int segmentWidth;
                                if ((segmentWidth = textWidth(font, text.substring(wordStart, charPos))) > available) {
                                    if (lastFit >= 0) {
                                        charPos = lastFit;
                                        // After falling back to lastFit, the line is ended only if
                                        // the overflowing word would fit on a fresh line.
                                        // Otherwise it stays on this line and is split next pass.
                                        if (nextChar == 32 && segmentWidth - wordWidth < marginWidth) {
                                            breakAfter = 1;
                                        }
                                        break;
                                    }
                                    // A word that fits a whole line but not the rest of this one
                                    // moves to the next line whole.
                                    if (available < marginWidth && segmentWidth < marginWidth) {
                                        charPos = wordStart;
                                        lineBreak = 1;
                                        break;
                                    }
                                    // the word is wider than a line: split it where it stops fitting
                                    charPos = wordStart + 1;
                                    int partWidth;
                                    int fittedWidth = partWidth = textWidth(font, text.substring(wordStart, charPos));
                                    for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, charPos))) {
                                        charPos++;
                                        fittedWidth = partWidth;
                                    }
                                    wordWidth = fittedWidth;
                                    // If not even one character fits, the line breaks when the
                                    // margin width allows one character. If it doesn't, one
                                    // character is forced so the loop always consumes input.
                                    if (wordStart == --charPos) {
                                        if (partWidth < marginWidth) {
                                            lineBreak = 1;
                                            break;
                                        }
                                        charPos++;
                                        wordWidth = textWidth(font, text.substring(wordStart, charPos));
                                    }
                                    break;
                                }
                                lastFit = charPos;
                                wordWidth = segmentWidth;
                                if (nextChar != 32) {
                                    // When the run ends at a newline, a control code or the end of
                                    // text, trailing spaces are dropped from both its length and
                                    // its width.
                                    for (; text.charAt(charPos - 1) == ' '; charPos--) {}
                                    int trimmedWidth = 0;
                                    if (charPos > wordStart) {
                                        trimmedWidth = textWidth(font, text.substring(wordStart, charPos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (lineBreak == 0) {
                            itemX = cursorX;
                            lineEndX = cursorX += wordWidth;
                            layoutWords[wordPos++] = (short) wordStart;
                            layoutWords[wordPos++] = (short) (charPos - wordStart);
                            layoutWords[wordPos++] = (short) itemX;
                            layoutWords[wordPos++] = (short) lineY;
                            layoutWords[wordPos++] = (short) wordWidth;
                            layoutWords[wordPos++] = (short) lineHeight;
                            if (breakAfter != 0) {
                                lineBreak = 1;
                            }
                            if (rowHeight < lineHeight) {
                                rowHeight = lineHeight;
                            }
                        }
                        break;
                    }
            }
            // The last piece of text always ends a line, so its alignment and vertical centring
            // are applied.
            if (charPos == length) {
                lineBreak = 1;
            }
            if (alignChanged != 0 || lineBreak != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                // shift the finished run horizontally for right or centre alignment
                if (align != 0) {
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        // Centring uses half the spare width, rounded up. For example, rightEdge
                        // 100 and lineEndX 71 give a shift of 29, so a centred run moves 15.
                        shift = (shift + 1) / 2;
                    }
                    // wordHStart and iconHStart mark the first entries not yet shifted. Style
                    // entries take one slot and are stepped over.
                    while (wordHStart < wordPos) {
                        if (layoutWords[wordHStart] >= 0) {
                            layoutWords[wordHStart + 2] += shift;
                            wordHStart += 6;
                            continue;
                        }
                        wordHStart++;
                    }
                    for (; iconHStart < iconPos; iconHStart += 4) {
                        layoutIcons[iconHStart + 1] += shift;
                    }
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        // After a right-aligned run, the right edge shrinks to where that run
                        // begins, so later text on the same row stops before it.
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    wordHStart = wordPos;
                    iconHStart = iconPos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            if (lineBreak != 0) {
                // centre the items of the finished line vertically within its height
                while (wordVStart < wordPos) {
                    if (layoutWords[wordVStart] >= 0) {
                        // Items shorter than the row are centred in it. For example, a 14 px word
                        // in a 20 px row moves down 3.
                        layoutWords[wordVStart + 3] += (rowHeight - layoutWords[wordVStart + 5]) / 2;
                        wordVStart += 6;
                        continue;
                    }
                    wordVStart++;
                }
                for (; iconVStart < iconPos; iconVStart += 4) {
                    layoutIcons[iconVStart + 2] += (rowHeight - layoutIcons[iconVStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                // The float's indent ends only once the next line starts below floatBottom.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineOffsets[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Extra line stops are added until the text covers a float that reaches below the last
        // line.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineOffsets[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        layoutWordCount = wordPos;
        layoutIconCount = iconPos;
        lineCount = lineIndex;
        // This finds the first line from which the rest of the text fits in height, so scrolling
        // never goes past a full last page. For example, offsets 0,10,20,30,40 with height 25 give
        // scrollLineCount 3.
        while (lineIndex > 1) {
            lineIndex--;
            if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        layoutBusy = false;
    }

    // Draws the laid-out text and icons clipped to the text box, starting at the given scroll offset.
    private static void drawLayout(int font, int x, int y, int scroll) {
        if (!layoutReady) {
            return;
        }
        int savedColor = graphics.getColor();
        int baseFont = font;
        int pos = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int oldClipRight = oldClipX + oldClipWidth;
        int oldClipBottom = oldClipY + oldClipHeight;
        int top;
        // The clip runs from one pixel above y down through the box height less both vertical text
        // margins, plus one pixel of slack at each end. It is intersected with the current clip
        // and limited to x below 240.
        int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
        int clipLeft = oldClipX < 0 ? 0 : oldClipX;
        int clipTop = top > oldClipY ? top : oldClipY;
        setClip(clipLeft, clipTop, (240 < oldClipRight ? 240 : oldClipRight) - clipLeft, (bottom < oldClipBottom ? bottom : oldClipBottom) - clipTop);
        while (pos < layoutWordCount) {
            if (layoutWords[pos] >= 0) {
                int relY;
                // A word is drawn if any part of it falls inside the view. Entries run in
                // increasing y, so the first one found below the view ends the loop.
                if ((relY = layoutWords[pos + 3] - scroll) > -layoutWords[pos + 5] && relY <= viewHeight) {
                    int drawY = relY + y;
                    int drawX = x + layoutWords[pos + 2];
                    short start = layoutWords[pos];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    drawText(font, layoutString.substring(start, start + layoutWords[pos + 1]), drawX, drawY, 20);
                } else if (relY >= 0) {
                    break;
                }
                pos += 6;
                continue;
            }
            int code;
            if ((code = -layoutWords[pos] - 1) < 16383) {
                // Font code 0 restores the caller's font, and any other code selects font 1024.
                // Colour code 0 restores the colour in effect on entry.
                font = code == 0 ? baseFont : 1024;
            } else {
                code -= 16383;
                Graphics g = graphics;
                int newColor;
                if (code == 0) {
                    newColor = savedColor;
                } else {
                    int colorCode = code;
                    int mappedColor = 16777215;
                    if (colorCode == 1) {
                        mappedColor = 16449387;
                    } else if (colorCode == 2) {
                        mappedColor = 16777215;
                    }
                    newColor = mappedColor;
                }
                g.setColor(newColor);
            }
            pos++;
        }
        for (int iconPos = 0; iconPos < layoutIconCount; iconPos += 4) {
            int relY;
            if ((relY = layoutIcons[iconPos + 2] - scroll) >= -layoutIcons[iconPos + 3] && relY < viewHeight) {
                int iconX = x + layoutIcons[iconPos + 1];
                short kind = layoutIcons[iconPos];
                int drawY = relY + y;
                int drawX = iconX;
                short kindCopy = kind;
                // Only icon codes 2 and 3 have sprites. Any other code takes up layout space but
                // draws nothing.
                if (kind == 2) {
                    drawX += 21;
                    drawY += 43;
                    drawSprite(drawX, drawY, firstIcon.sourceId, firstIcon.frame, firstIcon.mode);
                } else if (kindCopy == 3) {
                    drawX += 21;
                    drawY += 43;
                    drawSprite(drawX, drawY, secondIcon.sourceId, secondIcon.frame, secondIcon.mode);
                }
            } else if (relY >= 0) {
                break;
            }
        }
        // The caller's clip and colour are restored, even when a colour code was left active.
        setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics.setColor(savedColor);
    }

    // Lays out the text for a box and computes the box geometry and page counts.
    private static void openTextBox(int style, String text, int x, int y, int width, int height, int marginX, int marginY, int flags, boolean remember) {
        boolean rememberLayout = remember;
        int innerHeight = height - (marginY << 1);
        int innerWidth = 180 - (marginX << 1);
        String boxText = text;
        int font = 1024;
        // Text is laid out two pixels narrower than the inner width. The box is then centred on
        // the screen.
        layoutText(-1, font, boxText, innerWidth - 2, innerHeight, rememberLayout, true);
        // linesPerPage is at least 1, even when the font is taller than the box.
        if ((linesPerPage = innerHeight / fontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        for (int line = 1; line < lineCount; line++) {
            // currentLine is used here as the first line of the page being counted. It is reset to
            // 0 at the end.
            if (lineOffsets[line] - lineOffsets[currentLine] >= viewHeight) {
                currentLine = line - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        // With the fixed width 180, an offset of 30 centres the box in the 240-wide area clipped
        // by drawLayout.
        boxX = marginX + 30;
        boxY = y + marginY;
        boxWidth = 180 - (marginX << 1);
        boxHeight = height - (marginY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if ((contentHeight = textHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        // A single-page box shrinks to its content and is centred in the space it had. For
        // example, height 100, marginY 10 and content 50 give an inner offset of 15 and an outer
        // height of 70.
        if (pageCount == 1) {
            int spareHeight = height - (marginY << 1) - contentHeight;
            boxY += spareHeight >> 1;
            boxHeight -= spareHeight;
        }
        int spareWidth = 180 - (marginX << 1) - maxLineWidth;
        boxX += spareWidth >> 1;
        boxWidth -= spareWidth;
        // The margins are added back so the box fields describe the outer frame around the text.
        boxX -= marginX;
        boxY -= marginY;
        boxWidth += marginX << 1;
        boxHeight += marginY << 1;
        boxFont = 1024;
        currentLine = 0;
    }

    private static boolean scrollByKey(int key) {
        // Key 4 moves up and key 2 moves down. If the scroll rests off a whole-pixel position, the
        // first up press only snaps back to the top of the current line.
        if (key == 4 && (scrollPos & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPos - (lineOffsets[currentLine] << 10)));
            return true;
        }
        // At either end, currentLine is clamped and false reports that nothing moved.
        if (key == 2 && ++currentLine > lastScrollLine) {
            currentLine = lastScrollLine;
            return false;
        }
        if (key == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startScroll(250, (lineOffsets[currentLine] << 10) - scrollPos);
        return true;
    }

    private static void moveTextOrigin(int newTextX, int newTextY) {
        int dx = newTextX - textX;
        int dy = newTextY - textY;
        textX = newTextX;
        textY = newTextY;
        // The box moves by the same delta as the text, so frame and text stay aligned.
        boxX += dx;
        boxY += dy;
    }

    // Finds the glyph index of a character in the given bitmap font.
    private static int glyphIndex(int font, char ch) {
        // A font's glyphs run from its table entry to the next font's entry. Font numbers start at
        // 3.
        for (int index = 0; index < fontData[3 + (font + 1 - 3)] - fontData[3 + (font - 3)]; index++) {
            if (fontData[4 + (fontData[3 + (font - 3)] + index)] == ch) {
                return index;
            }
        }
        // A character the font lacks is drawn as glyph 0.
        return 0;
    }

    private static void drawBitmapText(int font, String text, int x, int y) {
        for (int pos = 0; pos < text.length(); pos++) {
            int glyph = glyphIndex(font, text.charAt(pos));
            byte spriteIndex;
            // Sprite indices are stored plus one, so 0 means the glyph has no image but still
            // advances the pen.
            if ((spriteIndex = fontData[26 + (fontData[25 + (font - 3)] + glyph)]) > 0) {
                drawSprite(spriteIndex - 1, x + fontData[2 + (fontData[1 + (font - 3)] + glyph)], y + fontData[3 + (fontData[2 + (font - 3)] + glyph)], 20, 0);
            }
            x += fontData[1 + (fontData[font - 3] + glyph)];
        }
    }

    // Mersenne Twister style seeding.
    private static void seedMt(int seed) {
        (mtState = new int[624])[0] = seed;
        // seedMt must run before nextMtRandom. Seeding leaves mtIndex at 624, so the first draw
        // regenerates the whole state.
        mtIndex = 1;
        while (mtIndex < 624) {
            mtState[mtIndex] = 1812433253 * (mtState[mtIndex - 1] ^ mtState[mtIndex - 1] >> 30) + mtIndex;
            int[] state = mtState;
            int index = mtIndex;
            state[index] = state[index];
            mtIndex++;
        }
    }

    private static int nextMtRandom() {
        int[] mag = new int[2];
        mag[1] = -1727483681;
        int[] table = mag;
        if (mtIndex >= 624) {
            int kk;
            for (kk = 0; kk < 227; kk++) {
                int y = mtState[kk] & 0x8000000 | mtState[kk + 1] & 0x7fffffff;
                // y & 1 picks 0 or the twist constant to XOR in.
                mtState[kk] = mtState[kk + 397] ^ y >> 1 ^ table[y & 1];
            }
            for (; kk < 623; kk++) {
                int y = mtState[kk] & 0x8000000 | mtState[kk + 1] & 0x7fffffff;
                mtState[kk] = mtState[kk - 227] ^ y >> 1 ^ table[y & 1];
            }
            int y = mtState[623] & 0x8000000 | mtState[0] & 0x7fffffff;
            mtState[623] = mtState[396] ^ y >> 1 ^ table[y & 1];
            mtIndex = 0;
        }
        int raw;
        int step1;
        int step2;
        int step3;
        int result;
        // This tempering spreads the state bits into the 32-bit output.
        return result = (step3 = (step2 = (step1 = (raw = mtState[mtIndex++]) ^ raw >> 11) ^ step1 << 7 & 0x9d2c5680) ^ step2 << 15 & 0xefc60000)
                ^ step3 >> 18;
    }

    private static int nextRandom() {
        if (rng == null) {
            rng = new Random();
        }
        // Masking the sign bit keeps the result in 0 to 2^31 - 1.
        return rng.nextInt() & 0x7fffffff;
    }

    private static void resetStats() {
        statPoints = 0;
        statMajor = 0;
        statMinor = 0;
        statBonus = 0;
    }

    // Builds the results text: a rank chosen from the weighted score, then one line per statistic.
    private static String buildStatsText() {
        int total = statMajor + statMinor;
        int percent = 0;
        if (total != 0) {
            // With no major or minor count, the percentage is 0 rather than a division by zero.
            percent = statMajor * 100 / total;
        }
        int percentValue = percent;
        statValues[0] = statPoints;
        statValues[1] = statMajor;
        statValues[2] = statMinor;
        statValues[3] = percentValue;
        statValues[4] = statBonus;
        StringBuffer buffer = new StringBuffer();
        // Major counts weigh 25 and minor counts weigh 5. For example, points 300, major 20 and
        // minor 10 give 850, which is rank 2.
        int score = statPoints + statMajor * 25 + statMinor * 5;
        buffer.append(texts[50]);
        int rankScore = score;
        int rank = 0;
        if (rankScore > 7000) {
            rank = 7;
        } else if (rankScore > 5000) {
            rank = 6;
        } else if (rankScore > 3500) {
            rank = 5;
        } else if (rankScore > 2000) {
            rank = 4;
        } else if (rankScore > 1000) {
            rank = 3;
        } else if (rankScore > 500) {
            rank = 2;
        } else if (rankScore > 100) {
            rank = 1;
        }
        // Ranks 0 to 7 map to texts[51] through texts[58].
        buffer.append(texts[rank + 51]);
        for (int stat = 0; stat < 5; stat++) {
            // statLabelIds and statValues must already hold at least five entries.
            buffer.append(replacePlaceholder(texts[statLabelIds[stat]], new StringBuffer().append(statValues[stat]).toString(), 1));
            buffer.append("\n");
        }
        String result;
        return result = buffer.toString();
    }

    private static void resetProgress() {
        progressStage = 1;
        progressLevel = 1;
        progressRound = 1;
    }
}
