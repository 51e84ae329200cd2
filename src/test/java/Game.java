/*
 * toMenu and toLevel launch the emulator and key through the start screens, returning one Game
 * that holds the MIDlet and its world. Tests then press keys with keys and hold, and read or write
 * game state through get, set and call. Those three walk from the target's class up its
 * superclasses and treat a Class argument as a static target. waitFor polls every 50 ms until a
 * condition holds or the deadline passes, and the text helpers read the wrapped lines of the
 * game's text box.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet suite in MicroEmulator's headless mode and reaches the game, whose
 * classes come from the MIDlet class loader, by reflection.
 */
public final class Game {
    /**
     * Negative codes handed unchanged to keyPressed and keyReleased on the game's canvas.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6, MENU = -7;
    public static final String JAR = "target/powerbabe.jar";

    public final MIDlet midlet;
    public final Object world;

    private Game(MIDlet midlet, Object world) {
        this.midlet = midlet;
        this.world = world;
    }

    /** Starts the suite with the given MicroEmulator arguments and waits for the MIDlet. */
    public static MIDlet launch(String... args) throws Exception {
        // The current MIDlet is polled because it may not be set yet when main returns.
        Headless.main(args);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 5000);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Starts PowerBabe from the jar and plays through the splash and loading screens. */
    public static Game toMenu(String... args) throws Exception {
        // By default the record store is kept in memory, so records saved in one launch don't
        // reach the next.
        MIDlet midlet = launch(args.length > 0 ? args : new String[] {"--rms", "memory", JAR});
        // Game classes come from the MIDlet's class loader, so the main class is looked up through
        // it and all access is reflective.
        Class<?> main = midlet.getClass().getClassLoader().loadClass("PowerBabe");
        waitFor(() -> get(main, "loadingScreen") != null, 5000);
        Object canvas = get(main, "canvas");
        // The first FIRE is pressed once the loading screen object exists. The second waits until
        // the world exists and loadedFrames reaches 7.
        call(canvas, "keyPressed", FIRE);
        waitFor(() -> get(main, "world") != null && (Integer) get(get(main, "loadingScreen"), "loadedFrames") == 7, 15000);
        call(canvas, "keyPressed", FIRE);
        Game game = new Game(midlet, get(main, "world"));
        waitFor(() -> get(main, "loadingScreen") == null && game.state() == 0, 5000);
        return game;
    }

    /** Starts a new game as the girl in the given row on the first stage and waits for the level. */
    public static Game toLevel(int girl) throws Exception {
        // With girl 0 the keys are FIRE, FIRE, SOFT, FIRE: the girl choice (state 4), then name
        // entry with the default name (state 5), then the stage choice (state 7), then the stage
        // start, which runs as state 100 after loading.
        Game game = toMenu();
        game.keys(FIRE);
        for (int i = 0; i < girl; i++) {
            game.keys(RIGHT);
        }
        game.keys(FIRE, SOFT, FIRE);
        game.waitState(100, 20000);
        return game;
    }

    public Object actor(String name) {
        return get(world, name);
    }

    /**
     * Only int fields work, through the Integer cast; a missing field shows up as the
     * RuntimeException from get.
     */
    public int num(Object target, String field) {
        return (Integer) get(target, field);
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    public Object stat(String type, String field) throws Exception {
        return get(type(type), field);
    }

    public int state() {
        return (Integer) get(world, "screenState");
    }

    /** Presses and releases each key on the game's canvas. */
    public void keys(int... codes) throws Exception {
        // The 120 ms pause lets the game handle each press before the next, since tests assert
        // state as soon as keys returns.
        Object canvas = stat("PowerBabe", "canvas");
        for (int code : codes) {
            call(canvas, "keyPressed", code);
            call(canvas, "keyReleased", code);
            Thread.sleep(120);
        }
    }

    /** Holds a key down for the given time. */
    public void hold(int code, long millis) throws Exception {
        // Unlike keys, there is one press and one release, so the game sees the key as down for
        // the whole time.
        Object canvas = stat("PowerBabe", "canvas");
        call(canvas, "keyPressed", code);
        Thread.sleep(millis);
        call(canvas, "keyReleased", code);
    }

    public void waitState(int state, long millis) throws Exception {
        waitFor(() -> state() == state, millis);
    }

    /** Waits for the state with a text box that starts with the given text, spaces aside. */
    public void waitText(int state, String expected, long millis) throws Exception {
        // Whitespace is removed from both sides because the wrapping adds line breaks.
        String want = expected.replaceAll("\\s", "");
        waitFor(() -> state() == state && shown().startsWith(want), millis);
    }

    /** The text box's text with the spaces and line breaks of its wrapping taken out. */
    public String shown() throws Exception {
        return text().replaceAll("\\s", "");
    }

    /** The text lines the game's current text box holds. */
    public String text() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String line : (String[]) stat("GameMenu", "wrappedLines")) {
            if (line != null) {
                all.append(line).append('\n');
            }
        }
        return all.toString();
    }

    /** Every string the world draws in one frame. */
    public List<String> drawn() throws Exception {
        return frame().strings;
    }

    /** One frame of the world, drawn on a Recorder. */
    public Recorder frame() throws Exception {
        Recorder recorder = new Recorder();
        call(world, "render", recorder);
        return recorder;
    }

    public String string(int index) throws Exception {
        return ((String[]) stat("GameResources", "strings"))[index];
    }

    /**
     * Reflection failures come out as RuntimeException, so get needs no throws clause and can sit
     * inside assertions.
     */
    public static Object get(Object target, String name) {
        try {
            Field field = field(target, name);
            // A Class target reads a static field, so the instance passed is null.
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /**
     * Takes the first method with the name and argument count, in the order getDeclaredMethods
     * lists them, searching from the target's class upwards without comparing parameter types.
     * Boxed Integer arguments unbox to int parameters. An exception thrown inside the method comes
     * out wrapped in InvocationTargetException.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Returns the nearest declaration of the name, from the class upwards, opened with
     * setAccessible so private fields work.
     */
    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once. A
     * timeout throws AssertionError, failing the test like an assert, and an exception from the
     * condition ends the wait immediately.
     */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** A Graphics that keeps the strings and images drawn on it and draws nothing else. */
    static final class Recorder extends Graphics {
        final List<String> strings = new ArrayList<>();
        final List<Image> images = new ArrayList<>();
        /**
         * Kept so getFont returns what setFont stored, starting from the default font.
         */
        private Font font = Font.getDefaultFont();

        public void drawString(String text, int x, int y, int anchor) { strings.add(text); }
        public void drawImage(Image img, int x, int y, int anchor) { images.add(img); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { images.add(img); }
        public Font getFont() { return font; }
        public void setFont(Font font) { this.font = font; }
        public void setColor(int rgb) { }
        public void setColor(int r, int g, int b) { }
        public void setClip(int x, int y, int w, int h) { }
        public void translate(int x, int y) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void fillArc(int x, int y, int w, int h, int s, int a) { }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
    }
}
