import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs S in MicroEmulator inside the test JVM (one MIDlet per JVM, record stores in memory) and
 * reaches GameScreen's static state and methods by reflection.
 */
final class Host
{
    private Host()
    {
    }

    private static Common emulator;

    /** Frames the game has drawn at the end of a pass of its loop. */
    private static volatile int frames;

    /** The counters that the loading screen moves on each time it is drawn. */
    private static int[] loadingScreen;

    /** Starts S with empty record stores: a first run. */
    static void start()
    {
        start(null);
    }

    /** Starts S after writing record 1 of the "ropt" settings store, as an earlier run left it. */
    static void start(byte[] settings)
    {
        System.setProperty("java.awt.headless", "true");
        NoUiDisplayComponent screen = new NoUiDisplayComponent();
        // called on the host's event thread after each paint of the game
        screen.addDisplayRepaintListener(image -> {
            int[] now = {num("loadingDots"), num("splashFrame"), num("progressOffset")};
            if (Arrays.equals(now, loadingScreen))
            {
                frames++;
            }
            loadingScreen = now;
        });
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = screen;
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent()
            {
                return component;
            }

            public InputMethod getDeviceInputMethod()
            {
                return input;
            }

            public DeviceDisplay getDeviceDisplay()
            {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager()
            {
                return fonts;
            }

            public InputStream getResourceAsStream(String name)
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url)
            {
                return false;
            }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList<>(Arrays.asList("--device", "device/device.xml", "--appclassloader", "system", "--rms", "memory", "S")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (settings != null)
        {
            try
            {
                RecordStore store = RecordStore.openRecordStore("ropt", true);
                store.addRecord(settings, 0, settings.length);
                store.closeRecordStore();
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        }
        emulator.initMIDlet(true);
        // the sound question is the last thing the game sets up before its loop starts
        waitUntil(() -> get("instance") != null && display() != null && display().getCurrent() == get("instance")
                && (Boolean) get("isDialog"), "the sound question");
    }

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts as a player who has played before, answers yes to sound and waits for the main menu. */
    static void startAtMainMenu()
    {
        start(new byte[] {1, 64, 0, 1});
        key(LEFT_SOFT);
        waitUntil(() -> !(Boolean) get("inIntro") && screen() == 0, "the main menu");
    }

    /** The id of the menu screen on top of the stack. */
    static int screen()
    {
        return ((int[]) get("screenStack"))[num("screenStackTop")];
    }

    /** The item id of the selected row. */
    static int selectedItem()
    {
        return ((int[]) get("itemSlots"))[num("activeSlot")];
    }

    /** The y of a list row on screen. */
    static int rowY(int row)
    {
        return (Integer) call("getTopOffset") + row * (Integer) call("getFontHeight", 1024) + 5;
    }

    static byte[] record(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object get(String name)
    {
        try
        {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static int num(String name)
    {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        try
        {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Object... args)
    {
        for (Method m : GameScreen.class.getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterCount() == args.length)
            {
                try
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A press and a release of a MIDP key code, as the host sends them, each one handled by the game. */
    static void key(int code)
    {
        display().keyPressed(code);
        settle();
        display().keyReleased(code);
        settle();
    }

    static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        settle();
        display().pointerReleased(x, y);
        settle();
    }

    /**
     * Waits until the host has handed the game every event sent so far, the game has taken them
     * from its key queue, and the pass of its loop that was running has ended; or until the loop
     * is paused or stopped. Each pass ends with a frame, but one that starts or leaves a game, and
     * the first frame seen may still be that of the pass before.
     */
    static void settle()
    {
        if (!looping())
        {
            return;
        }
        CountDownLatch handedOn = new CountDownLatch(1);
        display().getDisplay().callSerially(handedOn::countDown);
        poll(() -> handedOn.getCount() == 0 && (num("keyQueueLength") == 0 || !looping()), "the game to take the events");
        int drawn = frames;
        Object lock = get("lock");
        poll(() -> {
            // wakes the loop, as a key press does, where it waits for input outside a game
            synchronized (lock)
            {
                lock.notifyAll();
            }
            return frames - drawn >= 2 || !looping();
        }, "two frames");
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean looping()
    {
        return get("gameThread") != null && !(Boolean) get("paused");
    }

    /** Waits until the condition holds, then for the end of the game loop's pass that made it so. */
    static void waitUntil(BooleanSupplier condition, String what)
    {
        poll(condition, what);
        settle();
    }

    private static void poll(BooleanSupplier condition, String what)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }
}
