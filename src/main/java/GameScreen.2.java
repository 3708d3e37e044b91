import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static Object lock = new Object();
    private static int[] timerSamples = new int[4];
    private static int[] crcTable;
    private static DataInputStream assetStream;
    private static byte[] flagData;
    private static String[] labels = new String[84];
    private static short[][] palettes;
    private static boolean inMenu = false;
    private static int enemyCount;
    private static int bulletCount;
    private static int heroX;
    private static int heroY;
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static byte[] pngTrnsChunk = "tRNS".getBytes();
    private static byte[] endChunkType = "IEND".getBytes();
    private static byte[] IDATTag = "IDAT".getBytes();
    private static boolean palettesLoaded = false;
    private static byte[] chunkBuf = new byte[4096];
    private static byte[] dataBuffer = new byte[200312];
    private static int colorFormatCode;
    private static int frameWidth;
    private static byte[] frameBufferB = new byte[200312];
    private static int[] colorTable = new int[161];
    private static boolean[] keyStates;
    private static byte[] assetHeaders;
    private static short[] assetIndex;
    private static int frameIndex;
    private static int[] assetOffsets;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new MediaPlayerListener();
    private static Player player;
    private static boolean busy = false;
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font boldFont = Font.getFont(64, 1, 16);
    private static Font bodyFont2 = Font.getFont(0, 0, 8);
    private static int lastFontKey = -1;
    private static int lastFontStyle = -1;
    private static boolean drawing;
    private static Graphics screenGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int touchX;
    private static int touchY;
    private static int animFrame;
    private static int frameBudget;
    private static boolean blinkPhase;
    private static boolean animating;
    private static int cursorY;

    private static int startTime;
    private static int cursorX;
    private static int ammo;
    private static int frameDelta;
    private static int accumulatedTime;
    private static int animPhase;
    private static int level;
    private static int[] keyQueue = new int[20];
    private static boolean[] keyDown = new boolean[114];
    private static boolean[] found = new boolean[20];
    private static int frameCounter = 0;
    private static boolean inputReceived;
    private static Graphics graphics;
    private static boolean fading;
    public static boolean exitRequested;
    private static boolean repaintNeeded;
    private static GameScreen instance;
    private static int lastKeyTime;

    /**
     * On the first call, the flag array, the six sound slots and the player state are set up once.
     * Each section afterwards is read only once.
     */
    private static void loadSection(int sectionIndex) {
        if (!busy) {
            player = null;
            frameIndex = -1;
            keyStates = new boolean[2];
            soundData = new byte[6][];
            for (int i = 0; i < 2; i++) {
                keyStates[i] = false;
            }
            busy = true;
        }
        if (keyStates[sectionIndex]) {
            return;
        }
        short start = assetIndex[sectionIndex + 175];
        short count = assetIndex[sectionIndex + 173];
        // Opens the asset at the offset recorded for the section's first entry.
        int len = assetOffsets[start + 4];
        try {
            openAsset("s", len);
            int i = start;
            while (i < start + count) {
                throttleFrame(3, i);
                byte type = assetHeaders[i + 4];
                int size = assetOffsets[i + 25];
                // Only sound types are kept, each in the slot named by assetIndex. Other entries
                // are skipped, because skip may consume fewer bytes than asked.
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 11:
                    case 15: {
                        short slot = assetIndex[i + 177];
                        soundData[slot] = new byte[size];
                        readFully(0, size, soundData[slot]);
                        break;
                    }
                    default: {
                        long remaining = size;
                        while (remaining > 0L) {
                            remaining -= assetStream.skip(remaining);
                        }
                        break;
                    }
                }
                ++i;
            }
            // Set only after every entry is read. An exception leaves the section unmarked, so a
            // later call reads it again.
            keyStates[sectionIndex] = true;
        } catch (Exception e) {
            // empty catch block
        }
    }

    private static void stopSectionSound(int sectionIndex) {
        if (!busy) {
            return;
        }
        int index = 1;
        if (keyStates[index]) {
            short start = assetIndex[index + 175];
            short count = assetIndex[index + 173];
            // Stops playback only when the last started entry lies within that section's entry
            // range.
            if (start <= frameIndex && start + count > frameIndex) {
                stopPlayer();
            }
        }
    }

    private static void startPlayer(int slot, String mimeType, int loops) {
        stopPlayer();
        try {
            byte[] data = soundData[slot];
            player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(flagData[1]);
            // A loop count of 1 keeps the player's single play. 0 becomes -1, meaning endless, and
            // other counts pass through.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void playSoundEvent(int index, int extra) {
        byte type = assetHeaders[index + 4];
        // flagData[0] == 0 mutes all events, and type 0 marks an entry without sound.
        if (flagData[0] == 0 || type == 0) {
            return;
        }
        stopPlayer();
        short slot = assetIndex[index + 177];
        switch (type) {
            case 1: {
                startPlayer(slot, "audio/midi", 1);
                break;
            }
            case 3: {
                startPlayer(slot, "audio/x-wav", 1);
                break;
            }
            case 4: {
                startPlayer(slot, "audio/amr", 1);
                break;
            }
            case 11: {
                short s = slot;
                GameScreen.stopPlayer();
                try {
                    player = Manager.createPlayer("device://tone");
                    // The tone player must be realized before its ToneControl can be fetched and
                    // given a sequence.
                    player.realize();

                    ToneControl toneCtrl = (ToneControl) player.getControl("ToneControl");
                    byte[] seq = soundData[s];
                    toneCtrl.setSequence(seq);
                    GameScreen.setVolume(flagData[1]);
                    player.start();
                } catch (Exception e) {}
                break;
            }
            case 15: {
                startPlayer(slot, "audio/aac", 1);
            }
        }
        // Remembers which entry is playing. stopPlayer and stopSectionSound treat -1 as nothing
        // playing.
        frameIndex = index;
    }

    private static void stopPlayer() {
        // Without busy, loadSection has never run, so there is no player state to touch.
        if (frameIndex == -1 || !busy) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
            // empty catch block
        }
        player = null;
        frameIndex = -1;
    }

    private static int anchorOffsetX(int anchor, int width) {
        // Bits follow Graphics: 1 HCENTER, 8 RIGHT; 2 VCENTER, 0x20 BOTTOM in anchorOffsetY. No
        // bit means left or top.
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text == null) {
            text = "";
        }
        // Ids 3 and up are bitmap fonts drawn from the top-left. The anchor is therefore applied
        // here by shifting x and y.
        if ((font & 0x7f) >= 3) {
            x -= anchorOffsetX(anchor, measureText(font, text));
            y -= anchorOffsetY(anchor, getFontHeight(font));
        }
        Graphics current = graphics;
        int fontBits = font & 0x7f;
        // flag bit requesting a black outline around the text
        int modifierFlag = 0x400;
        Graphics target = current;
        int fontId = fontBits & 0x7f;
        // setFont is skipped while the Graphics, the font and the animFrame tick are unchanged.
        // Because animFrame advances in updateTimer, the font is set again at least once per tick.
        if (screenGraphics != target || lastFontStyle != animFrame || lastFontKey != fontId) {
            screenGraphics = target;
            lastFontStyle = animFrame;
            lastFontKey = fontId;
            target.setFont(getFont(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(0);
        // Bit 0x400 draws four black copies offset by one pixel before the text in the caller's
        // colour, which is restored first.
        if ((font & modifierFlag) != 0) {
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((font & 0x7f) >= 3) {
                drawString(font & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((font & 0x7f) >= 3) {
            drawString(font & 0x7f, text, x, y);
        } else {
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int measureText(int font, String text) {
        if ((font & 0x7f) >= 3) {
            String str = text;
            int imgSet = font & 127;
            int width = 0;
            for (int idx = 0; idx < str.length(); ++idx) {
                char c = str.charAt(idx);
                int glyph = findGlyph(imgSet, c);
                // assetHeaders[font - 3] is the first glyph entry of that font. Each glyph's
                // advance width sits one byte after its entry index.
                int imgIdx = assetHeaders[imgSet - 3] + glyph;
                width += assetHeaders[1 + imgIdx];
            }
            return width;
        }
        Font measureFont = getFont(font);
        String str = text;
        return measureFont.stringWidth(str);
    }

    private static Font getFont(int font) {
        switch (font &= 0x7f) {
            case 0: {
                return titleFont;
            }
            case 1: {
                return bodyFont;
            }
            case 2: {
                return boldFont;
            }
            case 16: {
                return bodyFont2;
            }
        }
        // Only ids 0, 1, 2 and 16 map to system fonts. Any other id below 3 yields null, and
        // getFontHeight returns -1 for it.
        return null;
    }

    private static int getFontHeight(int font) {
        if ((font &= 0x7f) >= 3) {
            return assetHeaders[4 + (font - 3)];
        }
        switch (font) {
            case 0: {
                return titleFont.getHeight();
            }
            case 1: {
                return bodyFont.getHeight();
            }
            case 2: {
                return boldFont.getHeight();
            }
            case 16: {
                return bodyFont2.getHeight();
            }
        }
        return -1;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void resetTimer2() {
        animFrame = 0;
        cursorX = 0;
        frameDelta = 0;
        accumulatedTime = 0;
        animating = false;
        // The smoothed clock restarts at the real elapsed time since startTime, with the sample
        // history emptied.
        frameBudget = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; ++i) {
            timerSamples[i] = 0;
        }
        blinkPhase = true;
        animPhase = 0;
    }

    // Advances the smoothed frame clock using the average of the last samples.
    private static void updateTimer() {
        ++animFrame;
        level = frameBudget;
        cursorY = (int) System.currentTimeMillis() - startTime;
        int delta = cursorY - level;
        for (int i = 0; i < 3; ++i) {
            timerSamples[i] = timerSamples[i + 1];
        }
        timerSamples[3] = cursorY;
        if (cursorX < 4) {
            ++cursorX;
        }
        if (cursorX > 1) {
            // Average interval over the filled samples: with four samples, (t3 - t0) / 3. Before a
            // second sample exists it is 0.
            ammo = (cursorY - timerSamples[4 - cursorX]) / (cursorX - 1);
        } else {
            ammo = 0;
        }
        frameDelta = frameBudget;
        frameBudget += ammo;
        // Shift binds looser than minus, so this closes a quarter of the gap to real time. For
        // example, budget 1040 and real time 1100 adds 15, giving 1055.
        frameBudget += cursorY - frameBudget >> 2;
        frameDelta = frameBudget - frameDelta;
        // A jump of more than a second either way, such as a pause, is replaced by a nominal 10 ms
        // step so animations do not leap.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (fading) {
            accumulatedTime += frameDelta;
        }
        // The blink flag toggles every 300 ms of smoothed time, not once per frame.
        if (frameBudget - animPhase > 300) {
            blinkPhase = !blinkPhase;
            animPhase = frameBudget;
        }
    }

    private static void saveSettings() {
        // Settings persist as the single record of the "ropt" store.
        writeRecord("ropt", flagData);
    }

    private static int lastThrottleTime;

    /**
     * Does nothing unless drawing is set. It advances the clock and calls waitForFrame at most
     * once per 250 ms of smoothed time.
     */
    private static void throttleFrame(int stage, int index) {
        if (!drawing) {
            return;
        }
        updateTimer();
        // If the smoothed clock went backwards, this moves the mark 1000 ms back so the wait below
        // fires at once.
        if (lastThrottleTime > frameBudget) {
            lastThrottleTime = frameBudget - 1000;
        }
        if (frameBudget - lastThrottleTime > 250) {
            waitForFrame();
            lastThrottleTime = frameBudget;
        }
    }

    private static boolean fireHeld;
    private static boolean isDialog;

    public final void hideNotify() {
        if (fireHeld && !isDialog) {
            // Subtracting 50 cancels the shift in keyPressed, so the queue receives assetIndex[27]
            // exactly.
            instance.keyPressed(assetIndex[27] - 50);
        }
        stopPlayer();
        if (fading) {
            resetScreen();
        }
        exitRequested = true;
    }

    public final void showNotify() {
        // Keys held when the screen was hidden never got a release, so all key state is cleared.
        resetInput();
        repaintNeeded = true;
        if (fireHeld && !isDialog) {
            instance.keyPressed(assetIndex[27] - 50);
        }
        exitRequested = false;
    }

    private static boolean isSwipeLeft() {
        // getFontHeight(1024) masks to font 0. A tap counts only below y 396 and left of the
        // centre line 120 minus two title-font heights. With a 16 px font, that means x < 88.
        if (touchY > 396 && touchX < 120 - (getFontHeight(1024) << 1)) {
            return true;
        }
        return false;
    }

    private static boolean isSwipeRight() {
        if (touchY > 396 && touchX > 120 + (getFontHeight(1024) << 1)) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // Only record id 1 is used. A missing store or record yields null.
            data = store.getRecord(1);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // empty catch block
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(data, 0, data.length);
            byte[] bytes = stream.toByteArray();
            // The first save adds record 1, and later saves overwrite it. Any failure returns
            // false, but the store is still closed.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // empty catch block
        }
        return ok;
    }

    private static void clearRecordStores() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; i < names.length; ++i) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
                // empty catch block
            }
        }
        GameScreen.quitApp();
    }

    private static void closeAssetStream() {
        if (assetStream != null) {
            try {
                assetStream.close();
            } catch (Exception e) {
                // empty catch block
            }
            assetStream = null;
        }
    }

    /**
     * Only one asset stream is open at a time; the previous one is closed first. Skipping loops
     * because skip may return less than requested. On failure assetStream stays null.
     */
    private static void openAsset(String name, long offset) {
        try {
            throttleFrame(4, (int) offset);
            closeAssetStream();
            DataInputStream stream = new DataInputStream(((Object) instance).getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            long skipped = offset;
            while (skipped > 0L) {
                skipped -= stream.skip(skipped);
            }
            assetStream = stream;
        } catch (Exception e) {
            // empty catch block
        }
    }

    // Reads exactly length bytes from the open asset stream into buffer.
    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        // read may return fewer bytes than requested, so this repeats until the count is met.
        while (length > 0) {
            int read = assetStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    private static byte[] loadAssetBlock(int sectionIndex, int sectionOffset, int sectionLength, byte[] outputBuffer) {
        // If reading fails, the caller still gets an array of the requested length, left
        // zero-filled.
        byte[] result = new byte[sectionLength];
        try {
            GameScreen.openAsset("b".concat(String.valueOf(sectionIndex)), sectionOffset);
            GameScreen.readFully(0, sectionLength, result);
            GameScreen.closeAssetStream();
        } catch (IOException err) {
            // empty catch block
        }
        return result;
    }

    private static int[] readIntBlock(int sectionIndex, int sectionOffset, int sectionLength, int[] outputArray) {
        int count = sectionLength >> 2;
        int[] result = new int[count];
        byte[] data = GameScreen.loadAssetBlock(0, sectionOffset, sectionLength, null);
        int index = 0;
        while (index < sectionLength) {
            // Big-endian: bytes 00 00 01 02 give 258. sectionLength must be a multiple of 4.
            result[index >> 2] =
                    ((data[index] & 0xFF) << 24) +
                            ((data[index + 1] & 0xFF) << 16) +
                            ((data[index + 2] & 0xFF) << 8) +
                            (data[index + 3] & 0xFF);
            index += 4;
        }
        return result;
    }

    private static void loadLabels(int sectionIndex) {
        // One label serves as the marker. All 84 are read together with readUTF, which expects a
        // two-byte length prefix for each.
        if (labels[assetIndex[sectionIndex + 49]] != null) return;

        try {
            openAsset("l", assetOffsets[0]);
            for (int i = 0; i < 84; i++) {
                labels[i] = assetStream.readUTF();
            }
            closeAssetStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        String placeholder = new StringBuffer("%").append(index).toString();
        // Only the first occurrence of the placeholder is replaced, e.g. "Score %1" with "50"
        // gives "Score 50".
        int pos = text.indexOf(placeholder);
        if (pos == -1) return text;

        return new StringBuffer()
                .append(text.substring(0, pos))
                .append(replacement)
                .append(text.substring(pos + placeholder.length(), text.length()))
                .toString();
    }

    private static String formatString(String template, String[] args) {
        String result = template;
        for (int i = 0; i < args.length; i++) {
            // Placeholders are numbered from 1, so args[0] fills %1.
            result = replacePlaceholder(result, args[i], i + 1);
        }
        return result;
    }

    private static boolean dragging;
    private static int dragDelta;

    public final void pointerDragged(int x, int y) {
        dragging = true;
        // Positive when the pointer moved up from the press point: pressed at y 300 and dragged to
        // 250 gives 50.
        dragDelta = bulletCount - y;
        touchX = x;
        touchY = y;
        inMenu = true;
    }

    public final void pointerPressed(int x, int y) {
        touchX = x;
        touchY = y;
        enemyCount = x;
        bulletCount = y;
        inMenu = true;
        dragDelta = 0;
        // Touches inside the 240x432 area are fed through the key queue as code 47, stored as 97.
        if (touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 432) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
        inMenu = true;
        dragging = false;
        dragDelta = 0;
        if (touchX >= 0 && touchX < 240 && touchY >= 0 && touchY < 432) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        frameCounter = 0;
        for (int i = 0; i < 114; ++i) {
            keyDown[i] = false;
        }
        // -1 coordinates mean no pointer position is known.
        touchX = -1;
        touchY = -1;
        enemyCount = -1;
        bulletCount = -1;
    }

    public final void keyPressed(int key) {
        lastKeyTime = (int) System.currentTimeMillis();
        Object lock2 = GameScreen.lock;
        // Wakes any thread waiting on the shared lock so a key press interrupts a sleep at once.
        synchronized (lock2) {
            GameScreen.lock.notifyAll();
        }
        int behavior = 0;
        // Keys are stored shifted by +50, so only codes -50..63 fit the 114-entry keyDown range.
        // Anything outside is dropped, e.g. -6 is stored as 44.
        if (key + 50 >= 114) {
            behavior = 1;
        }
        int retry = 0;
        if (key < -50) {
            retry = 1;
        }
        if ((behavior | retry) != 0) {
            return;
        }
        inputReceived = true;
        // The queue holds 20 entries, but it is flushed once 19 are pending. Events arriving
        // faster than they are consumed are therefore discarded in bulk, not overwritten one by
        // one.
        if (frameCounter >= 19) {
            resetInput();
        }
        GameScreen.keyQueue[frameCounter] = key += 50;
        GameScreen.found[frameCounter] = true;
        ++frameCounter;
    }

    public final void keyReleased(int key) {
        int repeat = 0;
        if (key + 50 >= 114) {
            repeat = 1;
        }
        int resume = 0;
        if (key < -50) {
            resume = 1;
        }
        if ((repeat | resume) != 0) {
            return;
        }
        inputReceived = true;
        if (frameCounter >= 19) {
            resetInput();
        }
        GameScreen.keyQueue[frameCounter] = key += 50;
        GameScreen.found[frameCounter] = false;
        ++frameCounter;
    }
}
