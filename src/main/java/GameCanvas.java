/*
 * Runs a full-screen MIDP game canvas. A background thread calls updateGame roughly every 66 ms,
 * then forces a repaint, and paint draws through drawScene either straight to the screen or
 * through an off-screen image. The static screen value selects the splash sequence (1), the menu
 * or character picker (3), or play (4). During play, the static phase steps through story scroll
 * (11), countdown (1), catching (2), results (3), time-up (4) and ending (5). The player, flies,
 * catchable characters and popups keep positions in 8.8 fixed point, and a horizontal world offset
 * scrollX scrolls the scenery. Progress and settings go to one record-store record in a fixed
 * field order that saveGame and loadGame must both follow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Because screen, phase, level, timeLeft and the screen sizes are static, they hold their values
 * across levels and across trips to the menu, not just for the current round.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Owning MIDlet. Through it the class reaches the sound player (midlet.music) and, in
     * loadLevelImages and drawScene, this canvas again as midlet.game.
     */
    private Main midlet;
    /**
     * Raw code of the last key pressed. keyReleased, setState and hideNotify set it back to 0.
     */
    private int keyCode;
    /**
     * Cached result of isDoubleBuffered. When false, paint renders into backBuffer first and then
     * copies that image to the screen in one drawImage call.
     */
    private boolean doubleBuffered;
    /**
     * Screen-sized off-screen image. It is created in the constructor only when the platform does
     * not double buffer.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * paint and run read the current loop thread through this field. It is volatile so the loop
     * thread sees a null written by stopThread and leaves its while loop at the next check.
     */
    private volatile Thread gameThread = null;
    /**
     * Target frame period in milliseconds, about 15 updates per second. run sleeps for whatever
     * part of it the update and repaint did not use.
     */
    private int frameDelay = 66;
    /**
     * True while a suspended game is waiting to be continued. pauseGame sets it, and it is saved
     * and loaded with the game. While it is true the catching phase does not advance, and the main
     * menu opens on entry 0 instead of 1.
     */
    public static boolean gameActive = false;
    /**
     * Timestamp taken once at the top of each loop pass. updateGame, the key handlers and entity
     * code all compare against it, so every step of one frame sees the same time.
     */
    public static long now;
    /**
     * Timer whose meaning depends on screen and phase. -1 means the countdown has not started.
     * Long.MAX_VALUE means no character is confirmed yet in the picker. 0 marks a finished bonus
     * count. Otherwise it holds the time a phase step began.
     */
    public long nextTime;
    /**
     * paint draws nothing unless this flag is set. updateGame, setState, init and loadLevelImages
     * set it, and paint clears it after drawing.
     */
    static boolean needsRepaint;
    /**
     * Top-level mode: 1 splash images, 2 loading (at once turned into 3), 3 menu or character
     * picker, 4 in game.
     */
    private static int screen;
    /**
     * Sub-state. In the picker it is 100, and 0 leaves the picker. In game: 11 story scroll, 1
     * countdown, 2 catching, 3 results, 4 time up, 5 ending text, 666 the brief step before the
     * ending loads.
     */
    public static int phase;
    private MenuScreen menu;
    /**
     * One entry per letter F, H, M and P of the current level code. Each holds the letter's index
     * in the code or -1. Only the test against -1 is used, to decide whether that extra catchable
     * entity and its images exist.
     */
    private int[] extraSlots = new int[4];
    private int spare = 0;
    /**
     * Value 2 is Sprite.TRANS_MIRROR. It is passed as the drawRegion transform to flip sprites
     * horizontally. sceneryData also embeds it, which works because this field is initialized
     * earlier in textual order.
     */
    private int mirror = 2;
    /**
     * Value 3 is Sprite.TRANS_ROT180. drawPlayer uses it to draw the lower half of the idle net
     * upside down.
     */
    private int rotation = 3;
    private static boolean dummyFlag = false;
    /**
     * Resource prefix passed to GameUtils.loadImage for the three fly sprite sheets m1 to m3.
     */
    private String imagePrefix = "dat1";
    /**
     * While true, drawScene covers the frame with the loading banner. loadLevelImages sets it and
     * forces one synchronous repaint before the slow image loading begins.
     */
    private boolean loading = false;
    /**
     * Graphics for the frame being drawn. drawScene stores it first, so drawSprite, drawFrame,
     * fillTiled and drawWrapped must only be called during drawScene.
     */
    private Graphics currentGraphics;
    /**
     * Packed line ranges produced by wrapText, one int per line. It has room for at most 60 lines
     * of any wrapped text.
     */
    private int[] lineBounds = new int[60];
    /**
     * Number of lines stored by the last wrapText call. It is static, so one wrapped text at a
     * time is shared by the story and the ending.
     */
    static int lineCount;
    /**
     * First wrapped line shown by drawWrapped. The story scroll advances it each time scrollOffset
     * passes a glyph height.
     */
    static int lineIndex;
    /**
     * How many wrapped lines drawWrapped shows at once. wrapText sets it from its third argument.
     */
    private int linesPerPage;
    private int maxScroll;
    /**
     * Speech lines indexed [group][category][line]. Groups 0 to 3 are the four playable characters
     * and groups 4 to 7 are the extra catchables. In each category, element 0 is a count string
     * and elements 1 through that count are the lines. A "0" count means the category has no
     * lines. Within a line, '^' marks a line break that drawFlies honours.
     */
    private String[][][] dialogues = new String[][][]{
    	{
    		{"1", "śmieciuszki^miluszki"},
	        {"14", "alleluja!", "hop hyc", "ładniuchnie", "czesio zajumał", "smakowe", "czesio znalazł^pachniucha!", "ale fajnie", "czesio to ja!^ja to zuch!", "czesio złapał^nową muchę", "tresuję muchy!", "maaam!^czesio złapaaaał!", "mucha! mucha!", "brawo!", "para ... buch!!!"},
	        {"9", "ale buba", "ojojoj oczy mi^się pomyliły", "mogiła!", "ale buba!^ho! ho!", "ale była buba...", "ojoj, poleciała", "o, nie!^poleciała sobie!", "ty młody! ty głupi!", "czesio chce siku..."},
	        {"0"}
    	},
        {
        	{"2", "spierzaj dziadygo", "kozi wacku"},
	        {"6", "zajebioza", "yaha!", "rozgromię was^na kaput!", "czad...", "ja chcę być^premierem! albo^nie, prezydentem!", "pij mleko!^bedziesz^potężny..."},
	        {"6", "beton^normalnie beton", "żresz psie kupy!", "gównojad!", "w dupe jeża!", "ja pierdyle!", "kompletny luz^w dupie"},
	        {"1", "spieprzaj, dziadu!"}
        },
        {
	        {"0"},
	        {"6", "yaha!", "włacha", "atak furii!", "poproszę o^reaktor jądrowy!", "ja pierdziu!", "jak w magicznych^wojownikach!"},
	        {"3", "ja pierdziule", "hende hoch!", "pij mleko!^będziesz madry..."},
	        {"2", "giń wiochmenie!", "atak furii!"}
        },
        {
	        {"0"},
	        {"3", "w pytke zbysia", "huragan śmierci!", "pij mleko!^będziesz bogaty..."},
	        {"5", "ja pierdziu", "ni hu-hu", "syf", "kiła", "w dupę, znowu!^kurde..."},
	        {"1", "spadaj, ty^perwersie!"}
        },
        {
	        {"19", "apokalipsa!", "pederaści", "to są jakieś^potwory", "gadzino", "parszywi^zwyrodnialcy", "co to ma być?!", "degeneraci!", "marsz do klasy!", "o żesz, ty...", "za drzwi!", "ty gadzie...", "co ty znów^wyczyniasz?", "palisz za sobą^mosty dziecko!", "czy ty nie masz^żadnych aspiracji?", "wstyd!", "pała!", "to już jest^apokalipsa!", "tego jeszcze^nie było!", "elementarny^brak szacunku!"}
        },
        {
	        {"5", "apokalipsa!", "to są jakieś^potwory", "gadzino", "ja chcę bluesa!", "dlaczego na^świecie jest^tyle przemocy?"}
        },
        {
	        {"4", "co ty tutaj^młodzisz?", "serwus! co jest?", "no to zaraz^nadam paczkę...", "oj, brachu!^kiepska sprawa"}
        },
        {
	        {"1", "pasta z kacapa"}
        }
    };
    /**
     * UI strings are assigned in the constructor. The labels without private are package-visible,
     * so the menu code outside this class can read them.
     */
    private String loadingText;
    String continueLabel;
    String newGameLabel;
    String scoresLabel;
    String optionsLabel;
    String authorsLabel;
    String helpLabel;
    String exitLabel;
    String okLabel;
    String yesLabel;
    String noLabel;
    String soundLabel;
    String onLabel;
    String offLabel;
    String difficultyLabel;
    String[] difficultyNames;
    String backLabel;
    private String[] intros;
    String creditsText;
    private String storyText;
    String helpText;
    /**
     * One row per level, 21 in all. Columns: fly count, Ball.rangeX, Ball.rangeY, Ball.chance,
     * level time in seconds and fly time limit in seconds. For example, level 0 gives 14 flies and
     * 150 s, which loadLevel turns into 150000 ms. When level equals the table length, the game is
     * won.
     */
    private short[][] levelTable = new short[][] {
    	{14, 12, 7, 46, 150, 15},
    	{15, 13, 7, 45, 150, 15},
    	{16, 14, 8, 44, 150, 15},
    	{17, 16, 9, 43, 135, 15},
    	{18, 17, 9, 42, 135, 15},
    	{19, 18, 10, 41, 135, 15},
    	{20, 20, 11, 40, 120, 10},
    	{21, 21, 11, 40, 120, 10},
    	{22, 22, 12, 39, 120, 10},
    	{23, 24, 13, 39, 108, 10},
    	{24, 25, 13, 38, 108, 10},
    	{25, 26, 14, 38, 108, 10},
    	{26, 28, 15, 37, 108, 9},
    	{27, 29, 15, 37, 108, 9},
    	{28, 30, 16, 36, 108, 9},
    	{29, 32, 17, 36, 108, 8},
    	{30, 33, 17, 35, 108, 8},
    	{31, 34, 18, 35, 108, 8},
    	{32, 35, 19, 34, 108, 7},
    	{33, 36, 19, 34, 108, 7},
    	{34, 38, 20, 33, 108, 7}
    };
    /**
     * Per-level code for catchable entities. The leading digit is how many character groups appear
     * (0 to 3), and each of the letters F, H, M and P adds one extra entity of stage 4, 5, 6 or 7.
     * For example, "3FH" gives catchCount 3 + 1 + 2 = 6: three characters, F, H and one clock.
     */
    private String[] levelCodes = new String[]{"0", "0F", "0H", "0M", "0P", "0MP", "2H", "2F", "2FH", "3M", "3P", "3MP", "3FH", "3FH", "3FHP", "3FHM", "3FHMP", "3FHMP", "3FHMP", "3FHMP", "3FHMP"};
    /**
     * Six x,y pairs for HUD items, given relative to the HUD's left edge and measured up from the
     * screen bottom: blinking icon, time, character portrait (its y is above the HUD top), lives,
     * fly icon and remaining-fly count.
     */
    private int[] hudOffsets = new int[]{11, 25, 28, 18, 72, 3, 117, 18, 125, 18, 160, 18};
    /**
     * Two x,y,w,h regions in groundImage. drawBackground alternates them along the strip above
     * groundY and lifts each one by its own height.
     */
    private int[] tileOffsets = new int[]{0, 0, 88, 34, 0, 34, 88, 22};
    /**
     * Height of the band just above groundY where the ground strip is drawn. It is also the start
     * row of the floor tiles.
     */
    private int stripHeight = 16;
    /**
     * Three x,y,w,h regions in hudIcon. Regions 0 and 1 are the time icon, which toggle switches
     * between to blink. Region 2 is the icon placed beside counts.
     */
    private int[] iconRegions = new int[]{0, 0, 17, 25, 0, 25, 17, 25, 0, 50, 14, 15};
    /**
     * Baseline per fly stage 0 to 2. A fly frame is shifted down by this value minus its own
     * height, so frames of different heights share one bottom edge.
     */
    private int[] spriteBaseY = new int[]{27, 23, 24};
    /**
     * Per fly stage, four x,y,w,h frames in the matching foregroundImages sheet, chosen by
     * Ball.frame.
     */
    private int[][] frameOffsets = new int[][]{{0, 0, 26, 19, 26, 0, 28, 22, 25, 22, 26, 26, 0, 19, 25, 27}, {28, 0, 29, 18, 0, 23, 30, 22, 30, 18, 28, 23, 0, 0, 28, 23}, {0, 20, 28, 19, 28, 0, 28, 19, 0, 0, 28, 20, 28, 19, 28, 24}};
    /**
     * Three x,y,w,h frames of the caught-fly effect in catchImage. catchOffsets shifts each frame
     * so the differently sized frames stay centred on the fly.
     */
    private int[] catchRegions = new int[]{40, 31, 15, 15, 40, 0, 33, 31, 0, 0, 40, 49};
    private int[][] catchOffsets = new int[][]{
    	{8, 8},
    	{0, 0},
    	{-4, -4}
    };
    /**
     * Seven x,y,w,h regions in cloudImage. Regions 0 to 4 are swing frames, and regions 5 and 6
     * are the two idle net frames chosen by 5 + hoverFrame.
     */
    private int[] bubbleRegions = new int[]{0, 0, 57, 54, 57, 0, 43, 50, 100, 0, 36, 64, 136, 0, 12, 77, 148, 0, 19, 75, 0, 60, 34, 17, 57, 53, 46, 24};
    /**
     * For each of the three swing frames, two triples of region, x step and y step. A negative
     * region draws the absolute region mirrored. The second triple's steps add onto the first, so
     * both pieces hang off the same moving point.
     */
    private int[] bubbleMotion = new int[]{0, -90, -16, 2, 46, 51, 1, -34, -28, 3, 15, 50, -1, -20, -26, 4, 1, 50};
    
    /**
     * Per catchable stage 0 to 7, x,y,w,h regions of the body parts in the matching
     * playerHighlights image. drawAnim picks one by the part index stored in animationData.
     */
    private int[][] partRegions = new int[][]{{0, 0, 6, 17, 6, 0, 14, 13}, {0, 0, 10, 28, 0, 28, 16, 16}, {0, 0, 12, 17, 0, 17, 13, 13}, {0, 0, 12, 18, 0, 18, 13, 15}, {0, 0, 14, 22, 0, 22, 11, 3, 11, 22, 11, 5, 14, 0, 14, 22}, {0, 0, 15, 16, 0, 16, 15, 8}, {0, 0, 8, 37, 8, 1, 7, 33, 0, 37, 19, 12, 0, 49, 19, 12}, {0, 0, 13, 45, 13, 0, 18, 60, 31, 0, 16, 19, 31, 19, 16, 26}};
    /**
     * Per catchable stage 0 to 7, four animation frames, each a list of 4-value parts. The values
     * are: layer (1 draws behind the body, 2 in front), part region index, x offset from the
     * body's left edge, and y offset measured up from the body's bottom.
     */
    private byte[][][] animationData = {{{2, 0, 8, 16, 1, 1, 4, 2, 1, 1, 1, 0}, 
    	{2, 0, 9, 16, 1, 1, 3, 2, 1, 1, 2, 1}, 
    	{2, 0, 10, 16, 1, 1, 2, 2, 1, 1, 3, 2}, 
    	{2, 0, 9, 16, 1, 1, 3, 2, 1, 1, 1, 1}}, 
    	{{2, 0, 5, 25, 1, 1, 15, 3, 1, 1, 10, 0}, 
    	{2, 0, 6, 25, 1, 1, 13, 3, 1, 1, 11, 2}, 
    	{2, 0, 7, 25, 1, 1, 10, 3, 1, 1, 13, 4}, 
    	{2, 0, 6, 25, 1, 1, 13, 3, 1, 1, 10, 2}}, 
    	{{2, 0, 6, 20, 1, 1, 9, 2, 1, 1, 4, 1}, 
    	{2, 0, 6, 20, 1, 1, 8, 2, 1, 1, 5, 1}, 
    	{2, 0, 6, 20, 1, 1, 7, 2, 1, 1, 6, 1}, 
    	{2, 0, 6, 20, 1, 1, 7, 2, 1, 1, 4, 1}}, 
    	{{2, 0, 8, 24, 1, 1, 10, 3, 1, 1, 6, 1}, 
    	{2, 0, 9, 24, 1, 1, 9, 3, 1, 1, 7, 2}, 
    	{2, 0, 10, 24, 1, 1, 8, 3, 1, 1, 8, 3}, 
    	{2, 0, 9, 24, 1, 1, 8, 3, 1, 1, 6, 2}}, 
    	{{2, 0, -12, 70, 2, 3, 16, 71, 1, 1, 2, 0}, 
    	{2, 0, -12, 70, 2, 3, 14, 71, 1, 1, 2, 0}, 
    	{2, 0, -10, 70, 2, 3, 14, 71, 1, 2, 2, 0}, 
    	{2, 0, -12, 70, 2, 3, 16, 71, 1, 2, 2, 0}}, 
    	{{2, 0, 11, 24, 1, 1, 18, 2, 1, 1, 15, 2}, 
    	{2, 0, 12, 24, 1, 1, 17, 2, 1, 1, 16, 3}, 
    	{2, 0, 13, 24, 1, 1, 16, 2, 1, 1, 17, 4}, 
    	{2, 0, 12, 24, 1, 1, 16, 2, 1, 1, 15, 2}}, 
    	{{1, 0, -2, 52, 1, 1, 28, 45, 1, 2, -1, 5, 1, 3, 18, 4}, 
    	{1, 0, -3, 52, 1, 1, 27, 45, 1, 2, -2, 4, 1, 3, 18, 5}, 
    	{1, 0, -4, 52, 1, 1, 26, 45, 1, 2, -2, 3, 1, 3, 17, 5}, 
    	{1, 0, -3, 52, 1, 1, 27, 45, 1, 2, -1, 4, 1, 3, 17, 4}}, 
    	{{2, 0, -1, 56, 2, 1, 18, 56, 1, 2, 0, 3, 1, 3, 18, 9}, 
    	{2, 0, -1, 55, 2, 1, 18, 55, 1, 2, -1, 4, 1, 3, 18, 10}, 
    	{2, 0, -1, 54, 2, 1, 18, 54, 1, 2, -2, 4, 1, 3, 18, 11}, 
    	{2, 0, -1, 55, 2, 1, 18, 55, 1, 2, -1, 3, 1, 3, 18, 10}}};
    
    /**
     * Three rows of six x,y pairs. init adds groundY to every y value once, so calling init a
     * second time would shift them again.
     */
    public static short[][] clockSpots = new short[][]{{31, 46, 31, 90, 120, 30, 143, 90, 90, 80, 147, 48}, {35, 90, 62, 44, 142, 38, 85, 36, 153, 86, 108, 37}, {33, 90, 55, 46, 126, 25, 152, 57, 148, 25, 110, 48}};
    
    /**
     * Per scene, groups of five values: layer, world x, y relative to groundY, sceneImages index
     * and drawRegion transform. loadLevel turns each group into a Layout and adds groundY to its
     * y. Layer 0 is drawn behind the floor tiles, and any higher layer in front of them.
     */
    private int[][] sceneryData = {
	    {
    		0, 10, -89, 6, 0, 
    		0, 77, -67, 5, 0, 
    		1, 182, -77, 4, 0, 
    		1, 132, -20, 1, 0, 
    		1, 14, -10, 2, 0, 
    		1, 119, -46, 0, 0, 
    		1, 385, -67, 5, mirror, 
    		1, 400, -20, 1, 0, 
    		1, 320, -9, 8, 0, 
    		1, 366, -9, 9, 0, 
    		1, 322, -49, 0, mirror, 
    		0, 450, -64, 7, 0, 
    		1, 465, 52, 1, 0, 
    		1, 440, 10, 1, mirror, 
    		1, 415, 37, 1, 0
        },
        {
    		1, 100, -85, 2, mirror, 
    		1, 0, -32, 0, 0, 
    		1, 110, -15, 8, 0, 
    		1, 196, -93, 2, 0, 
    		1, 160, -15, 1, 0, 
    		1, 213, -9, 1, 0, 
    		1, 400, -100, 2, mirror, 
    		1, 438, -40, 0, mirror, 
    		1, 367, -23, 8, mirror, 
    		1, 318, -101, 3, 0, 
    		1, 258, -48, 9, 0, 
    		1, 380, 0, 1, 0, 
    		1, 5, 20, 4, 0, 
    		1, 160, -10, 5, 0, 
    		1, 214, -10, 6, 0, 
    		1, 370, -10, 4, 0, 
    		1, 480, 15, 6, 0, 
    		1, 435, 37, 5, 0
        }, 
        {
    		0, 45, -89, 6, 0, 
    		1, 172, -66, 4, 0, 
    		1, 145, -15, 1, 0, 
            1, 15, -12, 2, 0, 
            0, 270, -95, 6, mirror, 
            1, 374, -62, 7, mirror, 
            1, 440, -66, 4, mirror, 
            1, 220, -35, 3, 0, 
            1, 322, -18, 1, 0, 
            1, 322, 14, 0, 0, 
            1, -15, 45, 1, 0, 
            1, 450, -15, 1, mirror, 
            1, 415, 10, 1, 0, 
            1, 398, 51, 8, 0
  		}
    };
    /**
     * Held-direction flags indexed like the numeric keypad: 2 up, 4 left, 6 right, 8 down.
     * keyPressed sets an entry to 1, keyReleased to 0, and the catching phase reads them every
     * frame.
     */
    private byte[] keyStates = new byte[16];
    /**
     * Character picker layout: first text y, gap before the first row, row x, gap between rows,
     * and label x offset from the portrait.
     */
    private int[] textLayout = new int[]{15, 30, 20, 3, 45};
    /**
     * Width of the scrollable world in pixels. scrollX stays within 0 to worldWidth - screenWidth,
     * so a 176-pixel-wide screen can scroll up to 352.
     */
    static int worldWidth = 528;
    /**
     * Horizon row. Sky fills above it, floor tiles below it, and scenery and clock positions are
     * stored relative to it.
     */
    static int groundY = 90;
    /**
     * Story scroll layout: top of the clipped text area, side margin, and the scrollX value set
     * while the story runs.
     */
    private int[] storyLayout = new int[] {45, 5, 160};
    /**
     * Results layout: y of the first row, spacing between rows, and x of the icons; the numbers
     * are drawn 20 px to the right of the icons.
     */
    private int[] resultsLayout = new int[]{75, 25, 121};
    /**
     * Ending text layout: y of the text and side margin.
     */
    private int[] titleLayout = new int[]{14, 5};
    private int bottomMargin = 72;
    /**
     * Milliseconds allowed between two fly catches for the second to extend streak. A longer gap
     * resets streak to 0.
     */
    private int comboWindow = 3000;
    static int difficulty;
    /**
     * Full level duration in ms, taken from levelTable column 4.
     */
    private int levelTime;
    /**
     * Absolute time at which the level clock runs out. timeLeft is derived from it every frame, so
     * the time bonuses move both values.
     */
    private long endTime;
    /**
     * Time of the last blink of the time icon.
     */
    private long lastToggle;
    /**
     * HUD time icon frame, 0 or 1. It blinks during the last 20 s, and the time-up branch of
     * updateGame sets it to 1.
     */
    private int toggle;
    /**
     * True while the player is pinned at the left or right scroll edge. keyPressed reads it to
     * cancel speed in the opposite direction.
     */
    private boolean atEdge;
    /**
     * Per-level time in ms from levelTable column 5, held statically so that code outside this
     * class can read it.
     */
    static int flyTimeLimit;
    /**
     * Set once the results screen starts turning remaining time into bonus points.
     */
    private boolean bonusPhase;
    /**
     * Set when every fly was caught. On leaving the results it makes the level number advance.
     */
    private boolean perfect;
    private static int level;
    /**
     * Character picked in the picker, 0 to 3. It selects the HUD portrait, the story or countdown
     * start, and the dialogue group for the player's own popups.
     */
    private int selectedCharacter;
    /**
     * Stage of this level's clock entity, 8 or 9. Its image is p9 or p10, and hitting it adds
     * time.
     */
    private int clockStage;
    /**
     * Remaining level time in milliseconds. It may go below zero before the time-up branch or the
     * bonus count resets it.
     */
    static int timeLeft;
    private int lives;
    /**
     * Number of flies in this level. They fill slots 0 to flyCount-1 of flies.
     */
    private int flyCount;
    /**
     * Number of catchable entities placed after the flies. Their last slot is the clock when
     * loadLevel builds the level.
     */
    private int catchCount;
    /**
     * Flies caught so far. When it reaches flyCount, the timer freezes and the results follow.
     */
    private int caughtCount;
    private int bonusCount;
    /**
     * Score banked from finished levels. The current level's caught and bonus counts are added
     * only when its results are confirmed.
     */
    private int totalScore;
    /**
     * Three character ids used as the stages of the character catchables.
     * GameUtils.fillUniqueRandom fills them and is given selectedCharacter. loadLevelImages loads
     * images only for ids listed here.
     */
    private int[] playerIds = new int[3];
    private long lastCatchTime;
    /**
     * Number of consecutive catches that each came within comboWindow of the previous one.
     * drawEntity awards 1 bonus point at streak 1 and 2 from streak 2.
     */
    private int streak;
    /**
     * World x at the left screen edge, used to offset scenery and entities. The story phase also
     * sets it to storyLayout[2].
     */
    private int scrollX;
    /**
     * On the splash screen, the number of the next image s1, s2 and so on. In the countdown phase,
     * the seconds left: 3, 2, 1, 0 for "start!", then -1 starts play.
     */
    private int countdown;
    /**
     * Pixel offset of the story text inside its current line. It rises by 2 every 110 ms and wraps
     * past the glyph height.
     */
    int scrollOffset;
    private String statusText;
    /**
     * Prefix of the record store name; the save store is saveName followed by "save".
     */
    static String saveName = "wlatcymoch";
    /**
     * Bitmap font shared by all text drawing. init reads its width table and loads its glyph
     * image.
     */
    static BitmapFont font = new BitmapFont();
    private Image messageImage;
    private Image[] foregroundImages;
    private Image cloudImage;
    private Image floorTile;
    private Image[] sceneImages;
    private Image[] playerImages;
    private Image[] playerHighlights;
    private Image hudImage;
    private Image hudIcon;
    private Image groundImage;
    private Image catchImage;
    private Image[] badgeImages;
    /**
     * Portraits of the four playable characters. All are loaded for the picker, but
     * loadLevelImages keeps only the selected one for the HUD.
     */
    private Image[] characterImages = new Image[4];
    private Image tileImage;
    /**
     * The net controlled by the player. Its x and y are 8.8 fixed point with the screen x, unlike
     * entity x, which is world-based.
     */
    private GameState player = new GameState();
    /**
     * Entity slots: flyCount flies first, then catchCount catchables. The largest level needs 34
     * flies + 8 catchables = 42 of the 45 slots.
     */
    private Ball[] flies = new Ball[45];
    /**
     * Floating texts and badges. spawnPopup takes the first slot whose alive flag is false.
     */
    private Ball[] popups = new Ball[10];
    /**
     * Scenery items of the current scene, rebuilt by loadLevel from sceneryData.
     */
    private Layout[] scenery;

    /**
     * Sets every UI string, switches to full-screen mode and only then reads the size, so the
     * stored width and height are those of the full screen. It also creates the back buffer when
     * the platform lacks double buffering.
     */
    public GameCanvas(Main midlet) {
        intros = new String[]{
			"czesio bardzo szczęsliwy, że znalazł misia. misio kochany! misio dobry!", 
			"tej, wyłapałem tyle much i znalazłem misia czesia!"
		};
        loadingText = "wczytuję...";
        continueLabel = "kontynuacja";
        newGameLabel = "nowa gra";
        scoresLabel = "wyniki";
        optionsLabel = "opcje";
        authorsLabel = "autorzy";
        helpLabel = "pomoc";
        exitLabel = "wyjście";
        okLabel = "ok";
        yesLabel = "tak";
        noLabel = "nie";
        soundLabel = "dźwięk";
        onLabel = "wł.";
        offLabel = "wył.";
        difficultyLabel = "trudność";
        difficultyNames = new String[]{"normalna", "wysoka"};
        backLabel = "wstecz";
        creditsText = "^^^^^^^wykonane przez^example studio^^produkcja i projekt^jan kowalski^^programowanie^adam nowak^^grafika^XYZ^piotr zielinski^^dźwięk^tomasz wisniewski^^testerzy^jan kowalski^anna lewandowska^pawel wojcik^^copyright kanal x^ ^www.^examplestudio^.example^^info^<at>^examplestudio^.example^";
        storyText = "^^^^^^^dzieńdobry!^^nazywam sie czesio i opowiem wam bajke, bo lubie bajki prawie tyle samo co gożkie rzale. bardzo, bardzo niedawno temu... bardzo bardzo niedaleko stond... była sobie szkoła... w kturej było bardzo dóżo móch. a czesio lubi móchy...^";
        helpText = "^^^^^^^cześć! tu czesio!^dziś będziemy łapać muchy. możesz grać mną lub jednym z moich ulubionych kumpli! jak wolisz. bo lubie swoich kumpli. musimy wyłapać wszystkie muchy z każdego miejsca bo ostatnio mi uciekły, ojojoj. celujemy tylko w muchy, a nie inne osoby bo one fajne są. nawet facetka, czasem. ale zawsze możemy pacnąć zajkowskiego i bakterie bo oni to już mniej są fajni. to do dzieła!^^sterowanie joystickiem lub klawiszami:^^1 - lewo-góra^2 - góra^3 - prawo-góra^4 - lewo^5 - łapanie muchy^6 - prawo^7 - lewo-dół^8 - doł^9 - prawo-doł^";
        this.midlet = midlet;
        super.setFullScreenMode(true);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.doubleBuffered = this.isDoubleBuffered();
        if (!this.doubleBuffered) {
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            this.backGraphics = this.backBuffer.getGraphics();
        }
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Synchronized together with stopThread so two quick show events cannot start two loop
     * threads; a second call does nothing while a thread is set.
     */
    private synchronized void startThread() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Setting the field to null is the only stop signal. run notices it at the next loop test, so
     * at most one more frame can run.
     */
    public final synchronized void stopThread() {
        this.gameThread = null;
    }

    /**
     * Synchronized with updateGame and the key handlers, so a frame is never drawn halfway through
     * a state change.
     */
    public final synchronized void paint(Graphics graphics) {
        if (!needsRepaint) {
            return;
        }
        // Platform double buffering: draw straight to the screen Graphics. Anchor 20 below is
        // TOP|LEFT.
        if (this.doubleBuffered) {
            drawScene(graphics);
        } else {
            // The clip is reset each time because drawScene can leave a narrowed clip on this
            // reused Graphics, for example the story text area.
            this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawScene(this.backGraphics);
            graphics.drawImage(this.backBuffer, 0, 0, 20);
        }
        needsRepaint = false;
    }

    /**
     * Clears held-direction flags, but only during play. The number keys 49 to 57 (KEY_NUM1 to
     * KEY_NUM9) and the small codes 1 to 4 are compared by absolute value, so negative device
     * codes match too.
     */
    protected final synchronized void keyReleased(int key) {
        this.keyCode = 0;
        int abs = Math.abs(key);
        if (screen == 4) {
            // Left is released by '4' or code 3, and this branch clears flag 4.
            if (abs == 52 || abs == 3) {
                this.keyStates[4] = 0;
                return;
            }
            if (abs == 54 || abs == 4) {
                this.keyStates[6] = 0;
                return;
            }
            if (abs == 50 || abs == 1) {
                this.keyStates[2] = 0;
                return;
            }
            if (abs == 56 || abs == 2) {
                this.keyStates[8] = 0;
                return;
            }
            // The diagonal keys '1', '3', '7' and '9' held two flags, so releasing one clears
            // both, for example '1' clears up (2) and left (4).
            if (abs == 49) {
                this.keyStates[2] = 0;
                this.keyStates[4] = 0;
                return;
            }
            if (abs == 51) {
                this.keyStates[2] = 0;
                this.keyStates[6] = 0;
                return;
            }
            if (abs == 55) {
                this.keyStates[8] = 0;
                this.keyStates[4] = 0;
                return;
            }
            if (abs == 57) {
                this.keyStates[8] = 0;
                this.keyStates[6] = 0;
            }
        }
    }

    /**
     * When the canvas is hidden during play, it feeds keyPressed code 7, which pauses the game in
     * the in-game phases that handle that code (unless a game is already suspended). Then it stops
     * the loop thread until showNotify.
     */
    protected final void hideNotify() {
        if (screen == 4) {
            this.keyPressed(7);
        }
        this.keyCode = 0;
        this.stopThread();
    }

    protected final void showNotify() {
        this.startThread();
    }

    /**
     * Each pass stamps now, updates, repaints and blocks in serviceRepaints until paint has run,
     * then sleeps off the rest of frameDelay. The thread leaves the loop as soon as gameThread no
     * longer refers to it.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.gameThread) {
            now = System.currentTimeMillis();
            this.updateGame();
            this.repaint();
            this.serviceRepaints();
            // A new game starts 2 s after the picker choice is confirmed. Until then nextTime is
            // Long.MAX_VALUE, which keeps the difference negative.
            if (screen == 3 && phase == 100) {
                if (now - this.nextTime > 2000L) {
                    level = 0;
                    this.totalScore = 0;
                    this.lives = 3;
                    this.toggle = 0;
                    this.midlet.music.stop();
                    gameActive = false;
                    this.loadLevel(false);
                    this.loadLevelImages();
                    // Character 0 first sees the scrolling story (phase 11), and the others go
                    // straight to the countdown.
                    phase = this.selectedCharacter == 0 ? 11 : 1;
                    this.startLevelPhase();
                    this.setState(4);
                }
            }
            long elapsed;
            // For example, if the update and paint took 20 ms, the thread sleeps 46 ms. If the
            // frame ran over 66 ms, it only yields.
            if ((elapsed = System.currentTimeMillis() - now) < this.frameDelay) {
                synchronized(this) {
                    try {
                        Thread.sleep(this.frameDelay - elapsed);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                }
            }
            Thread.yield();
        }
    }

    /**
     * Reads record 1 of the existing save store (false means no store is created); a missing store
     * or short record ends in the catch block and leaves the current values. Fields are read in
     * exactly the order saveGame writes them. The per-entity block is skipped in the ending phase
     * 5.
     */
    private void loadGame() {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore(new StringBuffer().append(saveName).append("save").toString(), false)).getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            this.midlet.music.enabled = stream.readBoolean();
            this.midlet.music.volume = stream.readInt();
            gameActive = stream.readBoolean();
            difficulty = stream.readInt();
            if (gameActive) {
                this.bonusPhase = stream.readBoolean();
                this.perfect = stream.readBoolean();
                phase = stream.readInt();
                level = stream.readInt();
                this.selectedCharacter = stream.readInt();
                this.clockStage = stream.readInt();
                timeLeft = stream.readInt();
                this.lives = stream.readInt();
                this.flyCount = stream.readInt();
                this.catchCount = stream.readInt();
                this.caughtCount = stream.readInt();
                this.bonusCount = stream.readInt();
                this.totalScore = stream.readInt();
                this.lastCatchTime = stream.readLong();
                this.streak = stream.readInt();
                this.scrollX = stream.readInt();
                if (phase != 5) {
                    this.playerIds[0] = stream.readByte();
                    this.playerIds[1] = stream.readByte();
                    this.playerIds[2] = stream.readByte();
                    this.loadPlayerImages(this.selectedCharacter);
                    // Rebuilds the level's entities from levelTable without resetting progress, so
                    // the Ball objects exist and flyCount and catchCount match before their saved
                    // fields are read back.
                    this.loadLevel(true);
                    // The timer of the last entity slot is stored on its own before the entity
                    // loop, mirroring saveGame.
                    this.flies[this.flyCount + this.catchCount - 1].timer = stream.readLong();
                    for (int i = 0; i < this.flyCount + this.catchCount; i++) {
                        Ball ball;
                        (ball = this.flies[i]).alive = stream.readBoolean();
                        ball.x = stream.readInt();
                        ball.y = stream.readInt();
                        ball.dx = stream.readInt();
                        ball.dy = stream.readInt();
                        ball.stage = stream.readInt();
                    }
                    for (int i = 0; i < this.popups.length; i++) {
                        Ball ball;
                        (ball = this.popups[i]).alive = stream.readBoolean();
                        ball.x = stream.readInt();
                        ball.y = stream.readInt();
                        ball.dx = stream.readInt();
                        ball.dy = stream.readInt();
                        ball.restY = stream.readInt();
                        ball.stage = stream.readInt();
                        ball.hits = stream.readInt();
                    }
                    this.player.x = stream.readInt();
                    this.player.y = stream.readInt();
                    this.player.dx = stream.readInt();
                    this.player.dy = stream.readInt();
                    this.player.swinging = stream.readBoolean();
                    this.player.target = stream.readInt();
                    this.player.hoverTime = stream.readLong();
                }
            }
            stream.close();
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Creates the store if needed, closes it and deletes it, so the new store holds only the
     * record written below. The first record added to a new store gets id 1, which is the id
     * loadGame reads.
     */
    final void saveGame() {
        try {
            String name;
            RecordStore probe;
            (probe = RecordStore.openRecordStore(name = new StringBuffer().append(saveName).append("save").toString(), true)).closeRecordStore();
            RecordStore.deleteRecordStore(name);
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            (stream1 = new DataOutputStream(stream)).writeBoolean(this.midlet.music.enabled);
            stream1.writeInt(this.midlet.music.volume);
            stream1.writeBoolean(gameActive);
            stream1.writeInt(difficulty);
            if (gameActive) {
                stream1.writeBoolean(this.bonusPhase);
                stream1.writeBoolean(this.perfect);
                stream1.writeInt(phase);
                stream1.writeInt(level);
                stream1.writeInt(this.selectedCharacter);
                stream1.writeInt(this.clockStage);
                stream1.writeInt(timeLeft);
                stream1.writeInt(this.lives);
                stream1.writeInt(this.flyCount);
                stream1.writeInt(this.catchCount);
                stream1.writeInt(this.caughtCount);
                stream1.writeInt(this.bonusCount);
                stream1.writeInt(this.totalScore);
                stream1.writeLong(this.lastCatchTime);
                stream1.writeInt(this.streak);
                stream1.writeInt(this.scrollX);
                // Entity data is only written outside the ending phase, matching the same test in
                // loadGame. Writes must stay in the same order as the reads there.
                if (phase != 5) {
                    stream1.writeByte(this.playerIds[0]);
                    stream1.writeByte(this.playerIds[1]);
                    stream1.writeByte(this.playerIds[2]);
                    stream1.writeLong(this.flies[this.flyCount + this.catchCount - 1].timer);
                    for (int i = 0; i < this.flyCount + this.catchCount; i++) {
                        Ball ball = this.flies[i];
                        stream1.writeBoolean(ball.alive);
                        stream1.writeInt(ball.x);
                        stream1.writeInt(ball.y);
                        stream1.writeInt(ball.dx);
                        stream1.writeInt(ball.dy);
                        stream1.writeInt(ball.stage);
                    }
                    for (int i = 0; i < this.popups.length; i++) {
                        Ball ball = this.popups[i];
                        stream1.writeBoolean(ball.alive);
                        stream1.writeInt(ball.x);
                        stream1.writeInt(ball.y);
                        stream1.writeInt(ball.dx);
                        stream1.writeInt(ball.dy);
                        stream1.writeInt(ball.restY);
                        stream1.writeInt(ball.stage);
                        stream1.writeInt(ball.hits);
                    }
                    stream1.writeInt(this.player.x);
                    stream1.writeInt(this.player.y);
                    stream1.writeInt(this.player.dx);
                    stream1.writeInt(this.player.dy);
                    stream1.writeBoolean(this.player.swinging);
                    stream1.writeInt(this.player.target);
                    stream1.writeLong(this.player.hoverTime);
                }
            }
            stream1.flush();
            // The whole save is serialized into memory first and written with a single addRecord.
            byte[] bs = stream.toByteArray();
            recordStore.addRecord(bs, 0, bs.length);
            stream.close();
            stream1.close();
            recordStore.closeRecordStore();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Resumes in the saved or current phase: it reloads the level images, reruns the entry step of
     * the current phase and switches to play.
     */
    public final void restartGame() {
        this.midlet.music.stop();
        gameActive = false;
        this.loadLevelImages();
        this.startLevelPhase();
        this.setState(4);
    }

    /**
     * Configures a level from levelTable and levelCodes. With resume false it also resets the
     * round counters, picks the character ids and clock stage, and calls startLevelPhase. With
     * resume true (loading a save) those values are left for loadGame to restore.
     */
    private void loadLevel(boolean resume) {
        this.flyCount = this.levelTable[level][0];
        Ball.rangeX = this.levelTable[level][1];
        Ball.rangeY = this.levelTable[level][2];
        Ball.chance = this.levelTable[level][3];
        // Hard difficulty widens both Ball ranges by 4 and lowers Ball.chance by 4. For example,
        // level 0 becomes 16, 11 and 42 instead of 12, 7 and 46.
        if (difficulty == 1) {
            Ball.rangeX += 4;
            Ball.rangeY += 4;
            Ball.chance -= 4;
        }
        this.levelTime = this.levelTable[level][4] * 1000;
        flyTimeLimit = this.levelTable[level][5] * 1000;
        if (!resume) {
            this.bonusPhase = false;
            this.perfect = false;
            timeLeft = this.levelTime;
            this.streak = 0;
            this.lastCatchTime = 0L;
            this.bonusCount = 0;
            this.lastToggle = 0L;
            this.toggle = 0;
            this.scrollX = 0;
            this.caughtCount = 0;
        }
        GameState state;
        (state = this.player).friction = difficulty == 0 ? 128 : 64;
        // The net starts centred, in 8.8 fixed point.
        state.x = centerX << 8;
        state.y = centerY << 8;
        state.dx = 0;
        state.dy = 0;
        state.target = -1;
        state.swingFrame = 0;
        state.swingLength = 3;
        state.swingTime = -1L;
        state.hoverFrame = 0;
        state.hoverTime = 0L;
        // The first character of the code is the number of character catchables, for example 3 for
        // "3FH".
        int catchGroups = Integer.parseInt(this.levelCodes[level].substring(0, 1));
        if (!resume) {
            GameUtils.fillUniqueRandom(this.playerIds, 0, 3, this.selectedCharacter);
        }
        this.extraSlots[0] = this.levelCodes[level].indexOf("F");
        this.extraSlots[1] = this.levelCodes[level].indexOf("H");
        this.extraSlots[2] = this.levelCodes[level].indexOf("M");
        this.extraSlots[3] = this.levelCodes[level].indexOf("P");
        if (!resume) {
            this.clockStage = GameUtils.randomInRange(8, 9);
        }
        // Character groups, plus one clock, plus one per letter after the digit. For "0MP" that is
        // 0 + 1 + 2 = 3.
        this.catchCount = catchGroups + 1 + (this.levelCodes[level].length() - 1);
        for (int i = 0; i < this.popups.length; i++) {
            if (this.popups[i] == null) {
                this.popups[i] = new Ball();
            }
            // Popups are allocated on first use and all put into state 3. Their alive flags are
            // cleared only on a fresh start, because loadGame restores them on resume.
            this.popups[i].state = 3;
            if (!resume) {
                this.popups[i].alive = false;
            }
        }
        for (int i = 0; i < this.flyCount + this.catchCount; i++) {
            if (this.flies[i] == null) {
                this.flies[i] = new Ball();
            }
            int type = 1;
            // Slots below flyCount become flies (state 1). The rest become catchables (state 2),
            // whose stages are assigned next.
            if (i >= this.flyCount) {
                type = 2;
            }
            this.flies[i].setState(type);
            if (type == 1) {
                // Each fly gets a random look (stage 0 to 2), a slightly staggered start time and
                // a random starting frame, so flies do not move in lockstep.
                this.flies[i].stage = GameUtils.randomInRange(0, 2);
                this.flies[i].reset(now + GameUtils.randomInRange(0, 50), 4, 40);
                this.flies[i].frame = GameUtils.randomInRange(0, 2);
            } else {
                this.flies[i].reset(now, 4, 300);
            }
        }
        // Catchables fill the slots right after the flies in a fixed order: character ids, then F,
        // H, M, P if present, then the clock. For level 5, "0MP" with 19 flies, slot 19 is stage
        // 6, slot 20 is stage 7 and slot 21 is the clock.
        int slot = this.flyCount;
        for (int group = 0; group < catchGroups; group++) {
            this.flies[slot++].stage = this.playerIds[group];
        }
        if (this.extraSlots[0] != -1) {
            this.flies[slot++].stage = 4;
        }
        if (this.extraSlots[1] != -1) {
            this.flies[slot++].stage = 5;
        }
        if (this.extraSlots[2] != -1) {
            this.flies[slot++].stage = 6;
        }
        if (this.extraSlots[3] != -1) {
            this.flies[slot++].stage = 7;
        }
        // Only a fresh level places the clock. On resume its position comes from the save.
        if (!resume) {
            this.flies[slot].stage = this.clockStage;
            this.flies[slot].placeRandom();
        }
        int scene = currentScene();
        this.scenery = null;
        // One Layout per five-value group of the scene's sceneryData.
        this.scenery = new Layout[sceneryData[scene].length / 5];
        for (int i = 0; i < this.scenery.length; i++) {
            if (this.scenery[i] == null) {
                this.scenery[i] = new Layout();
            }
            int base = i * 5;
            this.scenery[i].layer = sceneryData[scene][base];
            this.scenery[i].x = sceneryData[scene][base + 1];
            this.scenery[i].y = sceneryData[scene][base + 2];
            this.scenery[i].image = sceneryData[scene][base + 3];
            this.scenery[i].transform = sceneryData[scene][base + 4];
            this.scenery[i].y += groundY;
        }
        if (!resume) {
            this.startLevelPhase();
        }
    }

    /**
     * Runs the entry step of the current phase: timers, music and text layout. Phases 5 and 100
     * need nothing here.
     */
    private void startLevelPhase() {
        if (phase == 1) {
            this.countdown = 3;
            // -1 tells updateGame to record the real start time on its next tick, so the first
            // second of the countdown is counted from that tick.
            this.nextTime = -1L;
            this.midlet.music.play(1, 1);
            return;
        }
        if (phase == 2) {
            // Works out to now + timeLeft, so a resumed level keeps its remaining time. For
            // example, with levelTime 150000 and timeLeft 90000, endTime lands 90 s from now.
            this.endTime = System.currentTimeMillis() + (long) this.levelTime - (long) (this.levelTime - timeLeft);
            return;
        }
        if (phase == 3) {
            if (this.bonusPhase) {
                this.midlet.music.play(6, -1);
                return;
            }
        } else {
            if (phase == 4) {
                this.nextTime = now;
                this.midlet.music.play(2, 1);
                return;
            }
            if (phase == 11) {
                // The story reuses scrollX to move the background while text scrolls; the
                // countdown sets it back to 0.
                this.scrollX = this.storyLayout[2];
                this.wrapText(this.storyText, screenWidth - 2 * this.storyLayout[1], 9);
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Loads portrait images named "p" plus index + 1 and caches them in characterImages. -1
     * requests all four, for the character picker.
     */
    private void loadPlayerImages(int index) {
        if (index == -1) {
            if (this.characterImages[0] == null) {
                this.characterImages[0] = GameUtils.loadImage(null, "p1");
            }
            if (this.characterImages[1] == null) {
                this.characterImages[1] = GameUtils.loadImage(null, "p2");
            }
            if (this.characterImages[2] == null) {
                this.characterImages[2] = GameUtils.loadImage(null, "p3");
            }
            if (this.characterImages[3] == null) {
                this.characterImages[3] = GameUtils.loadImage(null, "p4");
                return;
            }
        } else if (this.characterImages[index] == null) {
            this.characterImages[index] = GameUtils.loadImage(null, new StringBuffer().append("p").append(index + 1).toString());
        }
    }

    /**
     * Opens the character picker with character 0 selected. Long.MAX_VALUE in nextTime means no
     * choice is confirmed yet, and run starts the game 2 s after keyPressed stamps it.
     */
    public final void newGame() {
        gameActive = false;
        this.nextTime = Long.MAX_VALUE;
        this.selectedCharacter = 0;
        this.loadPlayerImages(-1);
        phase = 100;
    }

    /**
     * Skips images lying wholly left or right of the screen; there is no vertical test. The whole
     * image is drawn with the given transform and anchor.
     */
    private void drawSprite(int x, int y, Image image, int transform, int anchor) {
        int width = image.getWidth();
        if (x + width >= 0 && x < screenWidth) {
            this.currentGraphics.drawRegion(image, 0, 0, width, image.getHeight(), transform, x, y, anchor);
            return;
        }
    }

    /**
     * Draws region number index (groups of x,y,w,h in regions) at x,y with the top-left anchor,
     * skipped when it lies wholly off the screen horizontally.
     */
    private void drawFrame(int x, int y, Image image, int transform, int index, int[] regions) {
        int regionW = regions[index * 4 + 2];
        if (x + regionW >= 0 && x < screenWidth) {
            int srcX = regions[index * 4];
            int srcY = regions[index * 4 + 1];
            int srcH = regions[index * 4 + 3];
            this.currentGraphics.drawRegion(image, srcX, srcY, regionW, srcH, transform, x, y, 20);
            return;
        }
    }

    /**
     * One-time setup: it moves clock spots by groundY, reads the font width table (an unsigned
     * short count, then one byte per glyph) from resource "/fnt", builds the menu, loads any save
     * and shows the splash screen.
     */
    public final void init() {
        for (int row = 0; row < clockSpots.length; row++) {
            for (int col = 0; col < clockSpots[0].length >> 1; col++) {
                clockSpots[row][(col << 1) + 1] += groundY;
            }
        }
        this.loadState(0);
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/fnt"));
        try {
            font.glyphWidths = new byte[stream.readUnsignedShort()];
            for (int i = 0; i < font.glyphWidths.length; i++) {
                font.glyphWidths[i] = stream.readByte();
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        font.load("f1", 1, 3, false);
        this.menu = new MenuScreen(this.midlet);
        this.loadGame();
        // Main menu entry 0 is chosen when a saved game can be continued, entry 1 otherwise.
        this.menu.mainMenu.selected = !gameActive ? 1 : 0;
        this.setState(1);
        needsRepaint = true;
    }

    /**
     * Only request 3 does work: it loads the tiled overlay, maps sound slots 0 to 8 to their
     * resource names, and then switches to the menu. Requests 0 to 2 return at once.
     */
    private void loadState(int state) {
        switch (state) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            return;
        case 3:
                this.tileImage = GameUtils.loadImage((String)null, "gl");
                this.midlet.music.loadSound(0, "00");
                this.midlet.music.loadSound(1, "01");
                this.midlet.music.loadSound(2, "02");
                this.midlet.music.loadSound(3, "03");
                this.midlet.music.loadSound(4, "04");
                this.midlet.music.loadSound(5, "06");
                this.midlet.music.loadSound(6, "08");
                this.midlet.music.loadSound(7, "09");
                this.midlet.music.loadSound(8, "07");
                this.setState(3);
            default:
        }
    }

    /**
     * Switches screen and runs that screen's entry work: screen 1 restarts the splash images,
     * screen 2 loads resources and ends on screen 3, and screen 3 starts menu music and the title
     * image. It also clears keyCode and requests a repaint.
     */
    public final void setState(int newState) {
        switch (newState) {
        case 1:
            this.loadState(1);
            // The splash starts at image s1, and a nextTime of 0 makes the first update show it at
            // once.
            this.countdown = 1;
            this.nextTime = 0L;
            break;
        case 2:
            System.gc();
            // loadState(3) itself calls setState(3), so the menu is fully set up there.
            // Reassigning newState keeps screen at 3 when this outer call finishes.
            this.loadState(3);
            newState = 3;
            break;
        case 3:
            this.midlet.music.play(0, -1);
            if (this.messageImage == null) {
                this.messageImage = GameUtils.loadImage((String)null, "ts");
            }
        }
        this.keyCode = 0;
        screen = newState;
        needsRepaint = true;
    }

    /**
     * Advances one frame for the current screen and phase. It is synchronized with paint and the
     * key handlers. The splash returns early, the menu and play fall through to request a repaint,
     * and other screens return without one.
     */
    private synchronized void updateGame() {
        switch (screen) {
        case 1:
            // Every 1.5 s the next image s1, s2, and so on is loaded. The first name that loads as
            // null ends the splash and moves to loading.
            if (now - this.nextTime >= 1500L) {                
		this.messageImage = null;                
		this.messageImage = GameUtils.loadImage((String)null, new StringBuffer().append("s").append(this.countdown).toString());                
		if (this.messageImage == null) {
                    this.setState(2);
                } else {                    
			this.countdown++;                    
			this.nextTime = now;
		}
            }
            needsRepaint = true;
            return;
        case 3:
            this.menu.update();
            break;
        case 4:
            if (phase == 11) {
                // Every 110 ms the story text rises 2 px. After a full glyph height, scrollOffset
                // restarts at 2 and the next line becomes first. Past the last line, the countdown
                // begins.
                if (now - this.nextTime > 110L) {
                    this.scrollOffset += 2;
                    if (this.scrollOffset > font.glyphHeight) {
                        this.scrollOffset = 2;
                        lineIndex++;
                    }
                    if (lineIndex < lineCount) {
                        this.nextTime = System.currentTimeMillis();
                        break;
                    } else {
                        this.scrollX = 0;
                        phase = 1;
                        this.startLevelPhase();
                    }
                }
                break;
            } else if (phase == 1) {
                if (this.nextTime == -1L) {
                    this.nextTime = System.currentTimeMillis();
                    break;
                } else if (now - this.nextTime > 1000L) {
                    --this.countdown;
                    if (this.countdown == -1) {
                        phase = 2;
                        this.endTime = System.currentTimeMillis() + (long) this.levelTime + 1000L;
                    }
                    this.nextTime = System.currentTimeMillis();
                }
                break;
            } else {
                if (phase == 2) {
                    if (!gameActive) {
                        // After all flies are caught, timeLeft stops updating, so the clock
                        // freezes for the results.
                        if (this.caughtCount != this.flyCount) {
                            timeLeft = (int)(this.endTime - now);
                        }
                        // Time up: show the time-up screen and send every fly upward with a random
                        // dy of -20 to -8 (the random -5 to -2 times 4).
                        if (timeLeft <= 0) {
                            this.toggle = 1;
                            this.midlet.music.play(2, 1);
                            phase = 4;
                            for (int i = 0; i < this.flyCount; i++) {
                                this.flies[i].dy = GameUtils.randomInRange(-5, -2) << 2;
                            }
                            this.nextTime = System.currentTimeMillis();
                            break;
                        }
                        // All flies caught: after the 3 s that drawEntity starts when the last
                        // catch finishes, the level counts as perfect and the results open.
                        if (this.caughtCount == this.flyCount && now - this.nextTime > 3000L) {
                            this.perfect = true;
                            this.nextTime = System.currentTimeMillis();
                            phase = 3;
                            break;
                        }
                        // In the last 20 s the HUD time icon switches frame every 250 ms.
                        if (timeLeft < 20000 && now - this.lastToggle > 250L) {
                            this.lastToggle = now;
                            if (++this.toggle == 2) {
                                this.toggle = 0;
                            }
                        }
                        // While swinging, the net keeps its position and speed, since keyPressed
                        // zeroed them when the swing started.
                        if (!this.player.swinging) {
                            byte keyLeft = this.keyStates[4];
                            byte keyRight = this.keyStates[6];
                            byte keyUp = this.keyStates[2];
                            byte keyDown = this.keyStates[8];
                            GameState state = this.player;
                            // keys accelerate by a fixed step; releasing them slows down by the combo rate
                            if (keyLeft != 0) {
                                // Each frame with a key held adds 128 (half a pixel) of speed, up
                                // to 2304, which is 9 px per frame. Left wins over right, and up
                                // over down.
                                state.dx -= 128;
                                if (state.dx < -2304) {
                                    state.dx = -2304;
                                }
                            } else if (keyRight != 0) {
                                state.dx += 128;
                                if (state.dx > 2304) {
                                    state.dx = 2304;
                                }
                            }
                            if (keyUp != 0) {
                                state.dy -= 128;
                                if (state.dy < -2304) {
                                    state.dy = -2304;
                                }
                            } else if (keyDown != 0) {
                                state.dy += 128;
                                if (state.dy > 2304) {
                                    state.dy = 2304;
                                }
                            }
                            // Friction only applies on an axis with no key held, and it stops at 0
                            // instead of reversing direction.
                            if (keyLeft + keyRight == 0) {
                                if (state.dx < 0) {
                                    state.dx = state.dx + state.friction;
                                    if (state.dx > 0) {
                                        state.dx = 0;
                                    }
                                } else if (state.dx > 0) {
                                    state.dx = state.dx - state.friction;
                                    if (state.dx < 0) {
                                        state.dx = 0;
                                    }
                                }
                            }
                            if (keyUp + keyDown == 0) {
                                if (state.dy < 0) {
                                    state.dy = state.dy + state.friction;
                                    if (state.dy > 0) {
                                        state.dy = 0;
                                    }
                                } else if (state.dy > 0) {
                                    state.dy = state.dy - state.friction;
                                    if (state.dy < 0) {
                                        state.dy = 0;
                                    }
                                }
                            }
                            // Apply the speed, then keep the net between 11 px from the top (2816
                            // = 11 << 8) and screenHeight - height from the bottom. Shift binds
                            // looser than minus, so the bottom limit is (screenHeight - height) <<
                            // 8.
                            state.x += state.dx;
                            state.y += state.dy;
                            int netY;
                            if ((netY = state.y >> 8) < 11) {
                                state.y = 2816;
                                state.dy = 0;
                            } else if (netY > screenHeight - state.height) {
                                state.y = screenHeight - state.height << 8;
                                state.dy = 0;
                            }
                        }
                        // The net stays within 11 px of either side. Pushing against a side
                        // scrolls the world instead by the speed in whole pixels, 9 px per frame
                        // at full speed, clamped to 0 to worldWidth - screenWidth.
                        this.atEdge = false;
                        int playerX = this.player.x >> 8;
                        int rightLimit = screenWidth - 11;
                        if (playerX >= rightLimit) {
                            this.atEdge = true;
                            if (this.scrollX < worldWidth - screenWidth) {
                                this.scrollX += this.player.dx >> 8;
                            }
                            if (this.scrollX > worldWidth - screenWidth) {
                                this.scrollX = worldWidth - screenWidth;
                            }
                            this.player.x = rightLimit << 8;
                        } else if (playerX <= 11) {
                            this.atEdge = true;
                            if (this.scrollX > 0) {
                                this.scrollX += this.player.dx >> 8;
                            }
                            if (this.scrollX <= 0) {
                                this.scrollX = 0;
                            }
                            this.player.x = 2816;
                        }
                        this.updateFlies();
                        this.updatePlayerTarget();
                    }
                    break;
                } else if (phase == 4) {
                    // The escaping flies keep moving. After 4 s the level is lost: one life is
                    // taken and the results are shown without the perfect mark.
                    this.updateFlies();
                    if (now - this.nextTime > 4000L) {
                        this.nextTime = now;
                        --this.lives;
                        this.perfect = false;
                        phase = 3;
                    }
                    break;
                } else if (phase == 3) {
                    // Results: 1 s after entry, the bonus count starts and loops track 6. Then
                    // every 300 ms 10 s of remaining time becomes one bonus point. For example,
                    // 35000 ms gives 3 points (25000, 15000, 5000), then the next step drops below
                    // zero and timeLeft is set to 0.
                    if (this.bonusPhase) {
                        if (now - this.nextTime > 300L) {
                            if ((timeLeft = timeLeft - 10000) >= 0) {
                                ++this.bonusCount;
                                this.nextTime = now;
                            } else {
                                // nextTime is set to 0 when the count ends, so the end sound plays
                                // only once. Later frames keep landing in this branch with
                                // nextTime already 0, and keyPressed's 3 s wait passes at once.
                                if (this.nextTime != 0L) {
                                    this.midlet.music.play(7, 1);
                                }
                                timeLeft = 0;
                                this.nextTime = 0L;
                            }
                        }
                    } else if (now - this.nextTime > 1000L) {
                        this.midlet.music.play(6, -1);
                        this.bonusPhase = true;
                    }
                    break;
                } else {
                    break;
                }
            }
        default:
            return;
        }
        needsRepaint = true;
    }

    /**
     * Steps every entity that is not grounded, because a caught fly only plays its catch effect,
     * driven by drawEntity. It also steps every live popup.
     */
    private void updateFlies() {
        int i;
        for (i = 0; i < this.flyCount + this.catchCount; ++i) {
            if (!this.flies[i].grounded) {
                this.flies[i].step();
            }
        }
        for (i = 0; i < this.popups.length; i++) {
            if (this.popups[i].alive) {
                this.popups[i].step();
            }
        }
    }

    /**
     * Drops references to the level images and runs the garbage collector; with false it does
     * nothing.
     */
    private void releaseImages(boolean release) {
        if (release) {
            this.foregroundImages = null;
            this.cloudImage = null;
            this.catchImage = null;
            this.hudImage = null;
            this.hudIcon = null;
            this.badgeImages = null;
            this.sceneImages = null;
            this.groundImage = null;
            this.floorTile = null;
            this.playerImages = null;
            this.playerHighlights = null;
            System.gc();
        }
    }

    /**
     * Loads the images the current level needs and drops those it does not. The loading banner is
     * painted first, synchronously. The shared images load once, the scene images on every call,
     * and the catchable images only for the ids and letters present. Past the last level it loads
     * the ending screen instead.
     */
    private void loadLevelImages() {
        int scene;
        this.loading = true;
        needsRepaint = true;
        this.repaint();
        this.serviceRepaints();
        this.messageImage = null;
        // All portraits except the selected one are dropped, because only it is still drawn, in
        // the HUD.
        for (int i = 0; i < 4; i++) {
            if (i != this.selectedCharacter) {
                this.characterImages[i] = null;
            }
        }
        System.gc();
        // Past the last level: prepare the ending screen, wrap one of two texts depending on
        // whether character 0 was played, and switch to phase 5.
        if (level == this.levelTable.length) {
            this.floorTile = GameUtils.loadImage(null, "tiB");
            this.groundImage = GameUtils.loadImage(null, "go");
            int introIndex = this.selectedCharacter == 0 ? 0 : 1;
            this.midlet.game.wrapText(this.midlet.game.intros[introIndex], screenWidth - 2 * this.titleLayout[1], 8);
            this.nextTime = now;
            phase = 5;
            this.loading = false;
            return;
        }
        if (this.foregroundImages == null) {
            this.foregroundImages = new Image[3];
            this.foregroundImages[0] = GameUtils.loadImage(this.imagePrefix, "m1");
            this.foregroundImages[1] = GameUtils.loadImage(this.imagePrefix, "m2");
            this.foregroundImages[2] = GameUtils.loadImage(this.imagePrefix, "m3");
            GameUtils.init();
        }
        if (this.cloudImage == null) {
            this.cloudImage = GameUtils.loadImage(null, "cl");
        }
        if (this.catchImage == null) {
            this.catchImage = GameUtils.loadImage(null, "bl");
        }
        if (this.hudImage == null) {
            this.hudImage = GameUtils.loadImage(null, "hdbg");
        }
        // Clamps entries 2 and 3 of Ball.startRange to 0 and to the row above the HUD minus the
        // first fly baseline.
        if (Ball.startRange[2] < 0) {
            Ball.startRange[2] = 0;
        }
        int hudTop = screenHeight - this.hudImage.getHeight() - this.spriteBaseY[0];
        if (Ball.startRange[3] > hudTop) {
            Ball.startRange[3] = hudTop;
        }
        if (this.hudIcon == null) {
            this.hudIcon = GameUtils.loadImage(null, "hdi");
        }
        if (this.badgeImages == null) {
            this.badgeImages = new Image[2];
            this.badgeImages[0] = GameUtils.loadImage(null, "ok");
            this.badgeImages[1] = GameUtils.loadImage(null, "supr");
        }
        if (this.sceneImages == null) {
            this.sceneImages = new Image[10];
            this.sceneImages[1] = GameUtils.loadImage(null, "krzk");
        }
        // Each of the three scenes fills sceneImages slots 0 and 2 to 9 with its own art, with
        // slot 1 shared, and picks its own floor tile. Scene 1 has no ground strip.
        if ((scene = currentScene()) == 0) {
            this.groundImage = GameUtils.loadImage(null, "ch1");
            this.floorTile = GameUtils.loadImage(null, "tiB");
            this.sceneImages[0] = GameUtils.loadImage(null, "k1");
            this.sceneImages[2] = GameUtils.loadImage(null, "lawka");
            this.sceneImages[3] = null;
            this.sceneImages[4] = GameUtils.loadImage(null, "skool");
            this.sceneImages[5] = GameUtils.loadImage(null, "bu4");
            this.sceneImages[6] = GameUtils.loadImage(null, "bu2");
            this.sceneImages[7] = GameUtils.loadImage(null, "bu3");
            this.sceneImages[8] = GameUtils.loadImage(null, "pl1");
            this.sceneImages[9] = GameUtils.loadImage(null, "pl2");
        } else if (scene == 1) {
            this.groundImage = null;
            this.floorTile = GameUtils.loadImage(null, "tiC");
            this.sceneImages[0] = GameUtils.loadImage(null, "br1");
            this.sceneImages[2] = GameUtils.loadImage(null, "drzw");
            this.sceneImages[3] = GameUtils.loadImage(null, "ko1");
            this.sceneImages[4] = GameUtils.loadImage(null, "gr2");
            this.sceneImages[5] = GameUtils.loadImage(null, "gr3");
            this.sceneImages[6] = GameUtils.loadImage(null, "gr4");
            this.sceneImages[8] = GameUtils.loadImage(null, "br2");
            this.sceneImages[9] = GameUtils.loadImage(null, "ko2");
        } else if (scene == 2) {
            this.groundImage = GameUtils.loadImage(null, "ch1");
            this.floorTile = GameUtils.loadImage(null, "tiJ");
            this.sceneImages[0] = GameUtils.loadImage(null, "sciek");
            this.sceneImages[2] = GameUtils.loadImage(null, "lawka");
            this.sceneImages[3] = GameUtils.loadImage(null, "jablonka");
            this.sceneImages[4] = GameUtils.loadImage(null, "bu4");
            this.sceneImages[5] = null;
            this.sceneImages[6] = GameUtils.loadImage(null, "bu2");
            this.sceneImages[7] = GameUtils.loadImage(null, "bu3");
            this.sceneImages[8] = GameUtils.loadImage(null, "tv");
            this.sceneImages[9] = null;
        }
        if (this.playerImages == null) {
            this.playerImages = new Image[10];
            this.playerHighlights = new Image[8];
        }
        if (this.playerIds == null) {
            this.playerImages[0] = null;
            this.playerImages[1] = null;
            this.playerImages[2] = null;
            this.playerImages[3] = null;
            this.playerHighlights[0] = null;
            this.playerHighlights[1] = null;
            this.playerHighlights[2] = null;
            this.playerHighlights[3] = null;
        } else {
            // The images of character catchables (body and part sheet) are loaded only if that id
            // appears in playerIds; otherwise both are dropped to save memory.
            if (containsValue(this.playerIds, 0)) {
                this.playerImages[0] = this.playerImages[0] == null ? GameUtils.loadImage(null, "p1b") : this.playerImages[0];
                this.playerHighlights[0] = this.playerHighlights[0] == null ? GameUtils.loadImage(null, "p1r") : this.playerHighlights[0];
            } else {
                this.playerImages[0] = null;
                this.playerHighlights[0] = null;
            }
            if (containsValue(this.playerIds, 1)) {
                this.playerImages[1] = this.playerImages[1] == null ? GameUtils.loadImage(null, "p2b") : this.playerImages[1];
                this.playerHighlights[1] = this.playerHighlights[1] == null ? GameUtils.loadImage(null, "p2r") : this.playerHighlights[1];
            } else {
                this.playerImages[1] = null;
                this.playerHighlights[1] = null;
            }
            if (containsValue(this.playerIds, 2)) {
                this.playerImages[2] = this.playerImages[2] == null ? GameUtils.loadImage(null, "p3b") : this.playerImages[2];
                this.playerHighlights[2] = this.playerHighlights[2] == null ? GameUtils.loadImage(null, "p3r") : this.playerHighlights[2];
            } else {
                this.playerImages[2] = null;
                this.playerHighlights[2] = null;
            }
            if (containsValue(this.playerIds, 3)) {
                this.playerImages[3] = this.playerImages[3] == null ? GameUtils.loadImage(null, "p4b") : this.playerImages[3];
                this.playerHighlights[3] = this.playerHighlights[3] == null ? GameUtils.loadImage(null, "p4r") : this.playerHighlights[3];
            } else {
                this.playerImages[3] = null;
                this.playerHighlights[3] = null;
            }
        }
        // Extra catchables with stages 4 to 7 follow the F, H, M and P flags in the same way.
        if (this.extraSlots[0] != -1) {
            this.playerImages[4] = this.playerImages[4] == null ? GameUtils.loadImage(null, "p5b") : this.playerImages[4];
            this.playerHighlights[4] = this.playerHighlights[4] == null ? GameUtils.loadImage(null, "p5r") : this.playerHighlights[4];
        } else {
            this.playerImages[4] = null;
            this.playerHighlights[4] = null;
        }
        if (this.extraSlots[1] != -1) {
            this.playerImages[5] = this.playerImages[5] == null ? GameUtils.loadImage(null, "p6b") : this.playerImages[5];
            this.playerHighlights[5] = this.playerHighlights[5] == null ? GameUtils.loadImage(null, "p6r") : this.playerHighlights[5];
        } else {
            this.playerImages[5] = null;
            this.playerHighlights[5] = null;
        }
        if (this.extraSlots[2] != -1) {
            this.playerImages[6] = this.playerImages[6] == null ? GameUtils.loadImage(null, "p7b") : this.playerImages[6];
            this.playerHighlights[6] = this.playerHighlights[6] == null ? GameUtils.loadImage(null, "p7r") : this.playerHighlights[6];
        } else {
            this.playerImages[6] = null;
            this.playerHighlights[6] = null;
        }
        if (this.extraSlots[3] != -1) {
            this.playerImages[7] = this.playerImages[7] == null ? GameUtils.loadImage(null, "p8b") : this.playerImages[7];
            this.playerHighlights[7] = this.playerHighlights[7] == null ? GameUtils.loadImage(null, "p8r") : this.playerHighlights[7];
        } else {
            this.playerImages[7] = null;
            this.playerHighlights[7] = null;
        }
        // Only the clock image in use (p9 for stage 8, p10 for stage 9) is kept, and the other is
        // dropped.
        int clearIndex;
        if (this.clockStage == 8) {
            clearIndex = 9;
        } else {
            clearIndex = 8;
        }
        this.playerImages[this.clockStage] = this.playerImages[this.clockStage] == null ? GameUtils.loadImage(null, new StringBuffer().append("p").append(this.clockStage + 1).toString()) : this.playerImages[this.clockStage];
        this.playerImages[clearIndex] = null;
        System.gc();
        this.loading = false;
    }

    /**
     * Linear search used to decide which character images a level needs.
     */
    private static boolean containsValue(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers the rectangle with copies of tileImage, clipping to it when it is smaller than the
     * screen and restoring a full-screen clip afterwards. Counts are rounded up, for example a
     * 170-px width with 16-px tiles needs 11 columns. The tile width is used for both axes, so the
     * tile is treated as square.
     */
    public final void fillTiled(int x, int y, int w, int h) {
        int clipped = 0;
        if (x > 0 || y > 0 || w < screenWidth || h < screenHeight) {
            clipped = 1;
            this.currentGraphics.setClip(x, y, w, h);
        }
        int width = this.tileImage.getWidth();
        int cols;
        if ((cols = w / width) * width < w) {
            ++cols;
        }
        int rows;
        if ((rows = h / width) * width < h) {
            ++rows;
        }
        for (int row = 0; row < rows; row++) {
            int cx = x;
            for (int col = 0; col < cols; col++) {
                this.currentGraphics.drawImage(this.tileImage, cx, y, 0);
                cx += width;
            }
            y += width;
        }
        if (clipped != 0) {
            this.currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the frame for the current screen and phase into currentGraphics. Most in-game overlay
     * screens first draw the scene or HUD and then cover it with the tiled overlay before their
     * text. The loading banner is drawn last so it covers everything.
     */
    private void drawScene(Graphics graphics) {
        this.currentGraphics = graphics;
        switch (screen) {
        case 1:
            // Splash: a white fill (0xFFFFFF) with the current image centred using anchor 3
            // (HCENTER|VCENTER).
            this.currentGraphics.setColor(16777215);
            this.currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.messageImage != null) {
                this.currentGraphics.drawImage(this.messageImage, centerX, centerY, 3);
            }
            break;
        case 3:
            if (this.messageImage != null) {
                this.currentGraphics.drawImage(this.messageImage, 0, 0, 20);
            }
            // Character picker: four rows of portrait and name. The selected row jitters by a
            // random 0 or 1 pixel each frame.
            if (phase == 100) {
                this.fillTiled(0, 0, screenWidth, screenHeight);
                int titleY = this.textLayout[0];
                font.drawString(this.currentGraphics, "gram jako:", 0, centerX, titleY, 17, false);
                titleY += this.textLayout[1];
                int rowX = this.textLayout[2];
                String label = "";
                for (int character = 0; character < 4; character++) {
                    boolean selected = this.selectedCharacter == character;
                    switch (character) {
                    case 0:
                        label = "czesio";
                        break;
                    case 1:
                        label = "anusiak";
                        break;
                    case 2:
                        label = "konieczko";
                        break;
                    case 3:
                        label = "maślana";
                    }
                    int jitterY;
		    int jitterX;
		 
		    if (selected) {
                        jitterY = GameUtils.randomInRange(0, 1);
                        jitterX = GameUtils.randomInRange(0, 1);
                    } else {
                        jitterX = 0;
                        jitterY = 0;

		    }
                    int visible = 1;
		    // Once a choice is confirmed, only the chosen row is drawn, but every row still
		    // advances titleY so the chosen one keeps its place.
		    if (this.nextTime != Long.MAX_VALUE && character != this.selectedCharacter) {
                        visible = 0;
                    }
                    if (visible != 0) {
                        this.drawSprite(rowX + jitterX, titleY + jitterY, this.characterImages[character], 0, 20);
                        font.drawString(this.currentGraphics, label, 0, rowX + this.textLayout[4], titleY + this.characterImages[character].getHeight() / 2, 6, selected);
                    }
                    titleY += this.characterImages[character].getHeight() + this.textLayout[3];
                }
                int baseY = this.menu.baseY;
                font.drawString(this.currentGraphics, this.backLabel, 0, screenWidth - 2, baseY, 24, false);
                break;
            }
                this.menu.paint(this.currentGraphics);
                break;
        case 4:
            if (phase == 11) {
                this.drawBackground();
                this.fillTiled(0, 0, screenWidth, screenHeight);
                int storyY = this.storyLayout[0];
                // The story is clipped to linesPerPage - 1 lines and drawn scrollOffset pixels
                // higher. The extra wrapped line slides in under the clip edge for a smooth
                // scroll.
                this.currentGraphics.setClip(0, storyY, screenWidth, font.glyphHeight * (this.linesPerPage - 1));
                this.drawWrapped(this.storyText, this.storyLayout[1], storyY - this.scrollOffset, 0);
                break;
            }
                if (phase == 1) {
                    this.drawBackground();
                    this.drawHud();
                    this.fillTiled(0, 0, screenWidth, screenHeight);
                    // Countdown: the level number (level + 1) and "... n ..." or "start!" above
                    // the bottom margin, over the dimmed scene.
                    font.drawString(this.currentGraphics, new StringBuffer().append("poziom   ").append(level + 1).toString(), 0, centerX, screenHeight - this.bottomMargin - 2 * font.glyphHeight, 17, false);
                    this.statusText = this.countdown == 0 ? "start!" : new StringBuffer().append("... ").append(this.countdown).append(" ...").toString();
                    font.drawString(this.currentGraphics, this.statusText, 0, centerX, screenHeight - this.bottomMargin, 17, false);
                    break;
                }
                if (phase == 2) {
                    this.drawBackground();
                    this.drawFlies(true);
                    this.drawPlayer();
                   if (this.caughtCount == this.flyCount) {
                        font.drawString(this.currentGraphics, "świetnie!", 0, centerX, screenHeight - this.bottomMargin, 17, false);
                    }

                    this.drawHud();
                    break;
                }
                if (phase == 3) {
                    this.drawBackground();
                    this.fillTiled(0, 0, screenWidth, screenHeight);
                    int resultsY = this.resultsLayout[0];
                    font.drawString(this.currentGraphics, "wyniki:", 0, centerX, resultsY - 30, 17, false);
                    font.drawString(this.currentGraphics, "złapane", 0, 20, resultsY, 20, false);
                    this.drawFrame(this.resultsLayout[2], resultsY, this.hudIcon, 0, 2, iconRegions);
                    font.drawString(this.currentGraphics, new StringBuffer().append("").append(this.caughtCount).toString(), 0, this.resultsLayout[2] + 20, resultsY, 20, false);
                    int rowY = resultsY + this.resultsLayout[1];
                    this.drawFrame(this.resultsLayout[2], rowY - 5, this.hudIcon, 0, 0, iconRegions);
                    this.drawTime(this.resultsLayout[2] + 20, rowY);
                    int bonusY = rowY + this.resultsLayout[1];
                    font.drawString(this.currentGraphics, "bonus", 0, 20, bonusY, 20, false);
                    this.drawFrame(this.resultsLayout[2], bonusY, this.hudIcon, 0, 2, iconRegions);
                    font.drawString(this.currentGraphics, new StringBuffer().append("").append(this.bonusCount).toString(), 0, this.resultsLayout[2] + 20, bonusY, 20, false);
                    int totalY = bonusY + this.resultsLayout[1];
                    font.drawString(this.currentGraphics, "łącznie", 0, 20, totalY, 20, false);
                    this.drawFrame(this.resultsLayout[2], totalY, this.hudIcon, 0, 2, iconRegions);
                    // The total shown is the banked score plus this level's catches and bonus,
                    // since totalScore is only updated when the results are confirmed.
                    font.drawString(this.currentGraphics, new StringBuffer().append("").append(this.totalScore + this.caughtCount + this.bonusCount).toString(), 0, this.resultsLayout[2] + 20, totalY, 20, false);
                    break;
                }
                if (phase == 4) {
                    this.drawBackground();
                    this.drawFlies(false);
                    this.drawHud();
                    this.fillTiled(0, 0, screenWidth, screenHeight);
                    font.drawString(this.currentGraphics, "czas upłynął!", 0, centerX, screenHeight - this.bottomMargin - 2 * font.glyphHeight, 17, false);
                    font.drawString(this.currentGraphics, "spróbuj ponownie", 0, centerX, screenHeight - this.bottomMargin, 17, false);
                    break;
                }
                if (phase == 5) {
                    // Ending: fills the screen with floor tiles and the ground image, then the
                    // overlay and the wrapped ending text.
                    int tileW = this.floorTile.getWidth();
                    int tileH = this.floorTile.getHeight();
                    int cols = screenWidth / tileW + 1;
                    int rows = screenHeight / tileH + 1;
                    int y = 0;
                    for (int row = 0; row < rows; row++) {
                        int x = 0;
                        for (int col = 0; col <= cols; col++) {
                            this.currentGraphics.drawImage(this.floorTile, x, y, 20);
                            x += tileW;
                        }
                        y += tileH;
                    }
                    this.currentGraphics.drawImage(this.groundImage, 0, screenHeight - this.groundImage.getHeight(), 20);
                    this.midlet.game.fillTiled(0, 0, screenWidth, screenHeight);
                    int introIndex = this.selectedCharacter == 0 ? 0 : 1;
                    this.drawWrapped(this.intros[introIndex], this.titleLayout[1], this.titleLayout[0], 20);
                }
                break;
            default:
                break;
        }
        // Drawn after the screen content so the banner covers it. loadLevelImages shows it before
        // its slow loads.
        if (this.loading) {
            this.fillTiled(0, 0, screenWidth, screenHeight);
            int midY = screenHeight / 2;
            this.currentGraphics.setColor(2236962);
            this.currentGraphics.fillRect(0, midY - 6, screenWidth, font.glyphHeight + 12);
            font.drawString(this.currentGraphics, this.loadingText, 0, centerX, midY, 17, false);
            return;
        }
    }

    /**
     * Centres the HUD image at the bottom and places its items by hudOffsets: blinking time icon,
     * time, portrait, lives, fly icon and flies still free.
     */
    private void drawHud() {
        int hudX = (screenWidth - this.hudImage.getWidth()) / 2;
        this.drawSprite(hudX, screenHeight - this.hudImage.getHeight(), this.hudImage, 0, 20);
        this.drawFrame(hudX + this.hudOffsets[0], screenHeight - this.hudOffsets[1], this.hudIcon, 0, this.toggle, iconRegions);
        this.drawTime(hudX + this.hudOffsets[2], screenHeight - this.hudOffsets[3]);
        // Anchor 0 here is the default TOP|LEFT.
        this.drawSprite(hudX + this.hudOffsets[4], screenHeight - this.hudImage.getHeight() - this.hudOffsets[5], this.characterImages[this.selectedCharacter], 0, 0);
        font.drawString(this.currentGraphics, new StringBuffer().append("").append(this.lives).toString(), 0, hudX + this.hudOffsets[6], screenHeight - this.hudOffsets[7], 24, false);
        this.drawFrame(hudX + this.hudOffsets[8], screenHeight - this.hudOffsets[9], this.hudIcon, 0, 2, iconRegions);
        font.drawString(this.currentGraphics, new StringBuffer().append("").append(this.flyCount - this.caughtCount).toString(), 0, hudX + this.hudOffsets[10], screenHeight - this.hudOffsets[11], 24, false);
    }

    /**
     * Formats timeLeft as m:ss. For example, 83450 ms shows "1:23". Negative times within the last
     * minute show "0:00", because division truncates toward zero and negative seconds are clamped.
     */
    private void drawTime(int x, int y) {
        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        if (minutes == 0 && seconds <= 0) {
            seconds = 0;
        }
        String s = seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString();
        font.drawString(this.currentGraphics, new StringBuffer().append(minutes).append(":").append(s).toString(), 0, x, y, 20, false);
    }

    /**
     * Levels move through the three scenes in blocks of three: levels 0 to 2 scene 0, 3 to 5 scene
     * 1, 6 to 8 scene 2, 9 to 11 scene 0 again, the same as (level / 3) % 3.
     */
    static int currentScene() {
        int scene;
        if ((scene = level / 3) > 2) {
            scene %= 3;
        }
        return scene;
    }

    /**
     * Draws the sky above groundY, the scrolling ground strip, back scenery, floor tiles, three
     * horizon lines, then front scenery. The order decides what overlaps what.
     */
    private void drawBackground() {
        int stripY = groundY - stripHeight;
        int scene;
        if ((scene = currentScene()) != 0 && scene != 2) {
            if (scene == 1) {
                this.currentGraphics.setColor(2894901);
            }
        } else {
            this.currentGraphics.setColor(10066346);
        }
        this.currentGraphics.fillRect(0, 0, screenWidth, groundY);
        int tileW = this.floorTile.getWidth();
        int tileH = this.floorTile.getHeight();
        int cols = screenWidth / tileW + 1;
        int rows = (screenHeight - groundY) / tileH + 1;
        int i;
        if (this.groundImage != null) {
            this.currentGraphics.setColor(13421772);
            this.currentGraphics.fillRect(0, stripY, screenWidth, stripHeight);
            int stripW = this.groundImage.getWidth();
            int variant;
            int modulo;
            // The two strip regions alternate along the world. scrollX modulo twice the strip
            // width picks the first one, so the pattern does not jump while scrolling. With a
            // strip width of 88 and scrollX 100, drawing starts with region 1 at x -12.
            variant = (modulo = scrollX % (stripW << 1)) >= stripW ? 1 : 0;
            int x = -(this.scrollX % stripW);
            while (x < screenWidth) {
                this.drawFrame(x, stripY - this.tileOffsets[(variant << 2) + 3], this.groundImage, 0, variant, tileOffsets);
                x += stripW;
                if (++variant > 1) {
                    variant = 0;
                }
            }
        }
        int rowY = stripY + stripHeight;
        for (i = 0; i < this.scenery.length; ++i) {
            Layout layout;
            if ((layout = this.scenery[i]).layer == 0) {
                this.drawSprite(layout.x - this.scrollX, layout.y, this.sceneImages[layout.image], layout.transform, 20);
            }
        }
        for (int row = 0; row < rows; row++) {
            // The floor starts between 0 and one tile width to the left, and cols + 1 tiles per
            // row cover that partial tile.
            int tx = -this.scrollX % tileW;
            for (int col = 0; col <= cols; col++) {
                this.currentGraphics.drawImage(this.floorTile, tx, rowY, 20);
                tx += tileW;
            }
            rowY += tileH;
        }
        this.currentGraphics.setColor(0);
        this.currentGraphics.drawLine(0, groundY, screenWidth, groundY);
        this.currentGraphics.setColor(5592405);
        this.currentGraphics.drawLine(0, groundY + 1, screenWidth, groundY + 1);
        this.currentGraphics.setColor(7829367);
        this.currentGraphics.drawLine(0, groundY + 2, screenWidth, groundY + 2);
        for (i = 0; i < this.scenery.length; i++) {
            Layout layout;
            if ((layout = this.scenery[i]).layer > 0) {
                this.drawSprite(layout.x - this.scrollX, layout.y, this.sceneImages[layout.image], layout.transform, 20);
            }
        }
    }

    /**
     * Draws the flies, the catchables only when withCatches is set (the time-up screen hides
     * them), and then every live popup. A popup's stage picks its look: 2 and 3 are fixed time
     * texts, 10 and 11 badge images, and 1000 and up a dialogue line.
     */
    private void drawFlies(boolean withCatches) {
        int i;
        for (i = 0; i < this.flyCount; i++) {
            this.drawEntity(this.flies[i]);
        }
        if (withCatches) {
            for (i = 0; i < this.catchCount; ++i) {
                this.drawEntity(this.flies[this.flyCount + i]);
            }
        }
        for (i = 0; i < this.popups.length; i++) {
            Ball ball;
            if ((ball = this.popups[i]).alive) {
                int screenX = ball.getX() - this.scrollX;
                int screenY = ball.getY();
                // Stages 0 and 1 draw nothing, so popups spawned with those kinds and no dialogue
                // stay invisible.
                if (ball.stage != 1) {
                    if (ball.stage == 2) {
                        font.drawString(this.currentGraphics, "-10 sekund", 0, centerX, screenY, 17, false);
                    } else if (ball.stage == 3) {
                        font.drawString(this.currentGraphics, "+20 sekund", 0, centerX, screenY, 17, false);
                    } else if (ball.stage >= 10 && ball.stage < 100) {
                        Image image = this.badgeImages[ball.stage - 10];
                        this.drawSprite(screenX - image.getWidth() / 2, screenY, image, 0, 20);
                    } else if (ball.stage >= 1000) {
                        // stage encodes (group + 1) * 1000 + category * 100 + line
                        int group = ball.stage / 1000 - 1;
                        int code;
                        int line = (code = ball.stage % 1000) % 100;
                        int category = (code - line) / 100;
                        String s = this.dialogues[group][category][line];
                        int end = -1;
                        do {
                            int start = end + 1;
                            // Code 94 is '^'. Each piece up to the next '^' goes on its own row,
                            // centred on the screen.
                            if ((end = s.indexOf(94, start)) == -1) {
                                end = s.length();
                            }
                            font.drawString(this.currentGraphics, s.substring(start, end), 0, centerX, screenY, 17, false);
                            screenY += font.glyphHeight;
                        } while (end != s.length());
                    }
                }
            }
        }
    }

    /**
     * Animates and draws the net. The idle net's hover frames alternate every 150 ms over a fly
     * and rest over a catchable. A swing steps through swingLength frames, 100 ms apart. When it
     * ends, the swing is resolved: a fly is caught, a clock adds 20 s, another catchable costs 10
     * s, and a miss spawns a popup.
     */
    private void drawPlayer() {
        int playerX;
        long currentTime = System.currentTimeMillis();
        if (this.player.target != -1) {
            if (this.flies[this.player.target].state == 2) {
                this.player.hoverFrame = 0;
            } else if (currentTime - this.player.hoverTime > 150L) {
                this.player.hoverTime = currentTime;
                ++this.player.hoverFrame;
                if (this.player.hoverFrame > 1) {
                    this.player.hoverFrame = 0;
                }
            }
        } else {
            this.player.hoverFrame = 0;
        }
        playerX = this.player.x >> 8;
        int playerY = this.player.y >> 8;
        if (this.player.swinging) {
            if (this.player.swingTime == -1L) {
                this.player.swingTime = currentTime;
                this.player.swingFrame = 0;
            } else if (currentTime - this.player.swingTime > 100L) {
                this.player.swingTime = currentTime;
                ++this.player.swingFrame;
                // The sound is picked on the second swing frame: slot 4 for a miss or a fly, 8 for
                // a clock, 5 for any other catchable.
                if (this.player.swingFrame == 1) {
                    if (this.player.target == -1) {
                        this.midlet.music.play(4, 1);
                    } else if (this.flies[this.player.target].state == 1) {
                        this.midlet.music.play(4, 1);
                    } else if (this.flies[this.player.target].stage >= 8) {
                        this.midlet.music.play(8, 1);
                    } else {
                        this.midlet.music.play(5, 1);
                    }
                }
                if (this.player.swingFrame >= this.player.swingLength) {
                    this.player.swinging = false;
                    this.player.swingTime = -1L;
                    this.player.swingFrame = this.player.swingLength - 1;
                    if (this.player.target != -1) {
                        Ball ball;
                        if ((ball = this.flies[this.player.target]).state == 1) {
                            // The fly is grounded and restarted on its catch effect. drawEntity
                            // finishes the catch later and counts it. The streak grows only if
                            // this catch came within comboWindow of the last one.
                            ball.grounded = true;
                            ball.reset(-1L, 3, 100);
                            ball.frame = 0;
                            if (now - this.lastCatchTime < this.comboWindow) {
                                ++this.streak;
                            } else {
                                this.streak = 0;
                            }
                            this.lastCatchTime = now;
                        } else if (ball.state == 2) {
                            if (ball.stage >= 8) {
                                // A clock adds 20 s to both the deadline and the display. The
                                // clock's timer records the new remaining time.
                                this.endTime += 20000;
                                timeLeft += 20000;
                                ball.timer = timeLeft;
                                this.spawnPopup(this.selectedCharacter, 3, 3);
                            } else {
                                // Hitting a character or extra catchable costs 10 s, also taken
                                // from the timer of the last entity slot, and ends the streak. Its
                                // popup speaks for the entity that was hit.
                                this.endTime += -10000;
                                timeLeft -= 10000;
                                this.flies[this.flyCount + this.catchCount - 1].timer += -10000;
                                this.spawnPopup(ball.stage, 0, 2);
                                this.streak = 0;
                            }
                        }
                        this.player.target = -1;
                    } else {
                        this.spawnPopup(this.selectedCharacter, 2, 0);
                    }
                }
            }
            // Swing drawing: swingFrame selects one six-value row of bubbleMotion. The second
            // piece's offset is added on top of the first, and a negative region means mirrored.
            for (int part = 0; part < 2; part++) {
                int motion = this.player.swingFrame * 6 + (part == 0 ? 0 : 3);
                playerX += this.bubbleMotion[motion + 1];
                playerY += this.bubbleMotion[motion + 2];
                int region;
                int transform;
		if ((region = this.bubbleMotion[motion]) < 0) {
                    region = -region;
                    transform = this.mirror;
                } else {
                    transform = 0;
                }
                this.drawFrame(playerX, playerY, this.cloudImage, transform, region, this.bubbleRegions);
            }
            return;
        }
        // Idle net: region 5 or 6, centred on the player x. The lower copy is rotated 180 degrees
        // just below playerY and the upper copy drawn normally above it.
        int frameIndex = 5 + this.player.hoverFrame;
        int drawX = playerX - this.bubbleRegions[(frameIndex << 2) + 2] / 2;
        this.drawFrame(drawX, playerY - 1, this.cloudImage, this.rotation, frameIndex, this.bubbleRegions);
        this.drawFrame(drawX, playerY - this.bubbleRegions[(frameIndex << 2) + 3], this.cloudImage, 0, frameIndex, this.bubbleRegions);
    }

    /**
     * Sorts the catchables by y so they draw from top to bottom. Then, unless a swing is running,
     * it scans all entities from the last slot down and targets the first live, not grounded one
     * whose box contains the net point. Each entity checked clears the target first, so a target
     * only survives while it keeps containing the point.
     */
    private void updatePlayerTarget() {
        int swapped = 1;
        while (swapped != 0) {
            swapped = 0;
            for (int i = 0; i < this.catchCount - 1; i++) {
                Ball ball;
                if ((ball = this.flies[this.flyCount + i]).y > this.flies[this.flyCount + i + 1].y) {
                    this.flies[this.flyCount + i] = this.flies[this.flyCount + i + 1];
                    this.flies[this.flyCount + i + 1] = ball;
                    swapped = 1;
                }
            }
        }
        if (this.player.swinging) {
            return;
        }
        int playerX = this.player.x >> 8;
        int playerY = this.player.y >> 8;
        int hitRight = 0;
        int hitBottom = 0;
        int top;
        for (top = this.flyCount + this.catchCount - 1; top >= 0; top--) {
            Ball ball;
            if ((ball = this.flies[top]).alive && !ball.grounded) {
                int ballX = ball.getX() - this.scrollX;
                int ballY = ball.getY();
                if (ball.state == 1) {
                    // A fly's box is its current frame, shifted down by the baseline the same way
                    // drawEntity draws it.
                    ballY += this.spriteBaseY[ball.stage] - this.frameOffsets[ball.stage][(ball.frame << 2) + 3];
                    hitRight = ballX + this.frameOffsets[ball.stage][(ball.frame << 2) + 2];
                    hitBottom = ballY + this.frameOffsets[ball.stage][(ball.frame << 2) + 3];
                } else if (ball.state == 2) {
                    // Catchables are drawn from their bottom (anchor BOTTOM|LEFT), so the box
                    // reaches up by the image height. Clocks are also centred on their x.
                    if (ball.stage >= 8) {
                        int halfWidth = this.playerImages[ball.stage].getWidth() / 2;
                        hitRight = ballX + halfWidth;
                        ballX -= halfWidth;
                    } else {
                        hitRight = ballX + this.playerImages[ball.stage].getWidth();
                    }
                    hitBottom = ballY;
                    ballY -= this.playerImages[ball.stage].getHeight();
                }
                this.player.target = -1;
                if (playerX > ballX && playerX < hitRight && playerY > ballY && playerY < hitBottom) {
                    this.player.target = top;
                    return;
                }
            }
        }
    }

    /**
     * Spawns a popup 20 px above the net at its world position. A random roll can replace the
     * plain kind with a line from dialogues[group][index]. When a line is chosen, its code goes in
     * stage and the kind is kept in hits; otherwise stage is the kind.
     */
    private void spawnPopup(int group, int index, int kind) {
        int spawnStage = 0;
        int roll = 20;
        // Groups above 3 (the extra catchables) always try for a line; the playable characters
        // only when the roll is above 20. A category whose count is "0" never yields a line.
        if (group > 3) {
            roll = -1;
        }
        if (GameUtils.randomInRange(0, 40) > roll && (spawnStage = Integer.parseInt(this.dialogues[group][index][0])) > 0) {
            spawnStage = (group + 1) * 1000 + index * 100 + GameUtils.randomInRange(1, spawnStage);
        }
        int playerX = this.player.x >> 8;
        int playerY = this.player.y >> 8;
        int stageValue = spawnStage;
        int kindValue = kind;
        int spawnY = playerY;
        int spawnX = playerX;
        GameCanvas self = this;
        int slot;
        // Takes the first popup slot that is not alive.
        for (slot = 0; self.popups[slot].alive; slot++) {
        }
        Ball ball;
        (ball = self.popups[slot]).alive = true;
        ball.x = spawnX + self.scrollX << 8;
        ball.y = spawnY - 20 << 8;
        ball.restY = ball.y;
        ball.state = 3;
        ball.dy = 0;
        if (stageValue == 0) {
            ball.stage = kindValue;
            ball.hits = 0;
        } else {
            ball.stage = stageValue;
            ball.hits = kindValue;
        }
    }

    /**
     * Advances the entity's animation with tick and draws it by state. The position is read before
     * tick, so the entity is drawn where it stood at the start of the call. Flies face their
     * direction of travel and show the catch effect once grounded. Catchables draw their layer 1
     * parts, the body and then their layer 2 parts.
     */
    private void drawEntity(Ball ball) {
        long currentTime = System.currentTimeMillis();
        int screenX = ball.getX() - this.scrollX;
        int screenY = ball.getY();
        ball.tick(currentTime);
        if (!ball.alive) {
            return;
        }
        if (ball.state == 1) {
            if (!ball.grounded) {
                int transform = 0;
                if (ball.dx > 0) {
                    transform = this.mirror;
                }
                this.drawFrame(screenX, screenY + (this.spriteBaseY[ball.stage] - this.frameOffsets[ball.stage][(ball.frame << 2) + 3]), this.foregroundImages[ball.stage], transform, ball.frame, this.frameOffsets[ball.stage]);
                return;
            }
            this.drawFrame(screenX + this.catchOffsets[ball.frame][0], screenY + this.catchOffsets[ball.frame][1], this.catchImage, 0, ball.frame, this.catchRegions);
            // When a grounded fly's timer reads -1 after tick, the catch is complete: it is
            // counted, scored by streak (none, +1 with badge 10, or +2 with badge 11), and on the
            // last fly the 3 s wait before the results starts.
            if (ball.timer == -1L) {
                ball.alive = false;
                ball.grounded = false;
                ++this.caughtCount;
                if (this.caughtCount == this.flyCount) {
                    this.midlet.music.play(3, 1);
                }
		 if (this.streak == 0) {
                    this.spawnPopup(this.selectedCharacter, 1, 1);
                } else if (this.streak == 1) {
                    ++this.bonusCount;
                    this.spawnPopup(this.selectedCharacter, 1, 10);
                } else {
                    this.bonusCount += 2;
                    this.spawnPopup(this.selectedCharacter, 1, 11);
                }
                if (this.caughtCount == this.flyCount) {
                    this.nextTime = now;
                    return;
                }
            }
        } else if (ball.state == 2) {
            int transform = 0;
            // Stages up to 5 are mirrored when moving left; stages 6 and up keep one facing.
            if (ball.dx < 0 && ball.stage <= 5) {
                transform = this.mirror;
            }
            int frameCount = 0;
            if (ball.stage >= 8) {
                screenX -= this.playerImages[ball.stage].getWidth() / 2;
            } else {
                int offset = 0;
                frameCount = this.animationData[ball.stage][ball.frame].length >> 2;
                for (int part = 0; part < frameCount; ++part) {
                    if (this.animationData[ball.stage][ball.frame][offset] == 1) {
                        this.drawAnim(ball, screenX, screenY, transform, offset);
                    }
                    offset += 4;
                }
            }
            // Anchor 36 is BOTTOM|LEFT, so screenY is where the catchable stands. The parts use
            // the same x, already shifted for clocks.
            this.drawSprite(screenX, screenY, this.playerImages[ball.stage], transform, 36);
            if (ball.stage < 8) {
                int offset = 0;
                for (int part = 0; part < frameCount; ++part) {
                    if (this.animationData[ball.stage][ball.frame][offset] == 2) {
                        this.drawAnim(ball, screenX, screenY, transform, offset);
                    }
                    offset += 4;
                }
            }
        }
    }

    /**
     * Draws one body part of a catchable. Without mirroring it sits at x plus the part's x offset.
     * Mirrored, it is reflected across the body width: with body width 30, offset 8 and part width
     * 6 it lands at x + 16. In both cases it is raised above y by the part's y offset.
     */
    private void drawAnim(Ball ball, int x, int y, int transform, int offset) {

        int ax;
        int frame = ball.frame;
	int flipWidth = transform == 0 ? 0 : this.playerImages[ball.stage].getWidth();
	
        byte kind = this.animationData[ball.stage][frame][offset + 1];
        if (flipWidth == 0) {
            ax = x + this.animationData[ball.stage][frame][offset + 2];
        } else {
            int flipped;
            ax = (flipped = x + flipWidth - this.animationData[ball.stage][frame][offset + 2]) - this.partRegions[ball.stage][(kind << 2) + 2];
        }
        this.drawFrame(ax, y - this.animationData[ball.stage][frame][offset + 3], this.playerHighlights[ball.stage], transform, kind, this.partRegions[ball.stage]);
    }

    /**
     * Stops the music and opens the main menu on its first entry with a suspended game flagged.
     * releaseImages(false) keeps all level images, so a continue does not need to reload them.
     */
    private void pauseGame() {
        this.midlet.music.stop();
        this.releaseImages(false);
        this.menu.mainMenu.selected = 0;
        gameActive = true;
        this.setState(3);
    }

    /**
     * Turns key presses into state changes for the current screen and phase. Keys are compared by
     * absolute code: 49 to 57 are the number keys '1' to '9', and the small codes 1 to 7 are used
     * the same way throughout. Code 7 pauses in most in-game phases.
     */
    protected final synchronized void keyPressed(int key) {
        this.keyCode = key;
        int abs = Math.abs(this.keyCode);
        switch (screen) {
        case 1:
            // Any key skips the rest of the splash images and goes on to loading.
            this.messageImage = null;
            this.setState(2);
            return;
        case 2:
            return;
        case 3:
            if (phase == 100) {
                // Only before a choice is confirmed: up and down cycle through the four characters
                // with wrap-around. Fire confirms and stamps nextTime, which run uses to start 2 s
                // later. Code 7 sets phase 0 to leave the picker.
                if (this.nextTime == Long.MAX_VALUE) {
                    if (abs == 50 || abs == 1) {
                        if (--this.selectedCharacter < 0) {
                            this.selectedCharacter = 3;
                            return;
                        }
                    } else if (abs == 56 || abs == 2) {
                        if (++this.selectedCharacter > 3) {
                            this.selectedCharacter = 0;
                            return;
                        }
                    } else if (abs == 53 || abs == 5) {
                        this.midlet.music.play(8, 1);
                        this.nextTime = now;
                        return;
                    } else if (abs == 7) {
                        phase = 0;
                        this.nextTime = now;
                        return;
                    }
                }
            } else {
                this.menu.handleKey(key);
                return;
            }
            return;
        case 4:
            if (abs == 7 && !gameActive) {
                this.pauseGame();
                return;
            } else if (phase == 2) {
                // After the last fly is caught, movement and swing keys are ignored.
                if (this.caughtCount >= this.flyCount) {
                    return;
                } else {
                    if (abs == 50 || abs == 1) {
                        this.keyStates[2] = 1;
                        return;
                    } else if (abs == 56 || abs == 2) {
                        this.keyStates[8] = 1;
                        return;
                    } else if (abs == 52 || abs == 3) {
                        // Pressing left while still moving right against a scroll edge drops the
                        // speed to 0, so the turn is immediate.
                        if (this.player.dx > 0 && this.atEdge) {
                            this.player.dx = 0;
                        }
                        this.keyStates[4] = 1;
                        return;
                    } else if (abs == 54 || abs == 4) {
                        if (this.player.dx < 0 && this.atEdge) {
                            this.player.dx = 0;
                        }
                        this.keyStates[6] = 1;
                        return;
                    } else if (abs == 49) {
                        this.keyStates[2] = 1;
                        this.keyStates[4] = 1;
                        return;
                    } else if (abs == 51) {
                        this.keyStates[2] = 1;
                        this.keyStates[6] = 1;
                        return;
                    } else if (abs == 55) {
                        this.keyStates[8] = 1;
                        this.keyStates[4] = 1;
                        return;
                    } else if (abs == 57) {
                        this.keyStates[8] = 1;
                        this.keyStates[6] = 1;
                        return;
                    } else if (abs == 53 || abs == 5) {
                        // Starting a swing freezes the net and any targeted entity in place.
                        // updatePlayerTarget stops retargeting until the swing ends.
                        this.player.swinging = true;
                        this.player.dx = 0;
                        this.player.dy = 0;
                        if (this.player.target != -1) {
                            this.flies[this.player.target].dx = 0;
                            this.flies[this.player.target].dy = 0;
                            return;
                        }
                        break;
                    }
                    break;
                }
            } else if (phase == 4) {
                if (abs == 7) {
                    this.pauseGame();
                    return;
                }
                // On the time-up screen, fire skips the rest of the 4 s wait once 3 s have passed,
                // with the same penalty as the automatic path.
                if (abs == 53 || abs == 5) {
                    if (now - this.nextTime <= 3000L) {
                        return;
                    }
                    --this.lives;
                    this.nextTime = now;
                    this.perfect = false;
                    phase = 3;
                    return;
                }
                break;
            } else if (phase == 3) {
                if (abs == 7) {
                    this.pauseGame();
                    return;
                }
                // Results can be confirmed only after the bonus count has set timeLeft to 0 and 3
                // s have passed. The level's points are then banked, and only a perfect level
                // advances the level number.
                if (abs == 53 || abs == 5) {
                    if (now - this.nextTime <= 3000L) {
                        return;
                    }
                    if (timeLeft != 0) {
                        return;
                    }
                    this.totalScore += this.caughtCount + this.bonusCount;
                    if (this.perfect) {
                        ++level;
                    }
                    // With no lives left, the game ends through the score table. Past the last
                    // level, the ending is loaded. Otherwise the next or the same level is built
                    // and its countdown starts.
                    if (this.lives == 0) {
                        this.finishGame();
                        return;
                    }
                    if (level == this.levelTable.length) {
                        phase = 666;
                        this.releaseImages(true);
                        this.loadLevelImages();
                        return;
                    }
                    phase = 1;
                    this.loadLevel(false);
                    this.loadLevelImages();
                    return;
                }
                break;
            } else if (phase == 5) {
                if (abs == 53 || abs == 5) {
                    if (now - this.nextTime <= 3000L) {
                        return;
                    }
                    this.finishGame();
                    return;
                }
                break;
            } else if (phase == 11) {
                if (abs == 7) {
                    this.pauseGame();
                    return;
                }
                if (abs == 53 || abs == 5) {
                    this.scrollX = 0;
                    phase = 1;
                    this.startLevelPhase();
                    return;
                }
                break;
            }
        default:
            break;
        }
    }

    public final void wrapText(String text, int maxWidth, int linesPerPage) {
        int length = text.length();
        int width = 0;
        int lastSpace = 0;
        int lineStart = 0;
        this.linesPerPage = linesPerPage;
        lineCount = 0;
        // each entry keeps the line start in the high 16 bits and the line end in the low 16 bits
        for (int i = 0; i < length; i++) {
            char ch;
            if ((ch = text.charAt(i)) == '^') {
                this.lineBounds[lineCount++] = lineStart << 16 | i;
                lastSpace = i + 1;
                lineStart = i + 1;
                width = 0;
            } else {
                int glyph = font.charIndex(ch);
                int advance = glyph != 254 ? font.glyphWidths[glyph] : font.spaceWidth;
                if (font.glyphHeight == 12) {
                    ++advance;
                }
                if ((width += advance) >= maxWidth) {
                    // The loop restarts just past the last space (i++ follows), so the word that
                    // overflowed is measured again on the new line.
                    i = lastSpace;
                    this.lineBounds[lineCount++] = lineStart << 16 | i;
                    lineStart = lastSpace + 1;
                    width = 0;
                }
                if (ch == ' ') {
                    lastSpace = i;
                }
            }
        }
        this.lineBounds[lineCount++] = lineStart << 16 | length;
        lineIndex = 0;
        this.maxScroll = lineCount - this.linesPerPage;
        if (this.maxScroll < 0) {
            this.maxScroll = 0;
        }
    }

    /**
     * Draws up to linesPerPage wrapped lines from lineIndex on, one glyph height apart. Lines with
     * an equal start and end, such as those from "^^", are skipped but still take up space.
     */
    public final void drawWrapped(String text, int x, int y, int flags) {
        int visibleLines = lineCount;
        if (lineCount > this.linesPerPage) {
            visibleLines = this.linesPerPage;
        }
        // Flag 2 (VCENTER) centres the whole block on y: y moves up by half the block height and
        // each line is drawn with TOP (16) instead.
        if ((flags & 2) != 0) {
            y -= visibleLines * font.glyphHeight / 2;
            flags = flags & ~2 | 16;
        }
        for (int line = 0; line < visibleLines; line++) {
            int end = this.lineBounds[lineIndex + line] & '\uffff';
            int start;
            if ((start = this.lineBounds[lineIndex + line] >> 16 & '\uffff') != end) {
                font.drawString(this.currentGraphics, text.substring(start, end), 0, x, y, flags, false);
            }
            y += font.glyphHeight;
        }
    }

    /**
     * Ends a game. The name buffer is reset to the default, and the rank is found as the first row
     * of score table 0 whose score is below the total; ties go below the existing entry. A ranked
     * score opens name entry on that row; otherwise the main menu opens on entry 1.
     */
    private void finishGame() {
        this.menu.nameBuffer.delete(0, this.menu.nameBuffer.length());
        this.menu.nameBuffer.append(MenuScreen.defaultName);
        int rank;
        for (rank = 0; rank < this.menu.rowCount && this.totalScore <= this.menu.scores[0][rank]; rank++) {
        }
        if (rank < this.menu.rowCount) {
            this.menu.insertScore(0, this.totalScore, 0);
            this.menu.selectedRow = rank;
            this.menu.current = this.menu.scoreMenu;
            this.menu.cursor = 0;
            this.menu.charIndex = 0;
            this.menu.lastKeyTime = 0L;
        } else {
            this.menu.current = this.menu.mainMenu;
            this.menu.current.selected = 1;
        }
        this.setState(3);
    }
    // 254 marks a space; other results index the font's glyph table
    static int glyphIndex(int code) {
        switch ((char)code) {
        case ' ':
            code = 254;
            break;
        case '!':
            code = 6;
            break;
        case '%':
            code = 11;
            break;
        case '\'':
            code = 8;
            break;
        case '(':
        case '<':
            code = 9;
            break;
        case ')':
        case '>':
            code = 10;
            break;
        case '+':
            code = 3;
            break;
        case ',':
            code = 0;
            break;
        case '-':
            code = 2;
            break;
        case '.':
            code = 1;
            break;
        case '/':
            code = 7;
            break;
        case ':':
            code = 4;
            break;
        case '?':
            code = 5;
            break;
        case '"':
            code = 12;
            break;
        case 'ą':
            code = 13;
            break;
        case 'ć':
            code = 14;
            break;
        case 'ę':
            code = 15;
            break;
        case 'ł':
            code = 16;
            break;
        case 'ń':
            code = 17;
            break;
        case 'ó':
            code = 18;
            break;
        case 'ś':
            code = 19;
            break;
        case 'ż':
            code = 20;
            break;
        case 'ź':
            code = 21;

	    }
        return code;
    }
}
