/*
 * Runs the game's menus and its play loop from one object, with screenState choosing the screen:
 * values below 100 are menu screens and 100 to 199 are play states. runLoop calls tick, asks the
 * canvas to repaint, sleeps 75 ms and then waits while render is still drawing, so tick and render
 * take turns on the shared fields. handleKey and handleKeyRelease change fields directly and raise
 * flags (cancelPending, unlockCheckPending, transitionPending) that the next tick serves, so
 * screen changes and resource loading run in tick rather than in the key handler. Text for every
 * screen goes through showText, which wraps it into the static wrappedLines array. The draw
 * methods then render that array, offset by textScroll, inside the bounds showText recorded. The
 * stage, actors and scores built by setupActors and resetActors feed the HUD, the result screens
 * and the unlock check, which updates the stored lockpoint.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance holds all menu, play and score state, and its key handlers, tick and render all
 * read and write the same fields without locking; only the rendering flag keeps tick from running
 * while render draws.
 */
public final class GameMenu {
    /**
     * Read only by the stage-start test on screen 7. While it is true, a stage starts only if its
     * index is below the stored lockpoint; if it is false, every stage can start.
     */
    private boolean allUnlocked = true;
    /**
     * x, y, width and height of the box render draws while cancelPending or unlockCheckPending is
     * set. The box is two medium-font lines plus 10 px tall, vertically centred, with 10 px side
     * margins. It is computed once when the class loads, from the screen size and font PowerBabe
     * reports at that moment.
     */
    private static int[] popupBounds = {10, PowerBabe.screenHeight / 2 - PowerBabe.getMediumFont().getHeight() - 5, PowerBabe.screenWidth - 20, PowerBabe.getMediumFont().getHeight() * 2 + 10};
    /**
     * drawResultScreen uses its clip size to centre and frame the lead's portrait; changeScreen
     * drops its frames and sets it to null when it frees the play resources.
     */
    public Sprite portrait;
    /**
     * Character index fixed on screen 4 from selection; setupActors uses it as the lead's type and
     * as the index into characterNames.
     */
    private int selectedRow = 0;
    /**
     * Stage index fixed on screen 7; setupActors adds 4 to get the stage opponent's type and uses
     * it directly to look up stageTargets.
     */
    private int selectedStage = 0;
    /**
     * Counters the stats screen animates: tick raises leftScore toward coins × 25 and then
     * rightScore toward bonusCount, 3 per tick each.
     */
    private int leftScore = 0;
    private int rightScore = 0;
    /**
     * rivals and rivalLines are parallel lists, with one line for each character; state 102 shows
     * them in turn, with rivalIndex pointing at the current pair. resetLevel reads entry 0, so
     * both need at least one element by then.
     */
    public Vector rivals = new Vector(3);
    public Vector rivalLines = new Vector(4);
    public int rivalIndex = 0;
    /**
     * Stored by resetLevel. It decides whether the rival walk-off ends on screen 12 or screen 14,
     * and whether the HUD shows its message in state 103.
     */
    private boolean won = false;
    /**
     * Text shown once the rivals have walked off; resetLevel may append a hint to it.
     */
    public String dialogText = "";
    /**
     * Labels for the popup-setting screen: onLabel or offLabel shows the current setting under the
     * title.
     */
    private String onLabel;
    private String offLabel;
    private String title = null;
    /**
     * Row identifiers passed to showRowItem, drawRowMenu and drawRowBackground to pick the screen
     * variant; rowChoose is character choice, rowLoad stage choice, rowUnlock the unlock notice,
     * rowScores the end scene and rowNames the result screen.
     */
    private int rowChoose = 0;
    private int rowLoad = 1;
    private int rowUnlock = 2;
    private int rowScores = 3;
    private int rowNames = 4;
    /**
     * Cursor shared by screens 4 and 7, kept in the range 0 to 3 there; handleUnlockCheck sets it
     * to the newly unlocked stage so that showRowItem describes that stage.
     */
    private int selection = 0;
    /**
     * Alphabet for name entry. Names are stored as indices into this array, so its order must stay
     * fixed for saved names to decode the same way.
     */
    private char[] nameChars;
    /**
     * Current and target horizontal offsets of the name-entry strip in pixels; tick eases scrollX
     * toward scrollTarget, and both start at five cells.
     */
    private int scrollX = 0;
    private int scrollTarget = 0;
    /**
     * charWidth is one strip cell; alphabetWidth is all 40 cells and is the period at which the
     * strip repeats.
     */
    private int alphabetWidth = 0;
    private int charWidth = 0;
    /**
     * Index of the cell under the cursor, kept in the range 0 to 39 by wrapping in both
     * directions.
     */
    private int letterIndex = 0;
    /**
     * Name being entered, up to 4 characters; screen 4 loads it from the "name" record and
     * saveName stores it there.
     */
    private String playerName = "";
    /**
     * footerHeight sets the height of narrowBounds and the resting position of the text box;
     * sideInset sets narrowBounds' left edge. setupActors sets both back to 25.
     */
    private int footerHeight = 25;
    private int sideInset = 25;
    /**
     * Top y of the sliding text box in states 102 and 103; it starts 5 px below the screen, so the
     * box is hidden until showText sets slideTarget.
     */
    private int slideTarget;
    private int slideOffset = PowerBabe.screenHeight + 5;
    /**
     * Maps an action number (0 to 12) to an index into GameResources.strings for the move-list
     * label; the constructor fills entry n with n + 49.
     */
    private int[] actionText = new int[13];
    public Random random = new Random();
    /**
     * Loading gauge position: the screen-7 stage start sets progress to 0, and drawLoadingScreen
     * fills progress out of progressSteps.
     */
    private int progressSteps = 5;
    public int progress = 0;
    /**
     * -200 means no event is running and 280 marks the rival sequence. tick keeps frameTick
     * running while any other value is set, and the nearest-actor search is skipped while it is
     * not -200.
     */
    public int pendingEvent = -200;
    /**
     * Starts as a play state but the constructor sets it to 0 (main menu) once everything is
     * loaded.
     */
    public int screenState = 100;
    /**
     * Six main-menu entries cycled with left and right; handleKey acts on the index: start, help,
     * about, popup setting, records and exit.
     */
    private String[] menuLabels = new String[6];
    private int mainSelection = 0;
    /**
     * Held-key flags in the order left, right, up, down; moveLead and the text scrolling in tick
     * read them every tick, and handleKeyRelease clears them.
     */
    private boolean[] keyDown = new boolean[4];
    /**
     * Set to true when runLoop starts.
     */
    public boolean running = true;
    /**
     * While set, tick only refreshes map layers and the actor order, render draws the pause
     * overlay, and during play only fire, soft and menu keys are handled.
     */
    public boolean paused = false;
    public MapScene tileMap;
    /**
     * Set to the stage cast by setupActors. On the menus, resetRoster puts four placeholder
     * characters in leadActor, annaActor, kittyActor and roseActor for the selection screens;
     * spareActor exists only in play.
     */
    public Character leadActor;
    public Character roseActor;
    public Character spareActor;
    public Character kittyActor;
    public Character annaActor;
    /**
     * Scratch slot that tick fills before each call to updateNearestActor.
     */
    private Character currentActor;
    /**
     * The five play actors; tick re-sorts them by y every tick, so their order changes and code
     * must not rely on index positions after play starts.
     */
    public Vector actors = new Vector(5);
    /**
     * frameTick drives animation, blinking and marquee timing and advances only in some states;
     * frameCount advances on every unpaused tick and paces the particles.
     */
    public int frameTick = 0;
    public int frameCount = 0;
    /**
     * True when some actor other than the lead is within 30 px on both axes; it is recomputed each
     * tick while no event is pending.
     */
    public boolean actorNearby = false;
    public boolean moveListOpen = false;
    /**
     * Allowed actions of targetActor, refetched by drawMoveList each frame; the state-101 key
     * handling indexes it with scrollRow.
     */
    private int[] moveIndices;
    /**
     * scrollRow is the highlighted move-list row; scrollPixelY scrolls the list vertically and
     * scrollPixelX scrolls the highlighted label as a marquee.
     */
    private int scrollRow = 0;
    private int scrollPixelX = 0;
    private int scrollPixelY = 0;
    /**
     * Marquee timer: marqueeStart holds the frameTick when the label reached an end, and
     * marqueeDone says the label is waiting there.
     */
    private int marqueeStart = -1;
    private boolean marqueeDone = false;
    /**
     * focusActor is cleared at the start of each unpaused tick, and the HUD blinks its status
     * bubble when it is set. targetActor is the nearest actor, held while the move list is open.
     * activeActor owns the portrait and text in the text box.
     */
    public Character focusActor;
    public Character targetActor;
    public Character activeActor;
    public boolean finished = false;
    /**
     * popupSize is the move list's width and height; the *Bounds arrays are x, y, width and height
     * for body text, the narrow text-box area and the wide text-box area.
     */
    private int[] popupSize;
    private int[] bodyBounds;
    private int[] narrowBounds;
    private int[] wideBounds;
    /**
     * Each element is an int[4]: x, y, current frame (the initial kind) and step (+1 or -1).
     */
    private Vector particles = new Vector(50);
    private Sprite sparkSprite;
    public Sprite arrowSprite;
    private Sprite menuBarSprite;
    /**
     * Loaded in the constructor and kept static, so it is shared by every instance.
     */
    public static Sprite bobbleSprite;
    /**
     * textScroll is the vertical offset of the wrapped text, always 0 or negative; textHeight is
     * the wrapped text's height, set by showText.
     */
    private int textScroll;
    private int textHeight;
    /**
     * Shared text buffers used by showText. unloadLevel shrinks them to 10 lines and 80 words
     * during play, and tick (state 103) and changeScreen restore 80 and 310, so text wrapped in
     * play must stay within the smaller sizes.
     */
    private static String[] wrappedLines = new String[80];
    private static String[] words = new String[310];
    /**
     * Index of the last wrapped line written by the most recent showText.
     */
    private int lastLineIndex = 0;
    private int scrollStep = 8;
    /**
     * The bounds array passed to the last showText; scrolling compares textHeight + textScroll
     * with its height.
     */
    private int[] textBounds;
    /**
     * coins and bonusCount make up the run score, coins × 25 + bonusCount; collected counts
     * against totalItems, which setupActors takes from the stage's target.
     */
    public int coins = 0;
    public int collected = 0;
    public int bonusCount = 0;
    public int totalItems = 1;
    public int difficulty = 4;
    public Sprite moodSprite;
    /**
     * Each element is an int[4]: x, y in fixed point with 10 fractional bits, speed in the same
     * units, and a parity bit.
     */
    private Vector bubbles = new Vector(30);
    /**
     * Smallest squared distance found in the current nearest-actor search; tick sets it to 300000
     * before each search.
     */
    private int bestDistance;
    /**
     * Picks the footer label on the help screen.
     */
    private boolean showHelp = false;
    /**
     * True only while render runs; runLoop spins on it so that tick does not change state in the
     * middle of a frame.
     */
    public boolean rendering = false;
    /**
     * When true, the menu key cannot leave the record screen.
     */
    private boolean optionsLocked = false;
    private int padding = 10;
    /**
     * Key built by showActionResult that selects the response line in the actor's text file.
     */
    private String resultKey;
    public boolean rivalDone;
    /**
     * Stage opponent type checked by handleUnlockCheck, or -1 when none is held; it stays set
     * through the unlock screen and is cleared when leaving it.
     */
    private int pendingUnlock = -1;
    /**
     * Flags raised outside tick and served at the start of the next tick: transitionPending loads
     * a stage, cancelPending switches to pendingChoice, and unlockCheckPending runs the unlock
     * check.
     */
    private boolean transitionPending = false;
    private boolean cancelPending = false;
    private int pendingChoice = -1;
    private boolean unlockCheckPending = false;
    /**
     * Scratch font height that several draw methods overwrite before they use it.
     */
    private int lineHeight;
    /**
     * Help page from 0 to 8; handleKey wraps it in both directions.
     */
    private int helpPage = 0;
    /**
     * Single marquee offset shared by every drawScrollingLabel call that scrolls, so two long
     * labels drawn in one frame both move it.
     */
    private int marqueeOffset;
    /**
     * Set by tick from the current text and read by drawScrollArrows to decide which arrows to
     * draw.
     */
    public static boolean scrollUpHint = false;
    public static boolean scrollDownHint = false;

    // Bubble y positions are fixed point with 10 fractional bits.
    private void updateBubbles() {
        for (int index = 0; index < this.bubbles.size(); index++) {
            int[] bubble = (int[]) this.bubbles.elementAt(index);
            // Adds speed to y. A speed of 3400 moves a bubble about 3.3 px per tick, and the two
            // speeds differ by 1, so alternate bubbles slowly drift apart.
            bubble[1] = bubble[1] + bubble[2];
            // Once a bubble passes 115 px it restarts at -10 px (-10 << 10 is -10240), just above
            // the band where it is drawn.
            if (bubble[1] >> 10 > 115) {
                bubble[1] = -10240;
            }
        }
    }

    private void drawBubbles(Graphics graphics, int offsetX, int baseY) {
        for (int index = 0; index < this.bubbles.size(); index++) {
            int[] bubble = (int[]) this.bubbles.elementAt(index);
            // Every bubble uses mood frame 3, so moodSprite is left on frame 3 after this runs.
            this.moodSprite.frame = 3;
            this.moodSprite.setPosition(bubble[0] + offsetX, baseY + (bubble[1] >> 10));
            this.moodSprite.draw(graphics);
        }
    }

    public GameMenu() {
        // Collects twice before loading to give the allocations below as much free heap as
        // possible.
        System.gc();
        System.gc();
        this.onLabel = GameResources.strings[32];
        this.offLabel = GameResources.strings[31];
        this.title = GameResources.strings[46];
        // Thirty bubbles: x random in [0, screenWidth), y random in [0, 104] px stored in fixed
        // point, speed 3400 or 3401 by index parity, and the parity kept in slot 3.
        for (int i = 0; i < 30; i++) {
            int[] bubble = new int[4];
            bubble[0] = Math.abs(this.random.nextInt() % PowerBabe.screenWidth);
            bubble[1] = Math.abs(this.random.nextInt() % 105) << 10;
            bubble[2] = 3400 + i % 2;
            bubble[3] = i % 2;
            this.bubbles.addElement(bubble);
        }
        // Entries 0 to 38 are the selectable characters that go into names; saveName and both
        // decoders use these positions as the stored codes.
        this.nameChars = new char[40];
        this.nameChars[0] = '\u6021';
        this.nameChars[1] = '\u6167';
        this.nameChars[2] = '\u59ae';
        this.nameChars[3] = '\u5983';
        this.nameChars[4] = '\u83f2';
        this.nameChars[5] = '\u4ed9';
        this.nameChars[6] = '\u59d7';
        this.nameChars[7] = '\u4e91';
        this.nameChars[8] = '\u59ff';
        this.nameChars[9] = '\u59ae';
        this.nameChars[10] = '\u59ec';
        this.nameChars[11] = '\u96ef';
        this.nameChars[12] = '\u6676';
        this.nameChars[13] = '\u83ba';
        this.nameChars[14] = '\u96c5';
        this.nameChars[15] = '\u83b9';
        this.nameChars[16] = '\u742a';
        this.nameChars[17] = '\u5a77';
        this.nameChars[18] = '\u5609';
        this.nameChars[19] = '\u5ad2';
        this.nameChars[20] = '\u7b5d';
        this.nameChars[21] = '\u84c9';
        this.nameChars[22] = '\u5029';
        this.nameChars[23] = '\u6d01';
        this.nameChars[24] = '\u8335';
        this.nameChars[25] = '\u5a1c';
        this.nameChars[26] = '\u9edb';
        this.nameChars[27] = '\u7389';
        this.nameChars[28] = '\u838e';
        this.nameChars[29] = '\u66fc';
        this.nameChars[30] = '\u8389';
        this.nameChars[31] = '\u96ea';
        this.nameChars[32] = '\u4f26';
        this.nameChars[33] = '\u7f8e';
        this.nameChars[34] = '\u6625';
        this.nameChars[35] = '\u590f';
        this.nameChars[36] = '\u79cb';
        this.nameChars[37] = '\u51ac';
        this.nameChars[38] = '\u9999';
        // The last entry acts as the delete key.
        this.nameChars[39] = '<';
        // A cell is the width of "W" plus 10 px, and the strip's period is 40 cells; both depend
        // on the medium font, so the strip layout changes with the device font.
        this.charWidth = PowerBabe.getMediumFont().stringWidth("W") + 10;
        this.alphabetWidth = this.charWidth * this.nameChars.length;
        this.letterIndex = 0;
        // Both offsets start at five cells so the strip is already at rest when the screen opens.
        this.scrollX = 5 * this.charWidth;
        this.scrollTarget = 5 * this.charWidth;
        // Move list of 50 × 60 px, measured below the title line drawn in drawMoveList.
        this.popupSize = new int[]{50, 60};
        // Body area under the header bar, which is one medium-font height plus 8 px. Worked with a
        // 16 px font and padding 10: y = 16 + 8 + 10 + 2 − 6 = 30, and height = screenHeight − 34
        // − 16 − 12, which is 158 on a 220 px screen.
        this.bodyBounds = new int[]{this.padding, PowerBabe.getMediumFont().getHeight() + 8 + this.padding + 2 - 6, PowerBabe.screenWidth - 2 * this.padding, PowerBabe.screenHeight - (PowerBabe.getMediumFont().getHeight() + 8 + this.padding) - PowerBabe.getMediumFont().getHeight() - this.padding - 2};
        // Narrow text area: starts 35 px from the left, past the portrait drawTextBox draws at x
        // 5, and is footerHeight − 4 = 21 px tall.
        this.narrowBounds = new int[]{10 + this.sideInset, 5, PowerBabe.screenWidth - (10 + this.sideInset), this.footerHeight - 4};
        // Wide text area: full width less 5 px margins and three medium-font lines tall.
        this.wideBounds = new int[]{5, 0, PowerBabe.screenWidth - 10, PowerBabe.getMediumFont().getHeight() * 3};
        // Each action n maps to string n + 49; drawMoveList reads the label through this table.
        this.actionText[9] = 58;
        this.actionText[7] = 56;
        this.actionText[2] = 51;
        this.actionText[1] = 50;
        this.actionText[4] = 53;
        this.actionText[0] = 49;
        this.actionText[3] = 52;
        this.actionText[5] = 54;
        this.actionText[11] = 60;
        this.actionText[10] = 59;
        this.actionText[6] = 55;
        this.actionText[8] = 57;
        this.actionText[12] = 61;
        // The label order must match the mainSelection branches in handleKey.
        this.menuLabels[0] = GameResources.strings[1];
        this.menuLabels[1] = GameResources.strings[3];
        this.menuLabels[2] = GameResources.strings[8];
        this.menuLabels[3] = GameResources.strings[10];
        this.menuLabels[4] = GameResources.strings[11];
        this.menuLabels[5] = GameResources.strings[9];
        // Created before any sprites so that unloadLevel, loadTiles and changeScreen always find a
        // map.
        this.tileMap = new MapScene();
        System.gc();
        this.sparkSprite = GameResources.getSprite("menueffect.kspr");
        // The sheet holds stripFrames frames stacked vertically, and clipHeight is cut down to one
        // frame. animateParticles bounces between frame 0 and stripFrames - 1, so stripFrames must
        // match the frame count.
        this.sparkSprite.stripFrames = 5;
        this.sparkSprite.clipMode = true;
        this.sparkSprite.clipHeight = this.sparkSprite.clipHeight / 5;
        // Unlike the strip sprites, arrow and bobble use their whole sheet; arrow's orientation
        // comes from transform, which each caller sets before drawing.
        this.arrowSprite = GameResources.getSprite("arrow.kspr");
        this.menuBarSprite = GameResources.getSprite("menuBar.kspr");
        // Three HUD icons stacked in one sheet; drawHud and drawStatsScreen choose them by frame
        // 0, 1 or 2.
        this.menuBarSprite.stripFrames = 3;
        this.menuBarSprite.clipMode = true;
        this.menuBarSprite.clipHeight = this.menuBarSprite.clipHeight / 3;
        bobbleSprite = GameResources.getSprite("bobble.kspr");
        this.moodSprite = GameResources.getSprite("mood.kspr");
        // Seven mood frames used by the help-page icons, the bubbles and nothing else here; the
        // clip is cut to one frame as for the other strips.
        this.moodSprite.stripFrames = 7;
        this.moodSprite.clipMode = true;
        this.moodSprite.clipHeight = this.moodSprite.clipHeight / 7;
        System.gc();
        // Main menu; seedParticles must run after sparkSprite is loaded because it spaces
        // particles by the sprite's clip size.
        this.screenState = 0;
        seedParticles();
    }

    /**
     * Builds the five actors for the chosen stage (selectedStage) and character (selectedRow) and
     * loads their sprites. They are added to actors in a fixed order: lead, rose, spare, kitty,
     * anna.
     */
    private void setupActors() {
        // Clears the previous cast and the actor references, so tick and render see no stale
        // actors while the new ones load.
        this.actors.removeAllElements();
        this.targetActor = null;
        this.activeActor = null;
        this.focusActor = null;
        // The stage opponent is character selectedStage + 4, so stages 0 to 3 use character types
        // 4 to 7; it starts on route C.
        String kittyName = Character.characterNames[this.selectedStage + 4];
        this.totalItems = Character.stageTargets[this.selectedStage];
        this.kittyActor = new Character(false, this.selectedStage + 4, kittyName, Character.walkRoutesC[0][0], Character.walkRoutesC[0][1]);
        String leadName = Character.characterNames[this.selectedRow];
        this.leadActor = new Character(true, this.selectedRow, leadName, Character.walkRoutesE[0][0], Character.walkRoutesE[0][1]);
        // Rerolls until the types differ. rose and spare take two different types from 0 to 3 that
        // are not the lead's, and anna takes a type from 4 to 7 that is not kitty's. Worked: lead
        // 2 could give rose 0 and then spare 1 or 3. Each loop has at least two values left to
        // pick, so it ends.
        int roseType = this.leadActor.typeId;
        int spareType = this.leadActor.typeId;
        int annaType = this.kittyActor.typeId;
        while (roseType == this.leadActor.typeId) {
            roseType = Math.abs(this.random.nextInt()) % 4;
        }
        while (spareType == this.leadActor.typeId || roseType == spareType) {
            spareType = Math.abs(this.random.nextInt()) % 4;
        }
        while (annaType == this.kittyActor.typeId) {
            annaType = 4 + Math.abs(this.random.nextInt()) % 4;
        }
        // The two companions stand 10 px either side of the lead's start; kitty is marked elite,
        // which later puts the "1" prefix on its result-text keys.
        this.roseActor = new Character(false, roseType, null, Character.walkRoutesE[0][0] - 10, Character.walkRoutesE[0][1]);
        this.spareActor = new Character(false, spareType, null, Character.walkRoutesE[0][0] + 10, Character.walkRoutesE[0][1]);
        this.kittyActor.isElite = true;
        this.annaActor = new Character(false, annaType, null, Character.walkRoutesD[0][0], Character.walkRoutesD[0][1]);
        System.gc();
        // The add order sets the list order until the first sortByY.
        this.actors.addElement(this.leadActor);
        this.actors.addElement(this.roseActor);
        this.actors.addElement(this.spareActor);
        this.actors.addElement(this.kittyActor);
        this.actors.addElement(this.annaActor);
        // Loads each actor's sprites in turn, pausing 150 ms and collecting garbage between
        // actors, then pre-sizes its openNodes and closedNodes vectors to 50 and 60.
        for (int index = 0; index < this.actors.size(); index++) {
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            Character actor;
            GameResources.loadActorSprites(actor = (Character) this.actors.elementAt(index));
            System.gc();
            actor.openNodes.ensureCapacity(50);
            actor.closedNodes.ensureCapacity(60);
        }
        // The palettes are cleared only after every actor has loaded, so all five loads can use
        // them.
        for (int index = 0; index < GameResources.palettes.length; index++) {
            GameResources.palettes[index] = null;
        }
        System.gc();
        // Puts the text-box geometry values back to their defaults for play.
        this.footerHeight = 25;
        this.sideInset = 25;
    }

    private void resetActors() {
        // Clears the previous round: rival lists, stats counters, nearby flags and the move list.
        this.showHelp = false;
        this.rivals.removeAllElements();
        this.rivalLines.removeAllElements();
        this.rivalIndex = 0;
        this.leftScore = 0;
        this.rightScore = 0;
        this.actorNearby = false;
        this.moveListOpen = false;
        // The camera starts on route E's first point while the three party actors start on route
        // B's first point, with the companions 10 px to either side.
        this.tileMap.cameraX = Character.walkRoutesE[0][0];
        this.tileMap.cameraY = Character.walkRoutesE[0][1];
        this.leadActor.posY = Character.walkRoutesB[0][1];
        this.roseActor.posY = Character.walkRoutesB[0][1];
        this.spareActor.posY = Character.walkRoutesB[0][1];
        this.leadActor.posX = Character.walkRoutesB[0][0];
        this.roseActor.posX = Character.walkRoutesB[0][0] + 10;
        this.spareActor.posX = Character.walkRoutesB[0][0] - 10;
        // anna and kitty start 8 px above route D's first point, with anna 20 px further left.
        this.annaActor.posX = Character.walkRoutesD[0][0] - 20;
        this.annaActor.posY = Character.walkRoutesD[0][1] - 8;
        this.kittyActor.posX = Character.walkRoutesD[0][0];
        this.kittyActor.posY = Character.walkRoutesD[0][1] - 8;
        // Every actor starts idle with no target, no score samples and no stun or cornered state,
        // and has its patience set again for its own type.
        for (int index = 0; index < this.actors.size(); index++) {
            Character actor;
            (actor = (Character) this.actors.elementAt(index)).currentAction = -1;
            actor.clearFlags();
            actor.target = null;
            actor.scoreCount = 0;
            actor.scoreSum = 0;
            actor.isStunned = false;
            actor.isCornered = false;
            actor.lastScoreTick = -1;
            actor.lastAttackTick = -1;
            actor.applyStagePatience(actor.typeId);
        }
        // kitty's countdown starts full at Character.reloadTicks; drawHud draws this value as the
        // segment bar.
        this.kittyActor.initialReloadTicks = Character.reloadTicks;
        // Run score fields go back to zero, so coins × 25 + bonusCount starts at 0 for the new
        // stage.
        this.collected = 0;
        this.coins = 0;
        this.bonusCount = 0;
    }

    private void addParticle(int x, int y, int kind) {
        // Kinds 5 and above are dropped. seedParticles draws kinds from 0 to 7, so about three in
        // eight grid cells stay empty.
        if (kind >= 5) {
            return;
        }
        int[] particle = new int[4];
        particle[0] = x;
        particle[1] = y;
        particle[2] = kind;
        // Kinds 0 to 2 start counting up and kinds 3 and 4 start counting down, so every kept
        // particle starts animating at once.
        particle[3] = -1;
        if (particle[2] <= 2) {
            particle[3] = 1;
        }
        this.particles.addElement(particle);
    }

    private void seedParticles() {
        int[] values = new int[10];
        for (int index = 0; index < values.length; index++) {
            values[index] = Math.abs(this.random.nextInt() % 10);
        }
        // A fixed seed gives the same particle pattern every time; the time-based seed afterwards
        // gives the rest of the game fresh numbers.
        this.random.setSeed(7534L);
        // Upper block at (10, 5): row r keeps columns below 10 − r, so the rows hold 10, 9, 8 and
        // 7 cells and the block narrows toward the bottom.
        for (int index = 0; index < 10; index++) {
            for (int index2 = 0; index2 < 4; index2++) {
                if (index < 10 - index2) {
                    addParticle(10 + index * this.sparkSprite.clipWidth, 5 + index2 * this.sparkSprite.clipHeight, Math.abs(this.random.nextInt() % 8));
                }
            }
        }
        // Lower block at (56, 61): row r keeps columns above |r − 3|, so row 0 keeps columns 4 to
        // 9 and row 3 keeps 1 to 9, and the block widens toward the bottom.
        for (int index = 0; index < 10; index++) {
            for (int index2 = 0; index2 < 4; index2++) {
                if (index > Math.abs(index2 - 3)) {
                    addParticle(56 + index * this.sparkSprite.clipWidth, 61 + index2 * this.sparkSprite.clipHeight, Math.abs(this.random.nextInt() % 8));
                }
            }
        }
        this.random.setSeed(System.currentTimeMillis());
    }

    private void animateParticles() {
        // Advances only on every second frameCount. Worked: a frame at 3 stepping -1 goes 2, 1, 0
        // and then reverses; at 4 (stripFrames - 1) it reverses again.
        if (this.frameCount % 2 == 0) {
            for (int index = 0; index < this.particles.size(); index++) {
                int[] particle = (int[]) this.particles.elementAt(index);
                particle[2] = particle[2] + particle[3];
                if (particle[2] == 0 || particle[2] == this.sparkSprite.stripFrames - 1) {
                    particle[3] = particle[3] * -1;
                }
            }
            return;
        }
    }

    public final void handleKey(int key) {
        // In the play states the pause keys are checked first. Fire or soft resumes from pause;
        // menu pauses, or, when already paused, asks tick to switch to the main menu
        // (pendingChoice 0). While paused, nothing below runs.
        if (this.screenState >= 100 && this.screenState < 200) {
            if ((PowerBabe.containsKey(key, PowerBabe.keysSoft) || PowerBabe.containsKey(key, PowerBabe.keysFire)) && this.paused) {
                this.paused = false;
                return;
            }
            if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                if (!this.paused) {
                    this.paused = true;
                } else {
                    this.cancelPending = true;
                    this.pendingChoice = 0;
                }
            }
            if (this.paused) {
                return;
            }
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
            this.keyDown[0] = true;
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
            this.keyDown[1] = true;
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysUp)) {
            this.keyDown[2] = true;
            // Up and down scroll the current text by scrollStep. textScroll stays at 0 or below
            // and stops once the last line is inside textBounds. tick repeats the scroll while the
            // key is held.
            if ((this.screenState == 2 || this.screenState == 3 || this.screenState == 102 || this.screenState == 4 || this.screenState == 7 || this.screenState == 9 || this.screenState == 14 || this.screenState == 12) && this.textScroll < 0) {
                this.textScroll += this.scrollStep;
            }
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysDown)) {
            this.keyDown[3] = true;
            // Scrolls down only while the text still runs past the bottom of textBounds.
            if ((this.screenState == 2 || this.screenState == 3 || this.screenState == 102 || this.screenState == 4 || this.screenState == 7 || this.screenState == 9 || this.screenState == 14 || this.screenState == 12) && this.textHeight + this.textScroll > this.textBounds[3]) {
                this.textScroll -= this.scrollStep;
            }
        }
        if (this.screenState == 100) {
            // The move list opens only when an actor is nearby, the list is closed, the lead and
            // the target are both idle and still, and no event is pending; targetActor cannot be
            // null then because actorNearby implies the search set it.
            if (PowerBabe.containsKey(key, PowerBabe.keysFire) && this.actorNearby && !this.moveListOpen && !this.leadActor.isMoving && this.targetActor.currentAction == -1 && !this.targetActor.isMoving && this.pendingEvent == -200) {
                this.scrollPixelX = 0;
                this.scrollPixelY = 0;
                this.scrollRow = 0;
                this.moveListOpen = true;
                this.screenState = 101;
                return;
            }
        } else if (this.screenState == 101) {
            // Keys are ignored while either actor moves or the lead has an action queued, so the
            // list cannot change under a running action.
            if (this.leadActor.isMoving || this.targetActor.isMoving || this.leadActor.pendingAction != -1) {
                return;
            }
            if (PowerBabe.containsKey(key, PowerBabe.keysUp)) {
                if (this.scrollRow > 0) {
                    this.scrollRow--;
                    this.scrollPixelX = 0;
                    // Scrolls up just enough to keep the selected row's top inside the list.
                    if (this.scrollRow * PowerBabe.getMediumFont().getHeight() - this.scrollPixelY < 0) {
                        this.scrollPixelY += this.scrollRow * PowerBabe.getMediumFont().getHeight() - this.scrollPixelY;
                    }
                } else {
                    // Wrapping from the first row to the last scrolls so the last row sits at the
                    // bottom. Row r ends at (r + 2) × fontHeight because the title takes one line.
                    // Worked: with a 16 px font, a 60 px list and last row 4, scrollPixelY = 96 −
                    // 60 = 36.
                    this.scrollRow = this.moveIndices.length - 1;
                    this.scrollPixelX = 0;
                    this.scrollPixelY = (this.scrollRow + 2) * PowerBabe.getMediumFont().getHeight() - this.popupSize[1];
                }
            }
            if (PowerBabe.containsKey(key, PowerBabe.keysDown)) {
                if (this.scrollRow < this.moveIndices.length - 1) {
                    this.scrollRow++;
                    this.scrollPixelX = 0;
                    // Scrolls down only by the amount the selected row's bottom passes the list
                    // height.
                    if ((this.scrollRow + 2) * PowerBabe.getMediumFont().getHeight() - this.scrollPixelY > this.popupSize[1]) {
                        this.scrollPixelY += (this.scrollRow + 2) * PowerBabe.getMediumFont().getHeight() - this.scrollPixelY - this.popupSize[1];
                    }
                } else {
                    // Wrapping from the last row back to the first resets both scroll offsets.
                    this.scrollRow = 0;
                    this.scrollPixelX = 0;
                    this.scrollPixelY = this.scrollRow * PowerBabe.getMediumFont().getHeight();
                }
            }
            // Fire starts the chosen action on the target only if both actors are idle. The state
            // stays 101 with the list closed, and render stops drawing the list while moveListOpen
            // is false.
            if (PowerBabe.containsKey(key, PowerBabe.keysFire) && this.targetActor.currentAction == -1 && this.leadActor.currentAction == -1) {
                showText("");
                this.moveListOpen = false;
                this.activeActor = this.targetActor;
                this.targetActor.setAction(this.moveIndices[this.scrollRow]);
                this.marqueeDone = false;
                this.marqueeStart = -1;
                return;
            }
        } else if (this.screenState == 12) {
            // From the end screen, fire or soft moves to the stats screen, where tick starts
            // counting the scores up.
            if (PowerBabe.containsKey(key, PowerBabe.keysFire) || PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
                this.screenState = 13;
                return;
            }
        } else if (this.screenState != 13 && this.screenState != 9) {
            if (this.screenState == 14) {
                // Leaving the result screen goes through cancelPending so that changeScreen
                // reloads the menu resources in tick.
                if (PowerBabe.containsKey(key, PowerBabe.keysFire) || PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    this.cancelPending = true;
                    this.pendingChoice = 0;
                    return;
                }
            } else if (this.screenState == 11) {
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu) && !this.optionsLocked) {
                    this.screenState = 0;
                    return;
                }
            } else if (this.screenState == 102) {
                if (PowerBabe.containsKey(key, PowerBabe.keysFire) || PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
                    // With the rival event running, each press shows the next rival's line. After
                    // the last one, the box slides away and state 103 sends every rival to (89,
                    // 250); tick waits for them to pass y 240. Without the event, the press only
                    // slides the box down, and tick returns to state 100 once it is off screen.
                    this.rivalDone = false;
                    if (this.pendingEvent == 280) {
                        this.rivalIndex++;
                        if (this.rivalIndex < this.rivals.size()) {
                            this.activeActor = (Character) this.rivals.elementAt(this.rivalIndex);
                            showText((String) this.rivalLines.elementAt(this.rivalIndex));
                            return;
                        }
                        this.slideTarget = PowerBabe.screenHeight + 5;
                        this.screenState = 103;
                        for (int index = 0; index < this.rivals.size(); index++) {
                            ((Character) this.rivals.elementAt(index)).sendPosition(new short[]{89, 250}, 0, true);
                        }
                        return;
                    }
                    this.slideTarget = PowerBabe.screenHeight + 5;
                    return;
                }
            } else if (this.screenState == 0) {
                // Left and right cycle the six labels, wrapping at both ends.
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
                    this.mainSelection--;
                    if (this.mainSelection < 0) {
                        this.mainSelection = this.menuLabels.length - 1;
                    }
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    this.mainSelection++;
                    this.mainSelection %= this.menuLabels.length;
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysFire) || PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
                    if (this.mainSelection == 0) {
                        this.selection = 0;
                        // Starting a game puts the placeholder roster back to types 0 to 3 before
                        // the first character's description is shown.
                        resetRoster();
                        showRowItem(this.rowChoose);
                        this.screenState = 4;
                    }
                    if (this.mainSelection == 1) {
                        this.helpPage = 0;
                        // showHelpText wraps the page and itself switches to state 2.
                        showHelpText();
                    }
                    if (this.mainSelection == 2) {
                        // Shows the about text with the MIDlet-Version property from the
                        // application descriptor appended.
                        showText(GameResources.strings[12] + " " + PowerBabe.instance.getAppProperty("MIDlet-Version"), PowerBabe.getMediumFont(), this.bodyBounds);
                        this.screenState = 3;
                    }
                    if (this.mainSelection == 3) {
                        this.screenState = 8;
                    }
                    if (this.mainSelection == 4) {
                        this.screenState = 11;
                    }
                    if (this.mainSelection == 5) {
                        PowerBabe.instance.destroyApp(true);
                        return;
                    }
                }
            } else if (this.screenState == 2) {
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    this.screenState = 0;
                }
                // Left and right cycle the nine help pages and wrap the text again each time.
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
                    this.helpPage--;
                    if (this.helpPage < 0) {
                        this.helpPage = 8;
                    }
                    showHelpText();
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    this.helpPage++;
                    this.helpPage %= 9;
                    showHelpText();
                    return;
                }
            } else if (this.screenState == 3) {
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    this.screenState = 0;
                    return;
                }
            } else if (this.screenState == 4) {
                // Left and right cycle the four characters and update the description shown under
                // them.
                if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    this.selection++;
                    this.selection %= 4;
                    showRowItem(this.rowChoose);
                    Thread.yield();
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 3;
                    }
                    showRowItem(this.rowChoose);
                    Thread.yield();
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    this.screenState = 0;
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysSoft) || PowerBabe.containsKey(key, PowerBabe.keysFire)) {
                    // Confirming fixes the character and loads the stored name for editing on
                    // screen 5.
                    this.selectedRow = this.selection;
                    this.playerName = GameResources.getRecordString("name");
                    // Stored names are lists of character indices, each followed by '*'.
                    try {
                        if (this.playerName != null) {
                            String decoded = "";
                            String decodedCode = "";
                            for (int index2 = 0; index2 < this.playerName.length(); index2++) {
                                if (this.playerName.charAt(index2) == '*') {
                                    int i = Integer.parseInt(decodedCode);
                                    decoded = decoded + this.nameChars[i];
                                    decodedCode = "";
                                } else {
                                    decodedCode = decodedCode + this.playerName.charAt(index2);
                                }
                            }
                            this.playerName = decoded;
                        }
                    } catch (Exception e) {
                        this.playerName = "筝筝";
                    }
                    if (this.playerName == null) {
                        this.playerName = "筝筝";
                    }
                    this.screenState = 5;
                    return;
                }
            } else if (this.screenState == 8) {
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft) || PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    // Left and right flip the popup setting and write it to the record at once;
                    // only the menu key commits the record with updateRecord.
                    PowerBabe.popupOn[0] = !PowerBabe.popupOn[0];
                    if (PowerBabe.popupOn[0]) {
                        GameResources.putRecordInt("popup", 1);
                    } else {
                        GameResources.putRecordInt("popup", 0);
                    }
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    GameResources.updateRecord("popup");
                    this.screenState = 0;
                    return;
                }
            } else if (this.screenState == 5) {
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
                    // Left moves the strip one cell right and selects the previous letter, wrapping
                    // from 0 to 39. scrollTarget itself is not wrapped; drawNameEntry reduces it
                    // modulo the strip width.
                    this.scrollTarget += this.charWidth;
                    this.letterIndex--;
                    if (this.letterIndex < 0) {
                        this.letterIndex = this.nameChars.length - 1;
                    }
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    this.scrollTarget -= this.charWidth;
                    this.letterIndex++;
                    this.letterIndex %= this.nameChars.length;
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysFire)) {
                    // Fire adds the current character when the name has fewer than 4 characters,
                    // or removes the last one when the delete cell is selected.
                    if (this.playerName.length() < 4 && this.letterIndex < this.nameChars.length - 1) {
                        this.playerName += this.nameChars[this.letterIndex];
                    }
                    if (this.letterIndex == this.nameChars.length - 1 && this.playerName.length() > 0) {
                        this.playerName = this.playerName.substring(0, this.playerName.length() - 1);
                    }
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    // Menu saves and goes back to character choice; soft saves, switches the
                    // roster to the stage types 4 to 7 and opens stage choice.
                    saveName();
                    resetRoster();
                    showRowItem(this.rowChoose);
                    this.screenState = 4;
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
                    saveName();
                    setStageRoster();
                    showRowItem(this.rowLoad);
                    this.screenState = 7;
                    return;
                }
            } else if (this.screenState == 7) {
                if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
                    this.selection++;
                    if (this.selection > 3) {
                        this.selection = 0;
                    }
                    showRowItem(this.rowLoad);
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
                    this.selection--;
                    if (this.selection < 0) {
                        this.selection = 3;
                    }
                    showRowItem(this.rowLoad);
                }
                if (PowerBabe.containsKey(key, PowerBabe.keysMenu)) {
                    // Going back restores the cursor to the chosen character for the name screen.
                    this.selection = this.selectedRow;
                    this.screenState = 5;
                }
                // With allUnlocked true, a stage starts only if its index is below lockpoint.
                // Worked: lockpoint 2 lets stages 0 and 1 start. The stage is then loaded by tick
                // through transitionPending while state 10 shows the gauge.
                if ((PowerBabe.containsKey(key, PowerBabe.keysSoft) || PowerBabe.containsKey(key, PowerBabe.keysFire)) && (GameResources.decodeRecordInt("lockpoint") > this.selection || !this.allUnlocked)) {
                    this.progress = 0;
                    this.selectedStage = this.selection;
                    this.screenState = 10;
                    this.transitionPending = true;
                }
            }
        } else if (PowerBabe.containsKey(key, PowerBabe.keysFire) || PowerBabe.containsKey(key, PowerBabe.keysSoft)) {
            // On the stats screen, fire or soft asks tick to run the unlock check. On the unlock
            // screen (9) it adds the run score and returns to the main menu.
            if (this.screenState == 13) {
                this.unlockCheckPending = true;
                return;
            }
            this.pendingUnlock = -1;
            this.selection = 0;
            PowerBabe.addScore(this.coins * 25 + this.bonusCount);
            this.screenState = 0;
            return;
        }
    }

    /**
     * Writes the first nameChars index that matches each character of the name, followed by '*',
     * which is the format the decoders read. Characters not in nameChars are dropped. The record
     * is committed immediately.
     */
    private void saveName() {
        // Worked: a name made of nameChars[12] and then nameChars[3] is stored as "12*3*"; because
        // the search breaks at the first match, a character listed twice is always stored with its
        // lower index.
        String encoded = "";
        for (int index = 0; index < this.playerName.length(); index++) {
            for (int index2 = 0; index2 < this.nameChars.length; index2++) {
                if (this.playerName.charAt(index) == this.nameChars[index2]) {
                    encoded = encoded + index2 + "*";
                    break;
                }
            }
        }
        // Sets the cursor back to the first entry for whichever row screen opens next.
        this.selection = 0;
        GameResources.putRecordString("name", encoded);
        GameResources.updateRecord("name");
    }

    /**
     * The first call creates four placeholder actors; later calls only reset their types to 0 to 3
     * and their names. setStageRoster needs these actors to exist already.
     */
    private void resetRoster() {
        if (this.leadActor == null) {
            this.leadActor = new Character(true, 0, "milla", Character.walkRoutesE[0][0], Character.walkRoutesE[0][1]);
            this.annaActor = new Character(true, 1, "anna", Character.walkRoutesE[0][0], Character.walkRoutesE[0][1]);
            this.kittyActor = new Character(true, 2, "kitty", Character.walkRoutesE[0][0], Character.walkRoutesE[0][1]);
            this.roseActor = new Character(true, 3, "rose", Character.walkRoutesE[0][0], Character.walkRoutesE[0][1]);
            return;
        }
        this.leadActor.typeId = 0;
        this.annaActor.typeId = 1;
        this.kittyActor.typeId = 2;
        this.roseActor.typeId = 3;
        this.leadActor.resetName();
        this.annaActor.resetName();
        this.kittyActor.resetName();
        this.roseActor.resetName();
    }

    private void setStageRoster() {
        // Placeholders switch to the stage characters 4 to 7, so showRowItem(rowLoad) shows stage
        // text and portraits.
        this.leadActor.typeId = 4;
        this.annaActor.typeId = 5;
        this.kittyActor.typeId = 6;
        this.roseActor.typeId = 7;
        this.leadActor.resetName();
        this.annaActor.resetName();
        this.kittyActor.resetName();
        this.roseActor.resetName();
    }

    private void showHelpText() {
        // Pages 1 to 7 start with an image tag followed by '\n', so the tag ends up on its own
        // wrapped line, where drawHelpScreen finds it with startsWith and draws a mood icon
        // instead.
        String text = "";
        switch (this.helpPage) {
            case 0:
                text = GameResources.strings[13];
                break;
            case 1:
                text = "<IMG H>\n" + GameResources.strings[14];
                break;
            case 2:
                text = "<IMG C>\n" + GameResources.strings[15];
                break;
            case 3:
                text = "<IMG B>\n" + GameResources.strings[16];
                break;
            case 4:
                text = "<IMG A>\n" + GameResources.strings[17];
                break;
            case 5:
                text = "<IMG F>\n" + GameResources.strings[18];
                break;
            case 6:
                text = "<IMG M>\n" + GameResources.strings[19];
                break;
            case 7:
                text = "<IMG L>\n" + GameResources.strings[20];
                break;
            case 8:
                text = GameResources.strings[21];
                break;
            default:
                break;
        }
        showText(text, PowerBabe.getMediumFont(), this.bodyBounds);
        this.screenState = 2;
    }

    public final void showText(String text) {
        this.scrollPixelX = 0;
        // The end and result screens (12 and 14) use the wide text area; every other screen uses
        // the narrow one beside the portrait.
        if (this.screenState != 12 && this.screenState != 14) {
            showText(text, PowerBabe.getMediumFont(), this.narrowBounds);
        } else {
            showText(text, PowerBabe.getMediumFont(), this.wideBounds);
        }
        // Sets the box to rest above the footer. Worked with a 220 px screen, footer 25 and a 16
        // px font: 220 − (25 + 16 + 10) = 169.
        this.slideTarget = PowerBabe.screenHeight - (this.footerHeight + PowerBabe.getMediumFont().getHeight() + 10);
    }

    private void showRowItem(int row) {
        this.activeActor = this.leadActor;
        // The character row maps selection 0, 1, 2, 3 to lead, anna, kitty and rose, and shows
        // string 71 + that actor's type.
        if (row == this.rowChoose) {
            if (this.selection == 3) {
                this.activeActor = this.roseActor;
            }
            if (this.selection == 0) {
                this.activeActor = this.leadActor;
            }
            if (this.selection == 1) {
                this.activeActor = this.annaActor;
            }
            if (this.selection == 2) {
                this.activeActor = this.kittyActor;
            }
            showText(GameResources.strings[71 + this.activeActor.typeId], PowerBabe.getMediumFont(), this.narrowBounds);
            return;
        }
        boolean locked = false;
        // A stage at or beyond lockpoint shows the locked text, but activeActor is still set
        // below, so its portrait is drawn even while locked.
        if (GameResources.decodeRecordInt("lockpoint") <= this.selection) {
            showText(GameResources.strings[67], PowerBabe.getMediumFont(), this.narrowBounds);
            locked = true;
        }
        if (this.selection + 4 == 4) {
            this.activeActor = this.leadActor;
        }
        if (this.selection + 4 == 5) {
            this.activeActor = this.annaActor;
        }
        if (this.selection + 4 == 6) {
            this.activeActor = this.kittyActor;
        }
        if (this.selection + 4 == 7) {
            this.activeActor = this.roseActor;
        }
        if (!locked) {
            // An unlocked stage shows its description plus string 40 with %name% replaced by the
            // stage character's local name.
            showText(GameResources.strings[71 + this.activeActor.typeId] + "\n" + replaceTag(GameResources.strings[40], "%name%", Character.localNames[this.selection + 4]), PowerBabe.getMediumFont(), this.narrowBounds);
        }
    }

    private static String replaceTag(String text, String tag, String value) {
        // Replaces only the first occurrence of tag and expects text to contain it. Worked: "Hi
        // %name%!" with "Ann" gives "Hi Ann!".
        String suffix = text.substring(text.indexOf(tag) + tag.length(), text.length());
        String prefix = text.substring(0, text.indexOf(tag));
        return prefix + value + suffix;
    }

    private void showText(String text, Font font, int[] bounds) {
        this.textBounds = bounds;
        this.textScroll = 0;
        int wordIndex = 0;
        int lineIndex = 0;
        String word = "";
        // Both shared buffers are cleared first, so drawing stops at the first null line and no
        // lines from earlier text remain.
        for (int index = 0; index < wrappedLines.length; index++) {
            wrappedLines[index] = null;
        }
        for (int index = 0; index < words.length; index++) {
            words[index] = null;
        }
        // Splits on spaces and newlines. A newline becomes its own "\n" word after the word it
        // ends, and runs of spaces give empty words that each add one space.
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) != ' ' && text.charAt(index) != '\n') {
                word = word + text.charAt(index);
            } else {
                words[wordIndex] = word;
                word = "";
                wordIndex++;
                if (text.charAt(index) == '\n') {
                    words[wordIndex] = "\n";
                    wordIndex++;
                }
            }
        }
        words[wordIndex] = word;
        // Greedy wrap: a word stays on the current line while line + word + " " is narrower than
        // bounds[2], otherwise it starts a new line. Every line keeps a trailing space. Worked: "a
        // b\nc" gives the lines "a b " and "c ".
        for (int index = 0; index <= wordIndex; index++) {
            if (wrappedLines[lineIndex] == null) {
                wrappedLines[lineIndex] = "";
            }
            if (words[index].equals("\n")) {
                lineIndex++;
                if (wrappedLines[lineIndex] == null) {
                    wrappedLines[lineIndex] = "";
                }
            } else if (font.stringWidth(wrappedLines[lineIndex] + words[index] + " ") < this.textBounds[2]) {
                wrappedLines[lineIndex] += words[index] + " ";
            } else {
                lineIndex++;
                if (wrappedLines[lineIndex] == null) {
                    wrappedLines[lineIndex] = "";
                }
                wrappedLines[lineIndex] += words[index] + " ";
            }
        }
        this.lastLineIndex = lineIndex;
        // Height is the line count times the font height, plus 15 px in the wide area; scrolling
        // in tick and handleKey stops once the text bottom is inside the bounds.
        this.textHeight = (this.lastLineIndex + 1) * font.getHeight();
        if (bounds == this.wideBounds) {
            this.textHeight += 15;
        }
        // The word list is cleared again after wrapping, so only wrappedLines holds the text.
        for (int index = 0; index < words.length; index++) {
            words[index] = null;
        }
    }

    public final void handleKeyRelease(int key) {
        // Clearing the flags stops tick's repeat scrolling and moveLead's walking on the next
        // tick.
        if (PowerBabe.containsKey(key, PowerBabe.keysLeft)) {
            this.keyDown[0] = false;
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysRight)) {
            this.keyDown[1] = false;
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysUp)) {
            this.keyDown[2] = false;
        }
        if (PowerBabe.containsKey(key, PowerBabe.keysDown)) {
            this.keyDown[3] = false;
        }
    }

    private void drawMoveList(Graphics graphics, int left, int top) {
        // Moves the list up so the list, its title and the arrows fit 5 px above the screen
        // bottom.
        if (PowerBabe.screenHeight - top < this.popupSize[1] + 4 + this.arrowSprite.clipHeight) {
            top = PowerBabe.screenHeight - (this.popupSize[1] + 4 + this.arrowSprite.clipHeight) - 5;
        }
        graphics.setFont(PowerBabe.getMediumFont());
        // The actions are fetched again every frame, so a change in the target's allowed actions
        // appears at once.
        this.moveIndices = this.targetActor.getAllowedActions();
        // Shifts the list left so its right edge stays on screen.
        if (left - 5 + this.popupSize[0] + 10 > PowerBabe.screenWidth) {
            left -= left - 5 + this.popupSize[0] + 10 - PowerBabe.screenWidth;
        }
        graphics.setColor(16775142);
        graphics.fillRect(left - 5, top - 2, this.popupSize[0] + 10, this.popupSize[1] + 4 + this.arrowSprite.clipHeight);
        graphics.setColor(14865322);
        graphics.fillRect(left + 2 - 5, top, this.popupSize[0] - 4 + 10, graphics.getFont().getHeight());
        graphics.setColor(10127976);
        graphics.setFont(PowerBabe.getLargeFont());
        graphics.drawString(this.targetActor.localizedName, left, top, 0);
        // Row n is drawn at top + (n + 1) × fontHeight − scrollPixelY, one line below the title,
        // and is clipped to the list area under the title.
        graphics.setClip(left, top + graphics.getFont().getHeight(), this.popupSize[0], this.popupSize[1]);
        graphics.setFont(PowerBabe.getMediumFont());
        for (int index = 0; index < this.moveIndices.length; index++) {
            graphics.setColor(10127976);
            graphics.setClip(left - 5, top - 5, this.popupSize[0] + 10, this.popupSize[1] + 10);
            // The selected row gets the highlight band and advances the marquee, and its label is
            // shifted left by scrollPixelX so a long label scrolls into view.
            if (index == this.scrollRow) {
                graphics.setClip(left - 5, top + graphics.getFont().getHeight(), this.popupSize[0] + 10, this.popupSize[1] - graphics.getFont().getHeight());
                graphics.setColor(15918010);
                graphics.fillRect(left + 2 - 5, top + (index + 1) * graphics.getFont().getHeight() - 1 - this.scrollPixelY, this.popupSize[0] - 4 + 10, graphics.getFont().getHeight() + 1);
                updateMarquee(graphics, index);
                graphics.setClip(left, top + graphics.getFont().getHeight(), this.popupSize[0], this.popupSize[1] - graphics.getFont().getHeight());
                graphics.setColor(10127976);
                // Action 12 is drawn in a different colour from the other actions.
                if (this.moveIndices[index] == 12) {
                    graphics.setColor(12334954);
                }
                graphics.drawString(GameResources.strings[this.actionText[this.moveIndices[index]]], left - this.scrollPixelX, top + (index + 1) * graphics.getFont().getHeight() - this.scrollPixelY, 0);
            } else {
                graphics.setClip(left, top + graphics.getFont().getHeight(), this.popupSize[0], this.popupSize[1] - graphics.getFont().getHeight());
                if (this.moveIndices[index] == 12) {
                    graphics.setColor(12334954);
                }
                graphics.drawString(GameResources.strings[this.actionText[this.moveIndices[index]]], left, top + (index + 1) * graphics.getFont().getHeight() - this.scrollPixelY, 0);
            }
        }
        // The arrows are drawn below the list with the full-screen clip back in place; transforms
        // 7 and 4 are the same pair drawScrollArrows uses.
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        this.arrowSprite.transform = 7;
        this.arrowSprite.setPosition(left + 3 + this.popupSize[0] - this.arrowSprite.clipWidth * 4, top + this.popupSize[1] + 3);
        this.arrowSprite.draw(graphics);
        this.arrowSprite.transform = 4;
        this.arrowSprite.setPosition(left + 3 + this.popupSize[0] - this.arrowSprite.clipWidth * 2, top + this.popupSize[1] + 3);
        this.arrowSprite.draw(graphics);
    }

    private void updateMarquee(Graphics graphics, int index) {
        if (this.paused) {
            return;
        }
        // Only labels wider than the list scroll. The label moves 2 px per frame until its end is
        // shown, waits more than 10 frameTicks, snaps back to 0, waits again and repeats. Worked:
        // an 80 px label in a 50 px list stops after 16 frames at 32 px.
        if (graphics.getFont().stringWidth(GameResources.strings[this.actionText[this.moveIndices[index]]]) > this.popupSize[0]) {
            if (!this.marqueeDone) {
                this.scrollPixelX += 2;
                if (this.scrollPixelX > graphics.getFont().stringWidth(GameResources.strings[this.actionText[this.moveIndices[index]]]) - this.popupSize[0]) {
                    this.marqueeDone = true;
                    this.marqueeStart = this.frameTick;
                    return;
                }
            } else if (this.frameTick - this.marqueeStart > 10) {
                if (this.scrollPixelX != 0) {
                    this.scrollPixelX = 0;
                    this.marqueeStart = this.frameTick;
                    return;
                }
                this.marqueeDone = false;
            }
        }
    }

    private void drawMainMenu(Graphics graphics) {
        // Without the logo, no background or particles are drawn, so whatever was on screen stays
        // visible (drawLoadingScreen clips the area).
        if (PowerBabe.logoImage != null) {
            graphics.setColor(15153275);
            graphics.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
            graphics.translate(0, 36);
            drawParticles(graphics);
            graphics.translate(0, -36);
        }
        graphics.setFont(PowerBabe.getSmallFont());
        // barTop depends on the small font set just above, and drawLoadingScreen repeats the same
        // formula to overlay the gauge on this bar.
        int barTop = PowerBabe.screenHeight - 3 - graphics.getFont().getHeight() - 8;
        if (PowerBabe.logoImage != null) {
            graphics.drawImage(PowerBabe.logoImage, PowerBabe.screenWidth / 2 - PowerBabe.logoImage.getWidth() / 2, 66, 0);
        }
        // The bar, label and arrows are all drawn 20 px higher than barTop, and the translation is
        // undone afterwards.
        graphics.translate(0, -20);
        drawHeaderBar(graphics, barTop, 4);
        graphics.setColor(10127976);
        drawScrollingLabel(graphics, this.menuLabels[this.mainSelection], barTop + 4);
        this.arrowSprite.setPosition(10, barTop + 4 + graphics.getFont().getHeight() / 2 - this.arrowSprite.clipHeight / 2);
        this.arrowSprite.transform = 0;
        this.arrowSprite.draw(graphics);
        this.arrowSprite.setPosition(PowerBabe.screenWidth - 10 - this.arrowSprite.clipWidth, barTop + 4 + graphics.getFont().getHeight() / 2 - this.arrowSprite.clipHeight / 2);
        this.arrowSprite.transform = 2;
        this.arrowSprite.draw(graphics);
        graphics.translate(0, 20);
    }

    /**
     * The bar is the current font's height plus twice the padding, with 2 px edge lines at its top
     * and bottom; callers set the font before calling.
     */
    private static void drawHeaderBar(Graphics graphics, int top, int padding) {
        graphics.setColor(15918010);
        graphics.fillRect(0, top, PowerBabe.screenWidth, graphics.getFont().getHeight() + 2 * padding);
        graphics.setColor(16775142);
        graphics.fillRect(0, top, PowerBabe.screenWidth, 2);
        graphics.fillRect(0, top + graphics.getFont().getHeight() + 2 * padding, PowerBabe.screenWidth, 2);
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(15153275);
        graphics.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        // Particles are drawn here only for the main menu.
        if (this.screenState == 0) {
            drawParticles(graphics);
        }
    }

    private void drawScrollingLabel(Graphics graphics, String text, int y) {
        // A label that fits is centred. A longer one is drawn twice, one padded width apart, and
        // shifts left 1 px per call, wrapping at the padded width, so the copies scroll without a
        // gap.
        if (graphics.getFont().stringWidth(text) < PowerBabe.screenWidth) {
            graphics.drawString(text, PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth(text) / 2, y, 0);
            return;
        }
        String padded = text + " ";
        graphics.drawString(padded, -this.marqueeOffset, y, 0);
        graphics.drawString(padded, -this.marqueeOffset + graphics.getFont().stringWidth(padded), y, 0);
        this.marqueeOffset++;
        this.marqueeOffset %= graphics.getFont().stringWidth(padded);
    }

    private void drawTextPanel(Graphics graphics, String title) {
        drawTitledPanel(graphics, title, true);
        graphics.setFont(PowerBabe.getMediumFont());
        // Clips to the body area widened by the padding on both sides, and draws each line at its
        // line index times the font height plus textScroll.
        graphics.setClip(this.bodyBounds[0] - this.padding, this.bodyBounds[1], this.bodyBounds[2] + this.padding * 2, this.bodyBounds[3]);
        for (int index = 0; index < wrappedLines.length && wrappedLines[index] != null; index++) {
            graphics.drawString(wrappedLines[index], this.bodyBounds[0], this.bodyBounds[1] + index * graphics.getFont().getHeight() + this.textScroll, 0);
        }
        drawScrollArrows(0, graphics, this.bodyBounds);
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }

    private void drawTitledPanel(Graphics graphics, String title, boolean small) {
        graphics.setColor(16775142);
        // The panel begins under the header bar, using the height of whatever font is set when the
        // call is made.
        graphics.fillRect(this.bodyBounds[0] - this.padding, graphics.getFont().getHeight() + 8, this.bodyBounds[2] + this.padding * 2, this.bodyBounds[3] + 2 * this.padding);
        drawHeaderBar(graphics, 0, 4);
        graphics.setColor(10127976);
        if (small) {
            graphics.setFont(PowerBabe.getSmallFont());
            drawScrollingLabel(graphics, title, 6);
            return;
        }
        graphics.setFont(PowerBabe.getLargeFont());
        drawScrollingLabel(graphics, title, 6);
    }

    private void drawLoadingScreen(Graphics graphics) {
        // Without the logo, nothing above y 50 is drawn, so the top of the previous frame stays
        // visible.
        if (PowerBabe.logoImage == null) {
            graphics.setClip(0, 50, PowerBabe.screenWidth, PowerBabe.screenHeight);
        }
        drawMainMenu(graphics);
        graphics.translate(0, -20);
        // Uses the small font left set by drawMainMenu, so the gauge bar lands on the menu bar.
        int barTop = PowerBabe.screenHeight - 3 - graphics.getFont().getHeight() - 8;
        drawHeaderBar(graphics, barTop, 4);
        graphics.setColor(10127976);
        // A 122 px gauge showing progress out of progressSteps, inside the same raised bar as the
        // menu label.
        drawGauge(graphics, (PowerBabe.screenWidth - 122) / 2, barTop + 4 + 3, 122, 9, this.progress, this.progressSteps);
        graphics.translate(0, 20);
    }

    private void drawHelpScreen(Graphics graphics) {
        drawBackground(graphics);
        drawTitledPanel(graphics, GameResources.strings[3], true);
        int lineTotal = 0;
        graphics.setFont(PowerBabe.getMediumFont());
        // Page counter "n/9" at the top right, with arrows at mid-height on both sides for left
        // and right.
        graphics.drawString("" + (this.helpPage + 1) + "/9", PowerBabe.screenWidth - graphics.getFont().stringWidth("" + (this.helpPage + 1) + "/9"), 2, 0);
        this.arrowSprite.setPosition(1, PowerBabe.screenHeight / 2 - this.arrowSprite.clipHeight / 2);
        this.arrowSprite.transform = 0;
        this.arrowSprite.draw(graphics);
        this.arrowSprite.setPosition(PowerBabe.screenWidth - 1 - this.arrowSprite.clipWidth, PowerBabe.screenHeight / 2 - this.arrowSprite.clipHeight / 2);
        this.arrowSprite.transform = 2;
        this.arrowSprite.draw(graphics);
        graphics.setClip(this.bodyBounds[0], this.bodyBounds[1], this.bodyBounds[2], this.bodyBounds[3]);
        // Lines are laid out by running height, not by index: a tag line picks a mood frame and
        // takes the sprite's height instead of a text line. Only lines inside the visible band are
        // drawn, though every line adds to the height.
        for (int index = 0; index < wrappedLines.length; index++) {
            if (wrappedLines[index] != null) {
                if (wrappedLines[index].startsWith("<IMG H>")) {
                    this.moodSprite.frame = 4;
                } else if (wrappedLines[index].startsWith("<IMG C>")) {
                    this.moodSprite.frame = 2;
                } else if (wrappedLines[index].startsWith("<IMG B>")) {
                    this.moodSprite.frame = 1;
                } else if (wrappedLines[index].startsWith("<IMG A>")) {
                    this.moodSprite.frame = 0;
                } else if (wrappedLines[index].startsWith("<IMG F>")) {
                    this.moodSprite.frame = 3;
                } else if (wrappedLines[index].startsWith("<IMG M>")) {
                    this.moodSprite.frame = 6;
                } else if (wrappedLines[index].startsWith("<IMG L>")) {
                    this.moodSprite.frame = 5;
                } else {
                    if (this.bodyBounds[1] + lineTotal + this.textScroll > this.bodyBounds[1] - graphics.getFont().getHeight() && this.bodyBounds[1] + lineTotal + this.textScroll < this.bodyBounds[1] + this.bodyBounds[3]) {
                        graphics.drawString(wrappedLines[index], this.bodyBounds[0], this.bodyBounds[1] + lineTotal + this.textScroll, 0);
                    }
                    lineTotal += graphics.getFont().getHeight();
                }
                // Any line starting with "<" other than "<IMG ING-BAR>" draws the mood sprite
                // centred, using the frame last chosen.
                if (wrappedLines[index].startsWith("<") && !wrappedLines[index].startsWith("<IMG ING-BAR>")) {
                    if (this.bodyBounds[1] + lineTotal + this.textScroll > this.bodyBounds[1] - this.moodSprite.clipHeight && this.bodyBounds[1] + lineTotal + this.textScroll < this.bodyBounds[1] + this.bodyBounds[3]) {
                        this.moodSprite.setPosition(PowerBabe.screenWidth / 2 - this.moodSprite.clipWidth / 2, this.bodyBounds[1] + lineTotal + this.textScroll);
                        this.moodSprite.draw(graphics);
                    }
                    lineTotal += this.moodSprite.clipHeight;
                }
            }
        }
        drawScrollArrows(0, graphics, this.bodyBounds);
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        drawFooterBar(graphics);
        // The footer shows string 1 when showHelp is set and string 26 otherwise.
        if (this.showHelp) {
            drawFooterText(graphics, GameResources.strings[1], 0);
            return;
        }
        drawFooterText(graphics, GameResources.strings[26], 0);
    }

    private void drawAboutScreen(Graphics graphics) {
        drawBackground(graphics);
        drawTextPanel(graphics, GameResources.strings[8]);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[26], 0);
    }

    private void drawRecordScreen(Graphics graphics) {
        drawBackground(graphics);
        drawTitledPanel(graphics, GameResources.strings[11], true);
        graphics.setColor(10127976);
        graphics.setFont(PowerBabe.getLargeFont());
        this.lineHeight = graphics.getFont().getHeight();
        // The two labels sit 40 px and a large line plus 80 px below the body top; the name and
        // score are drawn right-aligned on the same rows.
        graphics.drawString(GameResources.strings[113], this.bodyBounds[0], this.bodyBounds[1] + 40, 0);
        graphics.drawString(GameResources.strings[114], this.bodyBounds[0], this.bodyBounds[1] + this.lineHeight + 80, 0);
        graphics.setFont(PowerBabe.getMediumFont());
        this.lineHeight = graphics.getFont().getHeight();
        String name = GameResources.getRecordString("name");
        // Decodes the stored name in the same index-and-'*' format as the screen-4 loader; any
        // exception while decoding draws an empty name.
        try {
            if (this.playerName != null) {
                String decoded = "";
                String code = "";
                for (int index = 0; index < name.length(); index++) {
                    if (name.charAt(index) == '*') {
                        int i = Integer.parseInt(code);
                        decoded = decoded + this.nameChars[i];
                        code = "";
                    } else {
                        code = code + name.charAt(index);
                    }
                }
                name = decoded;
            }
        } catch (Exception e) {
            name = "";
        }
        graphics.drawString(name, this.bodyBounds[0] + this.bodyBounds[2] - graphics.getFont().stringWidth(name), this.bodyBounds[1] + 40, 0);
        graphics.drawString(GameResources.getRecordString("score"), this.bodyBounds[0] + this.bodyBounds[2] - graphics.getFont().stringWidth(GameResources.getRecordString("score")), this.bodyBounds[1] + this.lineHeight + 80, 0);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[26], 0);
    }

    private void drawPauseScreen(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setFont(PowerBabe.getSmallFont());
        // Pause label centred vertically, with labels in both footer corners.
        drawScrollingLabel(graphics, GameResources.strings[24], PowerBabe.screenHeight / 2 - graphics.getFont().getHeight() / 2);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[23], 2);
        drawFooterText(graphics, "菜单", 0);
    }

    private void drawNameEntry(Graphics graphics) {
        // The letter strip's band sits 150 px below the body top, before the upward translation
        // below, and is one medium line plus 6 px tall.
        int cursorY = this.bodyBounds[1] + 150;
        int cursorH = PowerBabe.getMediumFont().getHeight() + 6;
        drawBackground(graphics);
        drawTitledPanel(graphics, GameResources.strings[5], false);
        graphics.setColor(15153275);
        graphics.fillRect(0, this.bodyBounds[1] - this.padding + 2, PowerBabe.screenWidth, 200);
        graphics.translate(0, 48);
        drawParticles(graphics);
        graphics.translate(0, -48);
        graphics.translate(0, -32);
        graphics.setColor(15918010);
        graphics.fillRect(0, cursorY, PowerBabe.screenWidth, cursorH);
        graphics.setFont(PowerBabe.getMediumFont());
        graphics.setColor(255, 255, 255);
        // The cursor cell is filled for 5 of every 10 frameTicks, which makes it blink; its
        // outline is always drawn.
        if (this.frameTick % 10 >= 5) {
            graphics.fillRect(PowerBabe.screenWidth / 2 - this.charWidth / 2, cursorY + 2, this.charWidth, cursorH - 5);
        }
        graphics.setColor(9996391);
        graphics.drawRect(PowerBabe.screenWidth / 2 - this.charWidth / 2, cursorY + 2, this.charWidth, cursorH - 5);
        // The alphabet strip wraps around, so each letter may be drawn up to three times.
        for (int index = 0; index < this.nameChars.length; index++) {
            this.arrowSprite.transform = 0;
            // Worked with charWidth 20 and scrollX 100: index 2 sits at 40 + 100 − 33 = 107.
            // Java's % keeps the sign of scrollX, so the copies at ± alphabetWidth cover both
            // negative and positive offsets.
            int posX = index * this.charWidth + this.scrollX % this.alphabetWidth - 33;
            if (posX - this.alphabetWidth > -this.charWidth && posX - this.alphabetWidth < PowerBabe.screenWidth) {
                // The last cell is drawn as the arrow sprite rather than a character.
                if (index < this.nameChars.length - 1) {
                    graphics.drawString("" + this.nameChars[index], posX - this.alphabetWidth, cursorY + 4, 0);
                } else {
                    this.arrowSprite.setPosition(posX - this.alphabetWidth + 3, cursorY + 4 + 5);
                    this.arrowSprite.draw(graphics);
                }
            }
            if (posX > -this.charWidth && posX < PowerBabe.screenWidth) {
                if (index < this.nameChars.length - 1) {
                    graphics.drawString("" + this.nameChars[index], posX, cursorY + 4, 0);
                } else {
                    this.arrowSprite.setPosition(posX + 3, cursorY + 4 + 5);
                    this.arrowSprite.draw(graphics);
                }
            }
            if (posX + this.alphabetWidth > -this.charWidth && posX + this.alphabetWidth < PowerBabe.screenWidth) {
                if (index < this.nameChars.length - 1) {
                    graphics.drawString("" + this.nameChars[index], posX + this.alphabetWidth, cursorY + 4, 0);
                } else {
                    this.arrowSprite.setPosition(posX + this.alphabetWidth, cursorY + 4);
                    this.arrowSprite.draw(graphics);
                }
            }
        }
        graphics.translate(0, 32);
        graphics.translate(0, -12);
        graphics.setColor(16775142);
        if (this.playerName != null) {
            // The name so far, centred, in the middle of the screen shifted 12 px up.
            drawScrollingLabel(graphics, this.playerName, PowerBabe.screenHeight / 2);
        }
        graphics.translate(0, 12);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[26], 0);
        drawFooterText(graphics, GameResources.strings[27], 2);
        // The hint below is drawn with the clip set to a fixed 176 × 220 area.
        graphics.setClip(0, 0, 176, 220);
        graphics.drawString("5键或中间键选择", PowerBabe.screenWidth / 2, 27, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawPopupSettingScreen(Graphics graphics) {
        String label;
        if (PowerBabe.popupOn[0]) {
            label = this.onLabel;
        } else {
            label = this.offLabel;
        }
        // The setting label sits 77 px below the body top, with the title one large line above it.
        int buttonY = this.bodyBounds[1] + 100 - 7 - 16;
        drawBackground(graphics);
        drawTitledPanel(graphics, this.menuLabels[3], true);
        graphics.setFont(PowerBabe.getLargeFont());
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        graphics.setColor(10127976);
        graphics.drawString(this.title, PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth(this.title) / 2, buttonY - graphics.getFont().getHeight(), 0);
        graphics.drawString(label, PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth(label) / 2, buttonY, 0);
        this.arrowSprite.transform = 0;
        // Both arrows are placed from offLabel's width, not the shown label's, so they stay put
        // when the setting changes.
        this.arrowSprite.setPosition(PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth(this.offLabel) / 2 - this.arrowSprite.clipWidth - 10, buttonY + (graphics.getFont().getHeight() / 2 - this.arrowSprite.clipHeight / 2));
        this.arrowSprite.draw(graphics);
        this.arrowSprite.transform = 2;
        this.arrowSprite.setPosition(PowerBabe.screenWidth / 2 + graphics.getFont().stringWidth(this.offLabel) / 2 + 10, buttonY + (graphics.getFont().getHeight() / 2 - this.arrowSprite.clipHeight / 2));
        this.arrowSprite.draw(graphics);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[26], 0);
        graphics.setColor(10127976);
        graphics.drawString("方向键选择", PowerBabe.screenWidth / 2, PowerBabe.screenHeight - 45, Graphics.TOP | Graphics.HCENTER);
    }

    private void drawRowMenu(Graphics graphics, int row) {
        drawBackground(graphics);
        drawRowBackground(row, graphics);
        // The unlock notice has no side arrows and no left footer label, because it has no choice
        // to cycle.
        if (row != this.rowUnlock) {
            this.arrowSprite.transform = 0;
            this.arrowSprite.setPosition(PowerBabe.screenWidth / 2 - 40 - 10 - this.arrowSprite.clipWidth, PowerBabe.screenHeight / 2 - this.arrowSprite.clipHeight / 2 - 10);
            this.arrowSprite.draw(graphics);
            this.arrowSprite.transform = 2;
            this.arrowSprite.setPosition(PowerBabe.screenWidth / 2 - 40 + 80 + 10, PowerBabe.screenHeight / 2 - this.arrowSprite.clipHeight / 2 - 10);
            this.arrowSprite.draw(graphics);
        }
        String selectionLabel;
        // The character row shows local names 0 to 3 and the stage row shows 4 to 7, matching the
        // roster types showRowItem uses.
        if (row == this.rowChoose) {
            selectionLabel = Character.localNames[this.selection];
        } else {
            selectionLabel = Character.localNames[this.selection + 4];
        }
        graphics.setColor(16775142);
        graphics.setFont(PowerBabe.getMediumFont());
        drawScrollingLabel(graphics, selectionLabel, PowerBabe.screenHeight / 2 - this.arrowSprite.clipHeight / 2 - 10);
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        if (row == this.rowUnlock) {
            // The unlock notice draws the rising bubbles in a 105 px band under the title.
            graphics.setClip(0, this.bodyBounds[1] - this.padding / 2, PowerBabe.screenWidth, 105);
            drawBubbles(graphics, 0, this.bodyBounds[1] + this.moodSprite.clipHeight);
            graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        }
        drawFooterBar(graphics);
        if (row != this.rowUnlock) {
            drawFooterText(graphics, GameResources.strings[26], 0);
            drawFooterText(graphics, GameResources.strings[27], 2);
        } else {
            drawFooterText(graphics, GameResources.strings[37], 2);
        }
        // The text box always rests at the same height as the one showText slides to.
        drawTextBox(graphics, PowerBabe.screenHeight - (this.footerHeight + PowerBabe.getMediumFont().getHeight() + 10), true);
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }

    private void drawScrollArrows(int y, Graphics graphics, int[] bounds) {
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        // The flags set by tick decide which arrows are drawn; both sit 1 px under the bounds,
        // with the down arrow four arrow-widths from the right edge and the up arrow two.
        if (scrollDownHint) {
            this.arrowSprite.transform = 7;
            this.arrowSprite.setPosition(bounds[0] + bounds[2] - this.arrowSprite.clipWidth * 4, y + bounds[1] + bounds[3] + 1);
            this.arrowSprite.draw(graphics);
        }
        if (scrollUpHint) {
            this.arrowSprite.transform = 4;
            this.arrowSprite.setPosition(bounds[0] + bounds[2] - this.arrowSprite.clipWidth * 2, y + bounds[1] + bounds[3] + 1);
            this.arrowSprite.draw(graphics);
        }
    }

    private void drawRowBackground(int row, Graphics graphics) {
        // Each row has its own title; the character and stage rows use the large font and the rest
        // the small one.
        if (row == this.rowChoose) {
            drawTitledPanel(graphics, GameResources.strings[4], false);
        }
        if (row == this.rowLoad) {
            drawTitledPanel(graphics, GameResources.strings[6], false);
        }
        if (row == this.rowUnlock) {
            drawTitledPanel(graphics, GameResources.strings[7], true);
        }
        if (row == this.rowScores) {
            drawTitledPanel(graphics, GameResources.strings[45], true);
        }
        if (row == this.rowChoose) {
            graphics.setColor(15153275);
        } else if (row == this.rowScores) {
            graphics.setColor(15153275);
        } else if (row == this.rowNames) {
            graphics.setColor(4534088);
        } else {
            graphics.setColor(15153275);
        }
        // A 200 px band fills the body. rowNames uses its own colour, and every other row uses the
        // one colour drawBackground uses.
        graphics.fillRect(0, this.bodyBounds[1] - this.padding / 2, PowerBabe.screenWidth, 200);
        if (row == this.rowScores) {
            // The end scene draws particles in a 105 px window, 35 px lower, with a 25 px floor
            // strip across it.
            graphics.setClip(0, this.bodyBounds[1] - this.padding, PowerBabe.screenWidth, 105);
            graphics.translate(0, 35);
            drawParticles(graphics);
            graphics.translate(0, -35);
            graphics.setColor(12334954);
            graphics.fillRect(0, this.bodyBounds[1] - this.padding + 48, PowerBabe.screenWidth, 25);
            graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
            return;
        }
        if (row == this.rowChoose || row == this.rowLoad) {
            // Character and stage rows draw the particles shifted 16 px right and 48 px down.
            graphics.translate(16, 48);
            drawParticles(graphics);
            graphics.translate(-16, -48);
        }
    }

    /**
     * alignment 2 is left, 1 is centered and 0 is right.
     */
    private void drawFooterText(Graphics graphics, String text, int alignment) {
        graphics.setColor(255, 255, 255);
        graphics.setFont(PowerBabe.getMediumFont());
        // lineHeight puts the text on the bottom line inside the bar drawFooterBar draws.
        this.lineHeight = graphics.getFont().getHeight();
        if (alignment == 2) {
            graphics.drawString(text, 2, PowerBabe.screenHeight - this.lineHeight, 0);
        }
        if (alignment == 1) {
            graphics.drawString(text, PowerBabe.screenWidth / 2, PowerBabe.screenHeight - this.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (alignment == 0) {
            graphics.drawString(text, PowerBabe.screenWidth - 2, PowerBabe.screenHeight - this.lineHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public final void render(Graphics graphics) {
        // While a request waits for tick, only the message box is drawn over the last frame, and
        // rendering stays false so runLoop does not wait.
        if (this.cancelPending || this.unlockCheckPending) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3]);
            graphics.setColor(0, 0, 0);
            graphics.drawRect(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3]);
            graphics.drawString(GameResources.strings[28], PowerBabe.screenWidth / 2, popupBounds[1] + 6, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        this.rendering = true;
        if (this.screenState == 0) {
            drawMainMenu(graphics);
            drawFooterText(graphics, "确认", 2);
        }
        if (this.screenState == 2) {
            drawHelpScreen(graphics);
        }
        if (this.screenState == 3) {
            drawAboutScreen(graphics);
        }
        if (this.screenState == 4) {
            drawRowMenu(graphics, this.rowChoose);
        }
        if (this.screenState == 7) {
            drawRowMenu(graphics, this.rowLoad);
        }
        if (this.screenState == 5) {
            drawNameEntry(graphics);
        }
        if (this.screenState == 8) {
            drawPopupSettingScreen(graphics);
        }
        if (this.screenState == 9) {
            drawRowMenu(graphics, this.rowUnlock);
        }
        if (this.screenState == 10) {
            drawLoadingScreen(graphics);
        }
        if (this.screenState == 14) {
            drawResultScreen(graphics);
        }
        if (this.screenState == 12) {
            drawEndScreen(graphics);
        }
        if (this.screenState == 13) {
            drawStatsScreen(graphics);
        }
        if (this.screenState == 11) {
            drawRecordScreen(graphics);
        }
        // In play, the map comes first. The target's marker appears only when the list is closed
        // and nobody is busy, and the move list opens at the lead's screen position.
        if (this.screenState >= 100 && this.screenState < 200) {
            this.tileMap.render(graphics);
            if (this.actorNearby) {
                if (!this.moveListOpen && this.targetActor.currentAction == -1 && !this.targetActor.isMoving && this.pendingEvent == -200 && this.leadActor.currentAction == -1 && this.leadActor.pendingAction == -1) {
                    this.targetActor.drawMarker(graphics);
                }
                if (this.moveListOpen && this.pendingEvent == -200) {
                    drawMoveList(graphics, this.leadActor.screenX, this.leadActor.screenY);
                }
            }
            // The sliding text box is drawn only in state 102; in state 103, slideOffset still
            // limits the camera height in tick.
            if (this.screenState == 102) {
                drawTextBox(graphics, this.slideOffset, true);
            }
            drawHud(graphics, 0, 0);
        }
        if (this.screenState >= 100 && this.screenState < 200) {
            drawFooterText(graphics, "暂停", 0);
        }
        // The pause overlay is drawn last, on top of the play frame.
        if (this.paused) {
            drawPauseScreen(graphics);
        }
        this.rendering = false;
    }

    private void drawEndScreen(Graphics graphics) {
        // Ground line for both figures: 20 px, plus the standing frame's height, plus 23 px; a
        // flat ellipse is drawn under each figure just above it.
        int groundY = 20 + this.leadActor.standDownAnim.clipHeight + 23;
        drawBackground(graphics);
        drawRowBackground(this.rowScores, graphics);
        graphics.setColor(8856907);
        graphics.fillArc(PowerBabe.screenWidth / 2 - this.leadActor.standDownAnim.clipWidth / 2 - 15 - 15, groundY - 6, 30, 8, 0, 360);
        graphics.fillArc(PowerBabe.screenWidth / 2 + 15 + this.leadActor.standDownAnim.clipWidth / 2 - 15, groundY - 6, 30, 8, 0, 360);
        // The lead stands left of centre and kitty right, each 15 px from the middle, with the
        // lead's bubble (frame 3) centred between them.
        this.leadActor.standDownAnim.setPosition(PowerBabe.screenWidth / 2 - this.leadActor.standDownAnim.clipWidth - 15, groundY - this.leadActor.standDownAnim.clipHeight);
        this.kittyActor.standDownAnim.setPosition(PowerBabe.screenWidth / 2 + 15, groundY - this.kittyActor.standDownAnim.clipHeight);
        this.leadActor.statusBubble.frame = 3;
        this.leadActor.statusBubble.setPosition(PowerBabe.screenWidth / 2 - this.leadActor.statusBubble.clipWidth / 2, groundY - 5 - this.leadActor.standDownAnim.clipHeight);
        this.leadActor.statusBubble.draw(graphics);
        this.leadActor.standDownAnim.draw(graphics);
        this.kittyActor.standDownAnim.draw(graphics);
        drawFooterText(graphics, GameResources.strings[37], 0);
        graphics.setColor(10127976);
        drawTextBox(graphics, PowerBabe.screenHeight - (this.footerHeight + PowerBabe.getMediumFont().getHeight() + 10), false);
    }

    private void drawResultScreen(Graphics graphics) {
        drawBackground(graphics);
        drawTitledPanel(graphics, GameResources.strings[44], true);
        this.activeActor = this.leadActor;
        drawRowBackground(this.rowNames, graphics);
        // The lead's portrait is drawn at y 35 and framed with a 1 px border sized from portrait's
        // clip.
        this.leadActor.drawPortrait(graphics, PowerBabe.screenWidth / 2 - this.portrait.clipWidth / 2, 35);
        graphics.setColor(16775142);
        graphics.drawRect(PowerBabe.screenWidth / 2 - this.portrait.clipWidth / 2 - 1, 34, this.portrait.clipWidth + 1, this.portrait.clipHeight + 1);
        graphics.setFont(PowerBabe.getMediumFont());
        drawScrollingLabel(graphics, GameResources.strings[42] + " " + this.playerName, 30 + this.portrait.clipHeight + graphics.getFont().getHeight());
        drawTextBox(graphics, PowerBabe.screenHeight - (this.footerHeight + PowerBabe.getMediumFont().getHeight() + 10), false);
    }

    private void drawStatsScreen(Graphics graphics) {
        // The right bar sits 44 px from the right edge; its value and icon are centred on rightX +
        // 11, half of the 22 px bar.
        int rightX = PowerBabe.screenWidth - 20 - 24;
        drawBackground(graphics);
        drawTitledPanel(graphics, GameResources.strings[45], true);
        graphics.setFont(PowerBabe.getMediumFont());
        this.lineHeight = graphics.getFont().getHeight();
        graphics.drawString("" + this.leftScore, 31 - graphics.getFont().stringWidth("" + this.leftScore) / 2, 60 - this.lineHeight, 0);
        graphics.drawString("" + this.rightScore, rightX + 11 - graphics.getFont().stringWidth("" + this.rightScore) / 2, 60 - this.lineHeight, 0);
        // The total, under the label, is the sum of the two animated counters, so it reaches the
        // run score only when both have finished.
        graphics.drawString("" + (this.leftScore + this.rightScore), PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth("" + (this.leftScore + this.rightScore)) / 2, 60 + this.lineHeight, 0);
        graphics.drawString(GameResources.strings[38] + ":", PowerBabe.screenWidth / 2 - graphics.getFont().stringWidth(GameResources.strings[38] + ":") / 2, 60, 0);
        // The left bar fills toward coins × 25 and the right bar toward a fixed 180.
        drawBar(graphics, 20, 60, 120, this.leftScore, this.coins * 25);
        drawBar(graphics, rightX, 60, 120, this.rightScore, 180);
        // The left icon is menu-bar frame 2, the same icon the HUD draws next to the coin count.
        this.menuBarSprite.frame = 2;
        this.menuBarSprite.setPosition(31 - this.menuBarSprite.clipWidth / 2, 187);
        this.menuBarSprite.draw(graphics);
        graphics.setColor(8726603);
        graphics.fillRoundRect(rightX + 11 - this.leadActor.statusBubble.clipWidth / 2 - 1, 186, this.leadActor.statusBubble.clipHeight + 2, this.leadActor.statusBubble.clipWidth + 2, 6, 6);
        // The mood icon follows rightScore: 40 or less gives frame 6, 41 to 80 gives 0, 81 to 120
        // gives 1, 121 to 160 gives 2, and above 160 gives 4. Worked: 100 gives frame 1.
        this.leadActor.statusBubble.frame = 6;
        if (this.rightScore > 40) {
            this.leadActor.statusBubble.frame = 0;
        }
        if (this.rightScore > 80) {
            this.leadActor.statusBubble.frame = 1;
        }
        if (this.rightScore > 120) {
            this.leadActor.statusBubble.frame = 2;
        }
        if (this.rightScore > 160) {
            this.leadActor.statusBubble.frame = 4;
        }
        this.leadActor.statusBubble.setPosition(rightX + 11 - this.leadActor.statusBubble.frames[0].getWidth() / 2, 187);
        this.leadActor.statusBubble.draw(graphics);
        drawFooterBar(graphics);
        drawFooterText(graphics, GameResources.strings[37], 2);
    }

    public final void addAverageScores() {
        for (int index = 0; index < this.actors.size(); index++) {
            Character actor;
            if (!(actor = (Character) this.actors.elementAt(index)).isPlayer) {
                // Adds each non-player's integer average, scoreSum / scoreCount, to bonusCount;
                // every non-player needs a nonzero scoreCount. Worked: a sum of 17 over 4 samples
                // adds 4.
                this.bonusCount += actor.scoreSum / actor.scoreCount;
            }
        }
    }

    private void drawHud(Graphics graphics, int offsetX, int offsetY) {
        graphics.setColor(12334954);
        // The HUD band is the icon height plus 8 px, with 2 px lines along both edges.
        graphics.fillRect(offsetX, offsetY, PowerBabe.screenWidth, this.menuBarSprite.clipHeight + 4 + 4);
        graphics.setColor(8726603);
        graphics.fillRect(offsetX, offsetY, PowerBabe.screenWidth, 2);
        graphics.fillRect(offsetX, this.menuBarSprite.clipHeight + 4 + offsetY - 1 + 4, PowerBabe.screenWidth, 2);
        // During the walk-off after a loss, the band shows only the message string and the icons
        // are skipped.
        if (this.screenState == 103 && !this.won) {
            if (!this.won) {
                graphics.setColor(255, 255, 255);
                graphics.setFont(PowerBabe.getLargeFont());
                drawScrollingLabel(graphics, GameResources.strings[43], 2 + offsetY - 3);
            }
            return;
        }
        graphics.setColor(8726603);
        graphics.fillRoundRect(2 + offsetX, 3 + offsetY, this.leadActor.statusBubble.clipHeight + 2, this.leadActor.statusBubble.clipWidth + 2, 6, 6);
        // The focused actor's bubble blinks 4 frameTicks on and 4 off.
        if (this.focusActor != null && this.frameTick % 8 < 4) {
            this.focusActor.statusBubble.setPosition(3 + offsetX, 4 + offsetY);
            this.focusActor.statusBubble.draw(graphics);
        }
        this.menuBarSprite.frame = 0;
        this.menuBarSprite.setPosition(this.roseActor.statusBubble.clipWidth + 8 + offsetX, 3 + offsetY);
        // kitty's icon blinks once its countdown is 10 or less; the segment bar next to it shows
        // the countdown out of Character.reloadTicks across 40 px.
        if (this.kittyActor.initialReloadTicks > 10 || this.kittyActor.initialReloadTicks <= 10 && this.frameTick % 8 < 4) {
            this.menuBarSprite.draw(graphics);
        }
        drawSegmentBar(graphics, this.menuBarSprite.x + this.menuBarSprite.clipWidth + 4 + offsetX, 5 + offsetY, 40, this.kittyActor.initialReloadTicks, Character.reloadTicks, 8726603, 16775142);
        this.menuBarSprite.frame = 1;
        this.menuBarSprite.setPosition(this.roseActor.statusBubble.clipWidth + 28 + 40 + offsetX - 4, 3 + offsetY);
        this.menuBarSprite.draw(graphics);
        graphics.setFont(PowerBabe.getMediumFont());
        graphics.setColor(16775142);
        // Collected and target counts after the second icon.
        graphics.drawString(this.collected + "/" + this.totalItems, this.roseActor.statusBubble.clipWidth - 4 + 28 + 40 + 2 + this.menuBarSprite.clipWidth + offsetX, 2 + offsetY - 2, 0);
        this.menuBarSprite.frame = 2;
        this.menuBarSprite.setPosition(PowerBabe.screenWidth - this.menuBarSprite.clipWidth - 2 + offsetX, 3 + offsetY);
        // The coin icon blinks while kitty's countdown is within 5 of its full value and coins is
        // not zero; otherwise it is steady. The coin count is right-aligned next to it.
        if (Character.reloadTicks - this.kittyActor.initialReloadTicks > 5 || this.coins == 0 || Character.reloadTicks - this.kittyActor.initialReloadTicks <= 5 && this.frameTick % 8 < 4) {
            this.menuBarSprite.draw(graphics);
        }
        graphics.setColor(16775142);
        graphics.drawString("" + this.coins, PowerBabe.screenWidth - this.menuBarSprite.clipWidth - 1 - graphics.getFont().stringWidth("" + this.coins) + offsetX, 2 + offsetY - 2, 0);
    }

    /**
     * Fill height is value × height / maxValue in 16.16 fixed point. value and maxValue must stay
     * below 32768 so the shift does not overflow. Worked: value 90, max 180 and height 120 give
     * 5898240 / 98304 = 60 px. A maxValue of 0 leaves the bar empty.
     */
    private static void drawBar(Graphics graphics, int x, int y, int height, int value, int maxValue) {
        int fillHeight = maxValue == 0 ? 0 : (value << 16) / ((maxValue << 16) / height);
        graphics.setColor(10127976);
        graphics.fillRect(x - 1, y, 24, height + 2);
        graphics.setColor(15918010);
        graphics.fillRect(x, y + 1, 22, height);
        graphics.setColor(12334954);
        graphics.fillRect(x, y + 1 + height - fillHeight, 22, fillHeight);
    }

    public static void drawSegmentBar(Graphics graphics, int x, int y, int width, int value, int maxValue, int borderColor, int fillColor) {
        // Same 16.16 scaling as drawBar. Worked: value 30, max 60 and width 40 give 1966080 /
        // 98304 = 20 px. maxValue × 65536 must be at least width so the divisor is not zero.
        int fillWidth = (value << 16) / ((maxValue << 16) / width);
        graphics.setColor(borderColor);
        graphics.fillRect(x - 1, y, width + 2, 6);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 1, fillWidth, 4);
    }

    private static void drawGauge(Graphics graphics, int x, int y, int width, int height, int progress, int maxValue) {
        // Worked for the loading gauge: progress 2 of 5 across 122 px gives 131072 / 2685 = 48 px;
        // the divisor is truncated first, so the fill can be a little short of the exact share.
        int fillWidth = (progress << 16) / ((maxValue << 16) / width);
        graphics.setColor(16775142);
        graphics.fillRect(x - 1, y, width + 2, height);
        graphics.setColor(10127976);
        graphics.fillRect(x, y + 1, fillWidth, height - 2);
    }

    private void drawParticles(Graphics graphics) {
        for (int index = 0; index < this.particles.size(); index++) {
            int[] particle = (int[]) this.particles.elementAt(index);
            // Each particle draws the spark frame its current value names.
            this.sparkSprite.frame = particle[2];
            this.sparkSprite.setPosition(particle[0], particle[1]);
            this.sparkSprite.draw(graphics);
        }
    }

    public final void runLoop() {
        this.running = true;
        // Each pass runs one tick, requests a repaint, sleeps 75 ms and then waits until render
        // has finished, so state does not change in the middle of a frame. An exception is printed
        // and the loop goes on.
        while (true) {
            tick();
            PowerBabe.canvas.repaint();
            try {
                Thread.sleep(75L);
                while (this.rendering) {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void tick() {
        // Pending requests are served first: unlockCheckPending runs the unlock check and cancelPending
        // switches screens.
        if (this.unlockCheckPending) {
            handleUnlockCheck();
        }
        if (this.cancelPending) {
            changeScreen(this.pendingChoice);
        }
        // The two repaints and serviceRepaints get the loading screen drawn before the long work.
        // Then the old level is freed, the new cast is built and placed, and the tiles are loaded.
        // Setting logoImage to null marks the game as in play, which changeScreen and
        // handleUnlockCheck test.
        if (this.transitionPending) {
            PowerBabe.canvas.repaint();
            PowerBabe.canvas.repaint();
            PowerBabe.canvas.serviceRepaints();
            System.gc();
            unloadLevel();
            System.gc();
            setupActors();
            resetActors();
            loadTiles();
            PowerBabe.canvas.repaint();
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            this.frameTick = 0;
            this.frameCount = 0;
            this.transitionPending = false;
            PowerBabe.logoImage = null;
            this.pendingEvent = -200;
            this.screenState = 100;
        }
        // While paused, only the map layers and actor order are refreshed; no counters advance.
        if (this.paused) {
            this.tileMap.updateLayers();
            sortByY(this.actors);
            return;
        }
        this.focusActor = null;
        // frameTick runs in the menus, while walking, in the move list, and during any event; it
        // stops in states such as 102 and 103 when no event is pending.
        if (!this.paused && (this.screenState == 100 || this.screenState == 101 || this.pendingEvent != -200 || this.screenState < 100)) {
            this.frameTick++;
        }
        this.frameCount++;
        updateBubbles();
        if (this.screenState >= 100 && this.screenState < 200) {
            if (this.screenState == 100) {
                moveLead();
            }
            if (this.screenState == 103) {
                // The walk-off restores the full text buffers that unloadLevel shrank, because
                // dialogText is wrapped into them next.
                wrappedLines = new String[80];
                words = new String[310];
                boolean allArrived = true;
                // The screen changes only when every rival is past y 240. screenState is set
                // before showText, so the dialog wraps into the wide area.
                for (int index = 0; index < this.rivals.size(); index++) {
                    if (((Character) this.rivals.elementAt(index)).posY <= 240) {
                        allArrived = false;
                    }
                }
                if (allArrived) {
                    if (!this.won) {
                        this.screenState = 14;
                        showText(this.dialogText);
                    } else {
                        this.screenState = 12;
                        showText(this.dialogText);
                    }
                }
            }
            this.tileMap.followCamera();
            // Actors update in a fixed order with the lead last, after which the lead follows its
            // target.
            this.annaActor.update(this.frameTick);
            this.kittyActor.update(this.frameTick);
            this.roseActor.update(this.frameTick);
            this.spareActor.update(this.frameTick);
            this.leadActor.update(this.frameTick);
            this.leadActor.followTarget();
            // While no event runs, the nearest actor is searched again each tick; with the list
            // open, targetActor is kept so the list's actor cannot change.
            if (this.pendingEvent == -200) {
                this.actorNearby = false;
                if (!this.moveListOpen) {
                    this.targetActor = null;
                }
                this.bestDistance = 300000;
                for (int index = 0; index < this.actors.size(); index++) {
                    this.currentActor = (Character) this.actors.elementAt(index);
                    updateNearestActor();
                }
            }
            sortByY(this.actors);
            // During the rival event, the portrait follows the rival being shown, and falls back
            // to the lead after the last one.
            if (this.pendingEvent == 280) {
                if (this.rivalIndex < this.rivals.size()) {
                    this.activeActor = (Character) this.rivals.elementAt(this.rivalIndex);
                } else {
                    this.activeActor = this.leadActor;
                }
            }
        }
        if (this.screenState == 0 || this.screenState == 12 || this.screenState == 4 || this.screenState == 7 || this.screenState == 5) {
            animateParticles();
        }
        if (this.screenState == 2 || this.screenState == 3 || this.screenState == 102 || this.screenState == 4 || this.screenState == 7 || this.screenState == 9 || this.screenState == 14 || this.screenState == 12) {
            // Sets the arrow hints from the current scroll and repeats the scroll each tick while
            // up or down is held, within the same limits handleKey uses.
            scrollDownHint = false;
            scrollUpHint = false;
            if (this.textHeight + this.textScroll > this.textBounds[3]) {
                scrollDownHint = true;
            }
            if (this.textScroll < 0) {
                scrollUpHint = true;
            }
            if (this.keyDown[3] && this.textHeight + this.textScroll > this.textBounds[3]) {
                this.textScroll -= this.scrollStep;
            }
            if (this.keyDown[2] && this.textScroll < 0) {
                this.textScroll += this.scrollStep;
            }
        }
        // Ease toward the target by halving the remaining distance each tick.
        if (this.screenState == 5) {
            int scrollDelta = this.scrollTarget - this.scrollX;
            this.scrollX += scrollDelta >> 1;
            // When half the distance rounds to zero, the remainder is added so the value reaches
            // the target. Worked: 40 px away gives steps of 20, 10, 5, 2, 1, 1 and then 1.
            if (scrollDelta != 0 && scrollDelta >> 1 == 0) {
                this.scrollX += scrollDelta;
            }
        }
        if (this.screenState == 102 || this.screenState == 103) {
            int slideDelta = this.slideTarget - this.slideOffset;
            this.slideOffset += slideDelta >> 1;
            if (slideDelta != 0 && slideDelta >> 1 == 0) {
                this.slideOffset += slideDelta;
            }
            // The map viewport ends where the text box begins, and is full-screen once the box is
            // below the screen.
            if (this.slideOffset <= PowerBabe.screenHeight) {
                this.tileMap.camera.height = this.slideOffset;
            } else {
                this.tileMap.camera.height = PowerBabe.screenHeight;
            }
            // Once the box has left the screen and is not rising, play resumes, unless the rival
            // event is running.
            if (this.slideOffset > PowerBabe.screenHeight && slideDelta >= 0 && this.pendingEvent != 280) {
                this.screenState = 100;
                this.activeActor = null;
            }
        }
        if (this.screenState == 13) {
            // Counts left up to coins × 25 and then right up to bonusCount, 3 per tick, with
            // overshoot capped. Worked: coins 2 gives 0, 3, … 48, then 50; the right counter
            // starts on the next tick.
            if (this.leftScore < this.coins * 25) {
                this.leftScore += 3;
                if (this.leftScore > this.coins * 25) {
                    this.leftScore = this.coins * 25;
                    return;
                }
            } else if (this.rightScore < this.bonusCount) {
                this.rightScore += 3;
                if (this.rightScore > this.bonusCount) {
                    this.rightScore = this.bonusCount;
                }
            }
        }
    }

    private void updateNearestActor() {
        if (this.currentActor == this.leadActor) {
            return;
        }
        // Only actors within 30 px on both axes count as nearby; among them, the smallest squared
        // distance wins. Worked: dx 10 and dy 20 give 500.
        if (Math.abs(this.currentActor.posX - this.leadActor.posX) < 30 && Math.abs(this.currentActor.posY - this.leadActor.posY) < 30) {
            this.actorNearby = true;
            int distance;
            if ((distance = distSquared(Math.abs(this.leadActor.posX - this.currentActor.posX), Math.abs(this.leadActor.posY - this.currentActor.posY))) < this.bestDistance) {
                if (!this.moveListOpen) {
                    this.targetActor = this.currentActor;
                }
                this.bestDistance = distance;
            }
        }
    }

    /**
     * Only one direction applies, with priority left, right, up, down.
     */
    private void moveLead() {
        if (this.keyDown[0]) {
            // The other axis is passed as -100 and no key passes -100 on both, so only one
            // direction is requested per tick.
            this.leadActor.setTargetPosition(-1, -100);
        } else if (this.keyDown[1]) {
            this.leadActor.setTargetPosition(1, -100);
        } else if (this.keyDown[2]) {
            this.leadActor.setTargetPosition(-100, 0);
        } else if (this.keyDown[3]) {
            this.leadActor.setTargetPosition(-100, 2);
        } else {
            this.leadActor.setTargetPosition(-100, -100);
        }
    }

    // Insertion sort by descending y position.
    private static void sortByY(Vector vector) {
        for (int i = 0; i <= vector.size() - 1; i++) {
            int j = i - 1;
            Character temp;
            int y = (temp = (Character) vector.elementAt(i)).posY;
            // The shift uses strict <, so actors with equal y keep their relative order.
            while (j >= 0 && ((Character) vector.elementAt(j)).posY < y) {
                vector.setElementAt(vector.elementAt(j), j + 1);
                j--;
            }
            vector.setElementAt(temp, j + 1);
        }
    }

    private void drawTextBox(Graphics graphics, int top, boolean large) {
        // The box starts 20 px above the given top and fills to the screen bottom.
        top -= 20;
        graphics.setFont(PowerBabe.getMediumFont());
        graphics.setColor(16775142);
        graphics.fillRect(0, top, PowerBabe.screenWidth, PowerBabe.screenHeight - top);
        graphics.setColor(10127976);
        int[] bounds;
        // The large box uses the narrow area with the active actor's portrait at the left; the
        // small box uses the wide area and no portrait.
        if (large) {
            bounds = this.narrowBounds;
            if (this.activeActor != null) {
                this.activeActor.drawPortrait(graphics, 5, top + 15);
            }
        } else {
            bounds = this.wideBounds;
        }
        // Clips to the chosen area's x and width but narrowBounds' y and height plus 20, so both
        // box sizes show the same number of lines.
        graphics.setClip(bounds[0], top + this.narrowBounds[1], bounds[2], this.narrowBounds[3] + 20);
        for (int index = 0; index < wrappedLines.length; index++) {
            if (wrappedLines[index] != null) {
                graphics.drawString(wrappedLines[index], bounds[0], top + this.narrowBounds[1] + index * graphics.getFont().getHeight() + this.textScroll, 0);
            }
        }
        drawScrollArrows(top + 20, graphics, this.narrowBounds);
        graphics.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        drawSoftKeys(graphics);
        // On the character and stage screens, the footer labels are drawn again after
        // drawSoftKeys.
        if (this.screenState == 4 || this.screenState == 7) {
            drawFooterText(graphics, GameResources.strings[26], 0);
            drawFooterText(graphics, GameResources.strings[27], 2);
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        drawFooterBar(graphics);
        graphics.setColor(255, 255, 255);
        // Showing the result screen during the rival event puts only the right-hand footer label
        // up.
        if (this.screenState == 14 && this.pendingEvent == 280) {
            drawFooterText(graphics, "返回", 0);
            return;
        }
        if (this.screenState != 4 && this.screenState != 7) {
            drawFooterText(graphics, GameResources.strings[37], 2);
        }
        // During a non-rival event, string 36 is drawn at the same left position after string 37.
        if (this.pendingEvent != -200 && this.pendingEvent != 280 && this.screenState != 4 && this.screenState != 7 && this.screenState != 103) {
            drawFooterText(graphics, GameResources.strings[36], 2);
        }
    }

    /**
     * Builds the text key. For types 4 and up it starts with "1" or "0" from the actor's isElite,
     * then adds the first letter of displayName, the action number, and a trailing "1" or "0"
     * from the success argument. Worked: an elite stage actor whose name starts with 'k', action
     * 3 and success true give "1k31". The text is already wrapped before clearStrings runs.
     */
    public final void showActionResult(boolean success, int action) {
        // displayName must not be empty, because its first character goes into the key.
        this.resultKey = "" + this.activeActor.displayName.charAt(0) + action;
        if (this.activeActor.typeId < 4) {
            showResultText(success);
        } else if (this.activeActor.isElite) {
            this.resultKey = "1" + this.resultKey;
            showResultText(success);
        } else {
            this.resultKey = "0" + this.resultKey;
            showResultText(success);
        }
        GameResources.clearStrings();
    }

    private void showResultText(boolean success) {
        if (success) {
            this.resultKey += "1";
        } else {
            this.resultKey += "0";
        }
        // Loads the actor's own text file, reading only the entry for resultKey with a
        // 2000-character limit, and wraps it into the narrow area.
        GameResources.loadStringFile(this.activeActor.displayName + ".txt", false, this.resultKey, 2000);
        showText(GameResources.lookupString(this.resultKey), PowerBabe.getMediumFont(), this.narrowBounds);
    }

    private static int distSquared(int dx, int dy) {
        // Used only for distances under 30 px, so it cannot overflow.
        return dx * dx + dy * dy;
    }

    /**
     * Frees sprite frames that are no longer needed: a losing player's walk animations,
     * and every actor's headAnim. It needs exactly five actors and at least one rival, then
     * shows the first rival's line in state 102.
     */
    public final void resetLevel(boolean won) {
        for (int index = 0; index < 5; index++) {
            Character actor;
            if ((actor = (Character) this.actors.elementAt(index)).isPlayer && !won) {
                actor.walkSideAnim.frames[0] = null;
                actor.walkUpAnim.frames[0] = null;
                actor.walkDownAnim.frames[0] = null;
                actor.walkSideAnim = null;
                actor.walkUpAnim = null;
                actor.walkDownAnim = null;
            }
            actor.headAnim.frames[0] = null;
            actor.headAnim = null;
        }
        System.gc();
        // After a loss with a stored best score under 1500, a hint string is added to the dialog;
        // the "score" record must parse as a long.
        if (Long.parseLong(GameResources.getRecordString("score")) < 1500L && !won) {
            this.dialogText += "\n\n" + GameResources.strings[79];
        }
        // The lead and every rival are made idle before the lines play, so no action or bubble
        // runs under the text box.
        this.leadActor.showBubble = false;
        this.leadActor.resetState();
        this.leadActor.currentAction = -1;
        this.leadActor.pendingAction = -1;
        for (int index = 0; index < this.rivals.size(); index++) {
            Character actor;
            (actor = (Character) this.rivals.elementAt(index)).resetState();
            actor.showBubble = false;
            actor.currentAction = -1;
            actor.pendingAction = -1;
        }
        this.won = won;
        this.activeActor = (Character) this.rivals.elementAt(0);
        showText((String) this.rivalLines.elementAt(0));
        this.screenState = 102;
    }

    private void handleUnlockCheck() {
        PowerBabe.canvas.repaint();
        // With no stage held, it takes kitty's type, which setupActors set to the stage index plus
        // 4.
        if (this.pendingUnlock == -1) {
            this.pendingUnlock = this.kittyActor.typeId;
        }
        // Coming from play, with the logo gone, the menu resources are loaded first while the
        // current state is kept.
        if (PowerBabe.logoImage == null) {
            changeScreen(this.screenState);
        }
        // Each unlock needs the run score over a threshold, lockpoint at the next stage, and the
        // played stage being the newest unlocked one. Worked: coins 5 and bonus 40 give 165 > 150,
        // so with lockpoint 1 after stage 0, stage 1 unlocks.
        if (this.coins * 25 + this.bonusCount > 150 && GameResources.decodeRecordInt("lockpoint") == 1 && this.pendingUnlock == 4) {
            this.annaActor.typeId = 5;
            this.annaActor.displayName = Character.characterNames[5];
            this.selection = 1;
            unlockPoint();
            return;
        }
        if (this.coins * 25 + this.bonusCount > 190 && GameResources.decodeRecordInt("lockpoint") == 2 && this.pendingUnlock == 5) {
            this.kittyActor.typeId = 6;
            this.kittyActor.displayName = Character.characterNames[6];
            this.selection = 2;
            unlockPoint();
            return;
        }
        if (this.coins * 25 + this.bonusCount > 230 && GameResources.decodeRecordInt("lockpoint") == 3 && this.pendingUnlock == 6) {
            this.roseActor.typeId = 7;
            this.roseActor.displayName = Character.characterNames[7];
            this.selection = 3;
            unlockPoint();
            return;
        }
        // With no unlock, the score is added now. After an unlock, it is added when the unlock
        // screen is left.
        this.pendingUnlock = -1;
        this.selection = 0;
        PowerBabe.addScore(this.coins * 25 + this.bonusCount);
        this.unlockCheckPending = false;
        this.screenState = 0;
    }

    /**
     * showRowItem sets activeActor to the unlocked stage's actor, and its text is then replaced
     * by the unlock message. lockpoint is incremented and committed before state 9 shows it.
     */
    private void unlockPoint() {
        showRowItem(this.rowLoad);
        GameResources.putRecordInt("lockpoint", GameResources.decodeRecordInt("lockpoint") + 1);
        GameResources.updateRecord("lockpoint");
        showText(GameResources.strings[68], PowerBabe.getMediumFont(), this.narrowBounds);
        this.unlockCheckPending = false;
        this.screenState = 9;
    }

    private void changeScreen(int screen) {
        PowerBabe.canvas.repaint();
        System.gc();
        // A missing logo means play resources are still loaded. They are freed (portrait, tiles,
        // actor frames, strings), then the menu strings are reloaded through a temporary
        // 1512-character buffer, and the logo and head sprites are loaded again.
        if (PowerBabe.logoImage == null) {
            try {
                GameResources.clearStrings();
                this.portrait.frames = null;
                this.portrait = null;
                System.gc();
                for (int index = 0; index < this.tileMap.tileSprites.frames.length; index++) {
                    this.tileMap.tileSprites.frames[index] = null;
                }
                this.tileMap.tileSprites = null;
                System.gc();
                for (int index = 0; index < this.actors.size(); index++) {
                    Character actor;
                    if ((actor = (Character) this.actors.elementAt(index)).headAnim != null) {
                        for (int index2 = 0; index2 < actor.headAnim.frames.length; index2++) {
                            actor.headAnim.frames[index2] = null;
                        }
                    }
                    if (actor.walkSideAnim != null) {
                        actor.walkSideAnim.frames = null;
                        actor.walkUpAnim.frames = null;
                        actor.walkDownAnim.frames = null;
                    }
                    actor.standDownAnim.frames = null;
                    actor.standUpAnim.frames = null;
                    actor.standSideAnim.frames = null;
                    actor.currentAnim.frames = null;
                }
                // The loop condition stops before index 28, the message that render draws while
                // cancelPending or unlockCheckPending is set.
                for (int index = 0; index < GameResources.strings.length && index != 28; index++) {
                    GameResources.strings[index] = null;
                }
                System.gc();
                GameResources.charBuffer = new char[1512];
                // The menu strings are read only if string 13 is missing, so a second call does
                // not read the file again.
                if (GameResources.strings[13] == null) {
                    GameResources.loadStringFile("language2.txt", true, null, 11000);
                    Thread.yield();
                }
                GameResources.charBuffer = new char[150];
                System.gc();
                // The full-size text buffers come back for the menu screens.
                wrappedLines = new String[80];
                words = new String[310];
                PowerBabe.logoImage = Image.createImage("/logo.png");
                GameResources.initHeadSprites();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With the logo still loaded, only the level data is reset and the tiles are loaded
            // again.
            unloadLevel();
            loadTiles();
        }
        // Pause and cancel are always cleared, even if loading threw.
        this.paused = false;
        this.cancelPending = false;
        this.screenState = screen;
    }

    private void loadTiles() {
        // Loads sprite group 2 and the tile sheet, then has the map prepare with the new tiles.
        GameResources.loadSpriteGroup(2);
        this.tileMap.tileSprites = GameResources.getSprite("tiles.kspr");
        System.gc();
        this.tileMap.prepare();
    }

    private void unloadLevel() {
        // During a stage transition, the logo is kept so the loading screen can still draw; tick
        // removes it after loading.
        if (!this.transitionPending) {
            PowerBabe.logoImage = null;
        }
        // The loop ends at the first excluded index, 22, so only strings 0 to 21 are cleared.
        for (int index = 0; index < 49 && index != 24 && index != 22 && index != 23 && index != 37; index++) {
            GameResources.strings[index] = null;
        }
        // This loop ends at 69, so it clears strings 62 to 68.
        for (int index = 62; index < 79 && index != 70 && index != 69; index++) {
            GameResources.strings[index] = null;
        }
        // Text buffers shrink for play: 10 lines and 80 words. The walk-off in tick and
        // changeScreen make them full size again.
        wrappedLines = new String[10];
        words = new String[80];
        GameResources.charBuffer = new char[150];
        System.gc();
        // Every actor's openNodes and closedNodes lists are emptied, keeping the capacity that
        // setupActors reserved.
        for (int index = 0; index < this.actors.size(); index++) {
            Character actor;
            (actor = (Character) this.actors.elementAt(index)).openNodes.removeAllElements();
            actor.closedNodes.removeAllElements();
        }
        System.gc();
    }

    private static void drawFooterBar(Graphics graphics) {
        graphics.setColor(15153275);
        // The bar's height comes from the font current at the call, so it matches the footer text
        // only when that font is the medium one.
        graphics.fillRect(0, PowerBabe.screenHeight - graphics.getFont().getHeight() - 2, PowerBabe.screenWidth, graphics.getFont().getHeight() + 2);
    }
}
