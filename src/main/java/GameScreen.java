/*
 * Drives every screen of a mobile (MIDP) game from one object: render and handleKeyPressed both
 * switch on StageManager.cmdState. render also serves as the per-frame tick, so gameplay logic
 * (updateGame), typewriter text, the logo and ending animations, message timers and fades each
 * advance once per drawn frame. Entering a screen goes through loadScreen, which allocates that
 * screen's images and objects and then passes the state id to gameCore.setCommand; unloadScreen
 * releases them, and most screen changes pair the two calls. Level loading is spread over frames
 * by advanceLoading, and a fade armed by startFade finishes inside render, which calls
 * unloadScreen and loadScreen for nextState. Background music uses one static MMAPI player that
 * playMusic replaces and resumeMusic starts only while musicOn is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen {

    /**
     * Only 0 and 1 are used. Step 0 draws the yes/no prompt and step 1 the follow-up page over
     * exitBackground; key -7 at step 0 moves to step 1.
     */
    private byte exitStep;           // 退出确认步骤
    /**
     * The logo images are all loaded in loadScreen(0) and all set to null by unloadScreen(0);
     * drawLogo reads them only while cmdState is 0.
     */
    private Image logoG;
    private Image logoBackground;
    private Image logoText1;
    private Image logoText2;
    private Image logoDown;
    private Image logoMiddle;
    private Image logoUp;
    /**
     * Loaded when the exit prompt moves to step 1, after unloadScreen(4) has released the menu
     * images.
     */
    private Image exitBackground;
    /**
     * While set, render draws only the pause text and handleKeyPressed accepts only -5 or 53 to
     * clear it. Because render returns before anything else, fades, timers and game logic don't
     * advance while paused.
     */
    public boolean paused;
    public static LevelData statSheet;
    /**
     * Built in the constructor with a back reference to this screen. Every state change below goes
     * through its setCommand, and the level's entities are reached through it.
     */
    public StageManager gameCore;
    /**
     * Advanced one frame per game tick by updateGame.
     */
    public GuideHint guideHint;
    /**
     * Created at loading step 3. While open it takes every gameplay key and the HUD bars are
     * hidden.
     */
    public BattleMenu battleMenu; // 动作菜单
    /**
     * Holds 85 Effect objects created at loading step 4; unloadScreen(31) releases each one and
     * nulls the array, so the pool exists only between those two points.
     */
    public static Effect[] effectPool; // 特效池
    /**
     * Reader that loadScreen(5) uses to pull one entry out of a packed resource file; created once
     * in the constructor.
     */
    private static TextCodec resourceLoader;
    /**
     * Created at loading step 1 and released in unloadScreen(31); drawWorld draws it after the
     * enemies and before the player.
     */
    public ItemPickups itemPickups;
    /**
     * Built anew by openInfo and openInfoAt. render draws it in state 36, and handleKeyPressed
     * forwards only 53 and -5 to it.
     */
    private DialogBox dialog;
    /**
     * Written when -6 opens the system menu during play; -7 or the first system-menu entry hands
     * it back to setCommand.
     */
    private byte savedState = 0; // 打开系统菜单前的游戏阶段
    /**
     * True from startFade until the incoming half of the fade ends. While set, every key is
     * dropped, the loading screen stops calling advanceLoading and updateGame skips
     * battleMenu.update.
     */
    public boolean transitioning;
    /**
     * True during the outgoing half of a transition. render clears it at the moment it swaps
     * screens, which starts the incoming half.
     */
    private boolean fadeOut;
    /**
     * Counts rendered frames within the current half of a transition; reset to 0 at the swap.
     */
    private int fadeFrame;
    /**
     * Extra frames to wait after the outgoing half completes before swapping; startFade sets it to
     * 0.
     */
    private int fadeDelay;
    /**
     * Frame length of each half of the fade. startFade sets it to 1, which together with the swap
     * test in render gives the frame count traced there.
     */
    private int fadeLength;
    /**
     * Passed to loadScreen when the outgoing half ends.
     */
    private byte nextState; // 目标阶段
    /**
     * Chooses the overlay that render draws while transitioning: 1 and 3 call drawFadeOverlay, 2
     * draws a full panel in a fixed colour. startFade sets 1.
     */
    private byte transitionType;
    /**
     * Loaded by loadScreen(125) and nulled by unloadScreen(125); state 125 draws it full screen.
     */
    private Image copyrightImage;
    private Image logoCenter;
    private Image logoMark;
    private Image logoSmall;
    /**
     * 0 while the sound prompt is up, 1 once a soft key has been pressed; logoFrame advances only
     * in phase 1.
     */
    private int logoPhase;
    /**
     * Frame counter of the logo animation, starting at 0. When it passes 40, drawLogo leaves for
     * the main menu.
     */
    private int logoFrame;
    private boolean saveOverwriteAsked; // 是否已提示覆盖存档
    private byte choiceIndex;           // 选项索引 (0/1)
    private int animTick;               // 光标动画计时
    /**
     * Typed one character per frame by drawIntroStory in step 0; secondIntroText follows in step
     * 1.
     */
    private String introText = "大唐王朝妖魔当道，皇室受到威胁，杨贵妃也死于马嵬坡下。可冥冥中，命运自有安排，杨贵妃实乃千年妖狐转世，需要承受百世轮回之苦，并在这最后一世帮助李隆基解决妖魔之乱。";
    private String secondIntroText = "天上的引路人把杨玉环救了出并告知了她的宿命，同时亦开启了她的仙力。现在…恢复仙力的杨玉环需要去解决这乱世的根源…混世魔王";
    /**
     * Typed by the state-124 branch of render in credits step 0, then thanksText in step 1,
     * through the same typedText buffer.
     */
    private String epilogueText = "恢复仙力的杨玉环终于击败了混世魔王，给大唐王朝的恢复带来了决定性的契机，但是最终污染者首领的自爆后杨玉环却不知去向…";
    private String thanksText = "欲知后事，请关注续作 \n谢谢 ";
    /**
     * 0 types introText and 1 types secondIntroText; reset to 0 by loadScreen(2).
     */
    private byte introStep;
    /**
     * 0 types epilogueText and 1 types thanksText; reset to 0 by loadScreen(124).
     */
    private byte creditsStep;
    /**
     * Shared by the intro and the credits. It holds the characters typed so far and is replaced by
     * an empty buffer whenever a text finishes.
     */
    private StringBuffer typedText;
    /**
     * Index of the next character to type. The intro and credits share it, and it is reset to 0
     * whenever a text finishes.
     */
    private int charIndex;
    /**
     * Hold counter for the credits after a text is fully typed; introWait does the same job for
     * the intro.
     */
    private int waitTicks;
    private int introWait;
    /**
     * Frames since state 126 was entered. It drives the poem timing and the overlay table, and -7
     * is accepted only once it passes 76.
     */
    private int endingFrame;
    /**
     * Incremented by advanceFrame on every render in states 3 and 126.
     */
    private int frameCount = 0;
    /**
     * Index into menuItems, 0 to 6, wrapping at both ends. In sub-page mode it also picks which
     * page drawMainMenu shows.
     */
    private int menuIndex;
    /**
     * 1 shows the entry list and 2 the sub-page for menuIndex; any key in mode 0 returns to 1.
     */
    private byte menuMode = 1;
    /**
     * Kept equal to menuMode by setMenuMode; the main-menu key handler tests both.
     */
    private byte pendingMenuMode = 1;
    /**
     * The key handler maps menuIndex 0 to 6 onto these entries in this order, so reordering the
     * array changes what each entry does.
     */
    private String[] menuItems = {"开始游戏", "更多游戏", "游戏积分", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
    private Image coverPicture;
    private boolean assetsLoaded;
    private int loadProgress;
    private byte volumeLevel = 7;
    /**
     * Shown on the score sub-page of the main menu in this order.
     */
    public int[] scores = new int[3]; // 最高分3条
    /**
     * Both pagers are rebuilt every time loadScreen(4) runs. loadScreen(6) replaces helpPager with
     * a box at a different position, and unloadScreen(6) releases it.
     */
    private TextBox helpPager;     // 帮助说明分页
    private TextBox aboutPager;    // 关于说明分页
    /**
     * Current step of advanceLoading. loadScreen(30) resets it to 0, and drawLoading turns it into
     * the bar width.
     */
    private int loadStep;
    /**
     * Source of the two 5×5 end caps of the loading bar.
     */
    private Image progressBarImage;
    /**
     * Tip shown with the loading bar; loadScreen(30) picks it at random and unloadScreen(30)
     * clears it.
     */
    private String tipText;
    /**
     * Holds the 10×10 corner pieces that drawFrame copies. It is loaded for the menu and again at
     * loading step 2, and nulled when either of those screens is unloaded.
     */
    public Image dialogueBoard;
    /**
     * Strip of the four system-menu labels, each 11 pixels tall, stacked vertically.
     */
    private Image systemText;
    /**
     * Ranges 0 to 3 and wraps. 0 resumes, 1 opens help, 2 settings and 3 the return-to-menu
     * dialog.
     */
    private int systemMenuIndex;
    private TextBox aboutPage;
    /**
     * Decides whether resumeMusic starts playback. The two sound prompts and both settings screens
     * toggle it.
     */
    private boolean musicOn = false;
    /**
     * Set at loading step 1 so the stage label shows when play begins; render clears it after 25
     * frames.
     */
    private boolean showLevelTitle;
    private int levelTitleTick;
    /**
     * Three rows of 30 message slots. messages, messageUsed, messageKind and messageTimer are
     * parallel arrays indexed [row][slot]; they are created at loading step 1 and dropped by
     * unloadScreen(31).
     */
    private String[][] messages;
    private boolean[][] messageUsed;
    private byte[][] messageKind;
    private int[][] messageTimer;
    /**
     * Each flag keeps a second message of its kind from being queued while one is pending;
     * drawMessages clears the flag once that message's timer has run out.
     */
    private boolean kind1Shown;
    private boolean kind2Shown;
    private boolean kind3Shown;
    private boolean kind5Shown;
    /**
     * showMessage kind 4 adds to spiritCount and sets spiritPending. drawMessages later turns the
     * sum into one message, so a burst of pickups yields a single line.
     */
    private boolean spiritPending;
    private int spiritCount;
    private int spiritTimer;
    /**
     * Full-screen overlay state used by drawWorld. fadeLevel 0 draws nothing and 1 to 7 fill the
     * screen with fadeColor. fadeDirection 1 steps the level up one per frame to 7, 2 steps it
     * down to 0, and any other value holds it.
     */
    private static byte fadeLevel = 0;
    private static int fadeColor; // 渐变色
    private static boolean fadeEnabled;
    private static byte fadeDirection;
    /**
     * Counts down only on frames outside the loading state.
     */
    private int saveNoticeTicks;   // 保存成功提示显示帧
    /**
     * Frames left for the 真气不足 panel; drawWorld decrements it only while gameCore is not in
     * danger.
     */
    private static int notEnoughQiTicks;
    /**
     * Shown and counted down in the same way as notEnoughQiTicks.
     */
    private static int skillCooldownTicks; // 技能冷却提示计时器
    /**
     * Picks the text in showDialog and what each soft key does in state 127.
     */
    private byte dialogType;
    private String[] dialogLines;
    /**
     * Whether the dialog shows the 是 and 否 labels. With neither, any key dismisses it.
     */
    private boolean showYes;
    private boolean showNo;
    /**
     * Starts at 5 and drops by one per frame until it reaches 1. The box is drawn at 1/dialogScale
     * of its size, and keys are ignored until it reaches 1.
     */
    private int dialogScale;
    /**
     * Counts frames while a button-less dialog is fully open and drives the blink of its continue
     * prompt.
     */
    private int blinkTick;
    /**
     * Wrapped lines for state 13. They are built from a fixed question just before switching there
     * and cleared by -7.
     */
    private String[] listLines;
    private Image numberYellow;
    private Image numberBlue;
    /**
     * Per-slot arrays of length 4. skillLevels gates a cast, slotCooldown counts frames until the
     * slot can be used again, slotCost is the ammo taken and slotMaxCooldown the value a slot
     * restarts from. Key 42 casts slot 1 and key 35 casts slot 2.
     */
    public boolean[] skillUnlocked;
    public int[] slotLevel;
    public int[] skillLevels;
    private int[] slotCooldown;
    private int[] slotCost;
    private int[] slotMaxCooldown;
    /**
     * Added to every slot's cooldown whenever any skill is cast, so casting one skill briefly
     * delays the others.
     */
    private int cooldownStep;
    public Image mainIcon;
    private Image cursorIcon;
    /**
     * Frames left for the flashing 完成任务 text drawn by drawWorld.
     */
    private int taskCompleteTicks;
    public static int comboCount;     // 连击数
    public static int hitComboTimer;  // 连击计时器
    public static int hitFlashFrames; // 连击显示帧
    private Image numberLarge;
    private Image hitText;
    private Image hpBar;
    private Image skillBar;
    private Image skillIcon;
    public int hpBarWidth;        // 生命条宽度
    public int hpBarBase;         // 生命条基础宽度
    public int mpBarWidth;        // 气力条宽度
    public int mpBarBase;         // 气力条基础宽度
    /**
     * Cycles 0 to 5 while the stage is frozen.
     */
    private int iconFrame;
    /**
     * Set when left or right is pressed and cleared on release in state 31. The up key reads both
     * flags to pick the jump direction.
     */
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * Mode handed over with an info dialog; openInfoAt always sets 1.
     */
    public static byte infoMode;
    /**
     * The one shared player. playMusic closes the previous player before creating the next, and
     * closeMusic nulls it.
     */
    private static Player bgmPlayer;

    /**
     * Draws one frame of the logo screen and advances its timer. Phase 0 is the sound prompt and
     * waits for a key. Phase 1 plays a fixed animation keyed only on logoFrame, so each rendered
     * frame is one animation step.
     */
    private void drawLogo(final Graphics graphics) {
        TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
        if (logoPhase == 0)  // 声音选框
        {
            TriggerManager.drawImage2(graphics, logoG, 18, 18);
            TriggerManager.drawImage2(graphics, logoMark, GameCanvas.width / 2 - logoMark.getWidth() / 2, 200);

            // Prompt text and the two soft-key labels. While logoPhase is 0, handleKeyPressed
            // treats -6 as yes and -7 as no.
            TriggerManager.drawText(graphics, "是否开启音效", GameCanvas.width / 2, GameCanvas.height - (GameCanvas.fontHeight << 1) - 6, 16777215, 17);
            TriggerManager.drawText(graphics, "是", 3, GameCanvas.height - 3 - GameCanvas.fontHeight, 16777215, 0);
            TriggerManager.drawText(graphics, "否", GameCanvas.width - 3, GameCanvas.height - 3 - GameCanvas.fontHeight, 16777215, 24);
        } else if (logoPhase == 1)  // 播放logo
        {
            // logoMark and the two text images drop together over frames 0 to 4: y is 131 for
            // frames 0 and 1, then 133, 143 and 146.
            int markY = 131;
            TriggerManager.drawImage2(graphics, logoBackground, 0, 0);
            // The background is drawn a second time at x 120 through drawImageRotated with mode 4.
            TriggerManager.drawImageRotated(graphics, logoBackground, 120, 0, (byte) 4);
            if (logoFrame < 5) {
                if (logoFrame == 2) {
                    markY = 133;
                } else if (logoFrame == 3) {
                    markY = 131 + 12;
                } else if (logoFrame == 4) {
                    markY = 131 + 15;
                }
                TriggerManager.drawImage2(graphics, logoMark, 44, markY);
                TriggerManager.drawImage2(graphics, logoText1, 97, markY + 7);
                TriggerManager.drawImage2(graphics, logoText2, 148, markY + 7);

            } else if (logoFrame > 5) {
                if (logoFrame == 6 || logoFrame == 10) {
                    TriggerManager.drawImage2(graphics, logoDown, 95, 122 + 1);
                } else if (logoFrame == 7) {
                    TriggerManager.drawImage2(graphics, logoMiddle, 95, 122);
                } else if (logoFrame == 8) {
                    TriggerManager.drawImage2(graphics, logoUp, 95, 122 + 1);
                } else if (logoFrame == 11) {
                    TriggerManager.drawImage2(graphics, logoMiddle, 95, 122);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 12) {
                    TriggerManager.drawImage2(graphics, logoUp, 95, 122);
                    TriggerManager.drawImage2(graphics, logoMiddle, 147, 122 + 1);
                } else if (logoFrame == 13) {
                    TriggerManager.drawImage2(graphics, logoDown, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 14) {
                    TriggerManager.drawImage2(graphics, logoMiddle, 43, 122);
                    TriggerManager.drawImage2(graphics, logoDown, 95, 122 + 1);
                } else if (logoFrame == 15) {
                    TriggerManager.drawImage2(graphics, logoUp, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoMiddle, 95, 122);
                    TriggerManager.drawImage2(graphics, logoDown, 147, 122 + 1);
                } else if (logoFrame == 16) {
                    TriggerManager.drawImage2(graphics, logoUp, 95, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoMiddle, 147, 122);
                } else if (logoFrame == 17) {
                    TriggerManager.drawImage2(graphics, logoDown, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 18) {
                    TriggerManager.drawImage2(graphics, logoMiddle, 43, 122);
                    TriggerManager.drawImage2(graphics, logoDown, 95, 122 + 1);
                } else if (logoFrame == 19) {
                    TriggerManager.drawImage2(graphics, logoUp, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 19);
                    TriggerManager.drawImage2(graphics, logoDown, 147, 122 + 1);
                } else if (logoFrame == 20) {
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 16);
                    TriggerManager.drawImage2(graphics, logoMiddle, 147, 122);
                } else if (logoFrame == 21) {
                    TriggerManager.drawImage2(graphics, logoDown, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 12);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 22) {
                    TriggerManager.drawImage2(graphics, logoMiddle, 43, 122);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                } else if (logoFrame == 23) {
                    TriggerManager.drawImage2(graphics, logoUp, 43, 122 + 1);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoDown, 147, 122 + 1);
                } else if (logoFrame == 24) {
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 7);
                    TriggerManager.drawImage2(graphics, logoMiddle, 147, 122);
                } else if (logoFrame == 25) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 24);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 26) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 21);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                } else if (logoFrame == 27) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 11);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoDown, 147, 122 + 1);
                } else if (logoFrame == 28) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMiddle, 147, 122);
                } else if (logoFrame == 29) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 5);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoUp, 147, 122 + 1);
                } else if (logoFrame == 30) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 7);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                } else if (logoFrame == 31) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoSmall, 151, 153);
                } else if (logoFrame == 32) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoSmall, 151, 150);
                } else if (logoFrame == 33) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoSmall, 151, 143);
                } else if (logoFrame == 34) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoSmall, 151, 136);
                } else if (logoFrame > 34) {
                    TriggerManager.drawImage2(graphics, logoCenter, 49, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoMark, 97, 122 + 9);
                    TriggerManager.drawImage2(graphics, logoSmall, 151, 138);
                }
            }
        }
        // Only phase 1 counts, so the prompt stays up until a soft key is pressed.
        if (logoPhase > 0) {
            logoFrame++;
            // logoFrame reaches 41 after 41 animated frames. The logo images and the logo music
            // are released before the menu loads in the same call.
            if (logoFrame > 40) {
                unloadScreen((byte) 0);
                loadScreen((byte) 4);
            }
        }
    }

    /**
     * Builds the skill tables and core objects, and creates default saves if the base record is
     * missing. It then loads the save and shows the logo. gameCore is built before loadMapState
     * and loadScreen, which both call into it.
     */
    public GameScreen() {
        skillUnlocked = new boolean[4];
        slotLevel = new int[4];
        skillLevels = new int[4];
        slotCooldown = new int[4];
        // Ammo cost per slot. A cast requires getAmmo() minus this cost to stay at or above 0; for
        // example, slot 2 needs at least 30.
        slotCost = new int[]{180, 45, 30, 50};
        // Full cooldown per slot in rendered frames. tickSlotCooldown removes one per unblocked
        // tick, so slot 1's 150 lasts 150 such frames before any cooldownCut shortening.
        slotMaxCooldown = new int[]{600, 150, 200, 225};
        cooldownStep = 15;
        // Starting widths of the HUD bars in pixels. growHpBarBase and growMpBarBase raise the
        // base values up to their caps.
        hpBarWidth = 24;
        hpBarBase = 24;
        mpBarWidth = 18;
        mpBarBase = 18;
        resourceLoader = new TextCodec();
        gameCore = new StageManager(this);
        statSheet = new LevelData();
        guideHint = new GuideHint(0);
        // 没有存档时先创建默认存档
        if (!StageManager.hasSaveRecord("ugame_project9_base")) {
            StageManager.createDefaultSave();
            StageManager.createMapSave();
        }
        // Runs after the missing-save branch, so on a first launch the default records have just
        // been created.
        gameCore.loadMapState();
        loadScreen((byte) 0);
    }

    /**
     * Draws one frame for the current cmdState and also acts as the game's tick: several states
     * run updateGame, typewriter or animation counters while drawing. After the per-state drawing
     * it overlays the save notice and steps the active transition, which is where screens are
     * swapped at the end of a fade.
     */
    public final void render(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        // Returning here also skips the transition step, so a fade in progress stalls while
        // paused.
        if (paused) {
            TriggerManager.drawText(graphics, "暂停中,按5键继续", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2, 16759296, 17);
            return;
        }
        switch (StageManager.cmdState) {
            case 0:
                drawLogo(graphics);
                break;
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                TriggerManager.drawOutlinedText(graphics, "（关闭声音更流畅）", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - GameCanvas.fontHeight, 16759296, 0, 17);
                TriggerManager.drawOutlinedText(graphics, "开启声音?", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.font.getHeight() / 2, 16759296, 0, 17);
                TriggerManager.drawOutlinedText(graphics, "是", 1, GameCanvas.height - GameCanvas.fontHeight - 1, 16759296, 0, 0);
                TriggerManager.drawOutlinedText(graphics, "否", GameCanvas.width - 1, GameCanvas.height - GameCanvas.fontHeight - 1, 16759296, 0, 24);
                break;
            case 2:
                drawIntroStory(graphics);
                break;
            // Nothing is drawn beyond the black clear. This state only counts frames and waits for
            // -7, which rebuilds the saves and fades to loading.
            case 3:
                advanceFrame();
                break;
            case 4:
                drawMainMenu(graphics);
                break;
            case 5: // 关于
                // A 22-pixel header band, then the body panel below it, then the about text.
                drawPanel(graphics, 0, 0, GameCanvas.width, 22, true, 16314584);
                TriggerManager.drawOutlinedText(graphics, "关于", GameCanvas.width / 2, 11 - GameCanvas.fontHeight / 2, 16711680, 0, 17);
                drawPanel(graphics, 0, 22, GameCanvas.width, GameCanvas.height - 22, true, 16314584);
                TriggerManager.drawImageClipped(graphics, null, GameCanvas.width - 14 - 4, GameCanvas.height - ((Image) null).getHeight() - 5, 14, 0, 14, 15);
                aboutPage.render(graphics);
                break;
            // Help opened from the system menu. The world is drawn without updateGame, so it stays
            // frozen behind a centred 176×208 frame.
            case 6: {  // 帮助
                drawWorld(graphics);
                drawFrame(graphics, GameCanvas.width / 2 - 176 / 2, GameCanvas.height / 2 - 208 / 2, 176, 208);
                TriggerManager.drawText(graphics, "帮助", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 5, 0, 17);
                helpPager.render(graphics);
                // Page indicator: currentPage() is zero-based, so the second of five pages reads
                // <2/5>.
                TriggerManager.drawText(graphics, new StringBuffer("<").append(helpPager.currentPage() + 1).append("/").append(helpPager.pageCount()).append(">").toString(), GameCanvas.width / 2, GameCanvas.height / 2 + 208 / 2 - GameCanvas.fontHeight - 1, 0, 17);
                TriggerManager.drawText(graphics, "返回", GameCanvas.width / 2 + 176 / 2 - 5, GameCanvas.height / 2 + 208 / 2 - GameCanvas.fontHeight - 1, 0, 24);
                break;
            }
            case 7: {  // 设置
                drawWorld(graphics);
                drawFrame(graphics, GameCanvas.width / 2 - 176 / 2, GameCanvas.height / 2 - 208 / 2, 176, 208);
                TriggerManager.drawText(graphics, "设置", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 5, 0, 17);
                if (musicOn) {
                    TriggerManager.drawText(graphics, "音乐：<开>", GameCanvas.width / 2, GameCanvas.height / 2, 0, 17);
                } else {
                    TriggerManager.drawText(graphics, "音乐：<关>", GameCanvas.width / 2, GameCanvas.height / 2, 0, 17);
                }
                TriggerManager.drawText(graphics, "返回", GameCanvas.width / 2 + 176 / 2 - 5, GameCanvas.height / 2 + 208 / 2 - GameCanvas.fontHeight - 5, 0, 24);
                break;
            }
            // Two fixed labels only; -7 returns to the main menu.
            case 8: {  // 读取进度
                TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
                TriggerManager.drawText(graphics, "读取进度1", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight - GameCanvas.fontHeight / 2, 16777215, 17);
                TriggerManager.drawText(graphics, "读取进度2", GameCanvas.width / 2, GameCanvas.height / 2 + GameCanvas.fontHeight - GameCanvas.fontHeight / 2, 16777215, 17);
                break;
            }
            // updateGame runs before drawWorld, so the frame shows the result of this tick's
            // logic.
            case 10:
                updateGame();
                drawWorld(graphics);
                drawReturnList(graphics);
                break;
            case 11:
                updateGame();
                drawWorld(graphics);
                break;
            case 12: {  // 退出确认
                TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
                if (exitStep == 0) {
                    // Shift binds looser than minus, so the y is (height − fontHeight) >> 1; with
                    // a height of 320 and fontHeight 16 that gives 152.
                    TriggerManager.drawText(graphics, "确认退出?", GameCanvas.width >> 1, GameCanvas.height - GameCanvas.fontHeight >> 1, 15856442, 17);
                    TriggerManager.drawText(graphics, "否", 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 0);
                    TriggerManager.drawText(graphics, "是", GameCanvas.width - 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 24);
                    break;
                }
                if (exitStep == 1) {
                    // Step 1 adds three centred lines above, at and below the middle. Key -6 opens
                    // the link and then quits; key -7 quits.
                    TriggerManager.drawImage2(graphics, exitBackground, 0, 0);
                    TriggerManager.drawText(graphics, "更多精彩游戏", GameCanvas.width >> 1, (GameCanvas.height - GameCanvas.fontHeight >> 1) - GameCanvas.fontHeight, 15856442, 17);
                    TriggerManager.drawText(graphics, "尽在游戏频道", GameCanvas.width >> 1, GameCanvas.height - GameCanvas.fontHeight >> 1, 15856442, 17);
                    TriggerManager.drawText(graphics, "\nwap.game-channel.example\n", GameCanvas.width >> 1, (GameCanvas.height - GameCanvas.fontHeight >> 1) + GameCanvas.fontHeight, 15856442, 17);
                    TriggerManager.drawText(graphics, "确认", 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 0);
                    TriggerManager.drawText(graphics, "退出", GameCanvas.width - 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 24);
                }
                break;
            }
            case 13:
                drawListScreen(graphics);
                break;
            // One loading step runs per rendered frame, after the bar is drawn, and none run while
            // a fade is active. Step 11 starts the fade, so loading stops there.
            case 30:
                drawLoading(graphics);
                if (!transitioning) {
                    advanceLoading();
                }
                break;
            case 31: {
                // updateGame may switch state, for example to a dialog. The world is drawn only if
                // the state is still 31 or 36 afterwards, while checkTrigger runs either way.
                updateGame();
                if (StageManager.cmdState != 30 && (StageManager.cmdState == 31 || StageManager.cmdState == 36)) {
                    drawWorld(graphics);
                }
                gameCore.checkTrigger();
                // Stage ids map to chapter-section labels: stage 5 shows 1-4 and stage 12 shows
                // 2-6. Stages 4 and 11, and any id outside 1 to 24, fall to default and show an
                // empty string.
                if (showLevelTitle) {
                    String title = "";
                    switch (StageManager.stage) {
                        case 1:
                            title = "1-1";
                            break;
                        case 2:
                            title = "1-2";
                            break;
                        case 3:
                            title = "1-3";
                            break;
                        case 5:
                            title = "1-4";
                            break;
                        case 6:
                            title = "2-1";
                            break;
                        case 7:
                            title = "2-2";
                            break;
                        case 8:
                            title = "2-3";
                            break;
                        case 9:
                            title = "2-4";
                            break;
                        case 10:
                            title = "2-5";
                            break;
                        case 12:
                            title = "2-6";
                            break;
                        case 13:
                            title = "3-1";
                            break;
                        case 14:
                            title = "3-2";
                            break;
                        case 15:
                            title = "3-3";
                            break;
                        case 16:
                            title = "3-4";
                            break;
                        case 17:
                            title = "3-5";
                            break;
                        case 18:
                            title = "3-6";
                            break;
                        case 19:
                            title = "4-1";
                            break;
                        case 20:
                            title = "4-2";
                            break;
                        case 21:
                            title = "4-3";
                            break;
                        case 22:
                            title = "4-4";
                            break;
                        case 23:
                            title = "4-5";
                            break;
                        case 24:
                            title = "4-6";
                            break;
                        default:
                            break;
                    }
                    TriggerManager.drawOutlinedText(graphics, title, GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - 50, 16777215, 0, 17);
                    // levelTitleTick runs from 0 to 24, so the label is drawn on 25 frames. The
                    // flag is cleared on the frame that starts with the tick at 24.
                    if (levelTitleTick + 1 < 25) {
                        levelTitleTick++;
                        break;
                    }
                    showLevelTitle = false;
                }
                break;
            }
            // The world is drawn but not updated, so play is frozen behind the system menu.
            case 33:
                drawWorld(graphics);
                drawSystemMenu(graphics);
                break;
            case 36:
                updateGame();
                drawWorld(graphics);
                // Checked again because updateGame may have left state 36 during this frame.
                if (StageManager.cmdState == 36) {
                    dialog.render(graphics);
                }
                break;
            case 37: {  // 重新开始确认
                drawMainMenu(graphics);
                // % binds tighter than <<, so the offset cycles 0, 2, 4 pixels and the cursor
                // nudges left and back.
                int offset = animTick % 3 << 1;
                animTick++;
                // Second stage, reached after choosing 重新开始. Each label is drawn twice, one pixel
                // apart in two colours, and the cursor sits beside 是 or 否.
                if (saveOverwriteAsked) {
                    drawFrame(graphics, GameCanvas.width / 2 - (GameCanvas.font.stringWidth("新游戏将覆盖原有存档") + 10) / 2, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10, GameCanvas.font.stringWidth("新游戏将覆盖原有存档") + 10, (GameCanvas.fontHeight << 2) + 10 + 15);
                    TriggerManager.drawText(graphics, "新游戏将覆盖原有存档", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + 1, 11897672, 17);
                    TriggerManager.drawText(graphics, "新游戏将覆盖原有存档", GameCanvas.width / 2, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5, 5381901, 17);
                    TriggerManager.drawText(graphics, "是否继续", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + GameCanvas.fontHeight + 1, 11897672, 17);
                    TriggerManager.drawText(graphics, "是否继续", GameCanvas.width / 2, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + GameCanvas.fontHeight + 5, 5381901, 17);
                    TriggerManager.drawText(graphics, "是", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + (GameCanvas.fontHeight << 1) + 1 + 10, 11897672, 17);
                    TriggerManager.drawText(graphics, "是", GameCanvas.width / 2, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + (GameCanvas.fontHeight << 1) + 10, 5381901, 17);
                    TriggerManager.drawText(graphics, "否", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + GameCanvas.fontHeight * 3 + 1 + 15, 11897672, 17);
                    TriggerManager.drawText(graphics, "否", GameCanvas.width / 2, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + GameCanvas.fontHeight * 3 + 15, 5381901, 17);
                    switch (choiceIndex) {
                        case 0:
                            // The cursor's y follows the label rows. 是 sits two font heights plus
                            // 10 below the title and 否 three font heights plus 15, so the extra 10
                            // or 15 is added here to match.
                            drawIcon(graphics, cursorIcon, GameCanvas.width / 2 - GameCanvas.font.stringWidth("是") / 2 - 3 - 10 - offset, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + GameCanvas.fontHeight / 2 - 6 + (choiceIndex + 2) * GameCanvas.fontHeight + 10, 0, 0, 14, 11, 6);
                            break;
                        case 1:
                            drawIcon(graphics, cursorIcon, GameCanvas.width / 2 - GameCanvas.font.stringWidth("是") / 2 - 3 - 10 - offset, GameCanvas.height / 2 - (GameCanvas.fontHeight << 2) - 10 + 5 + GameCanvas.fontHeight / 2 - 6 + (choiceIndex + 2) * GameCanvas.fontHeight + 15, 0, 0, 14, 11, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // First stage: a frame as wide as 重新开始 plus 69 pixels, holding 重新开始 and 继续游戏, with
                // the cursor on choiceIndex.
                drawFrame(graphics, GameCanvas.width / 2 - (GameCanvas.font.stringWidth("重新开始") + 13 + 5 + 21 + 30) / 2, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10, GameCanvas.font.stringWidth("重新开始") + 13 + 5 + 21 + 30, GameCanvas.fontHeight * 3 + 10 + 5);
                TriggerManager.drawText(graphics, "重新开始", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5 + 1, 11897672, 17);
                TriggerManager.drawText(graphics, "重新开始", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5, 5381901, 17);
                TriggerManager.drawText(graphics, "继续游戏", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5 + GameCanvas.fontHeight + 1 + 5, 11897672, 17);
                TriggerManager.drawText(graphics, "继续游戏", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5 + GameCanvas.fontHeight + 5, 5381901, 17);
                switch (choiceIndex) {
                    case 0:
                        drawIcon(graphics, cursorIcon, GameCanvas.width / 2 - GameCanvas.font.stringWidth("重新开始") / 2 - 3 - 10 - offset, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5 + GameCanvas.fontHeight / 2 - 6 + choiceIndex * GameCanvas.fontHeight, 0, 0, 14, 11, 6);
                        break;
                    case 1:
                        drawIcon(graphics, cursorIcon, GameCanvas.width / 2 - GameCanvas.font.stringWidth("重新开始") / 2 - 3 - 10 - offset, GameCanvas.height / 2 - GameCanvas.fontHeight * 3 - 10 + 5 + GameCanvas.fontHeight / 2 - 6 + choiceIndex * GameCanvas.fontHeight + 5, 0, 0, 14, 11, 6);
                        break;
                    default:
                        break;
                }
                // Part of mainIcon and a shadowed 返回 in the frame's lower right corner; -7 takes
                // this screen back to the menu.
                TriggerManager.drawImageClipped(graphics, mainIcon, GameCanvas.width / 2 + (GameCanvas.font.stringWidth("重新开始") + 13 + 5 + 21 + 30) / 2 - 4 - 17, GameCanvas.height / 2 - 4 - 12 + 5, 17, 0, 17, 12);
                TriggerManager.drawText(graphics, "返回", GameCanvas.width / 2 + (GameCanvas.font.stringWidth("重新开始") + 13 + 5 + 21 + 30) / 2 + 1 - 5, GameCanvas.height / 2 + 5 - GameCanvas.fontHeight - 5, 11897672, 24);
                TriggerManager.drawText(graphics, "返回", GameCanvas.width / 2 + (GameCanvas.font.stringWidth("重新开始") + 13 + 5 + 21 + 30) / 2 - 5, GameCanvas.height / 2 + 5 - GameCanvas.fontHeight - 5, 5381901, 24);
                break;
            }
            // Ending credits typed one character per frame in the same way as the intro:
            // epilogueText first, then thanksText, then the main menu.
            case 124: {  // 结局字幕
                TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
                switch (creditsStep) {
                    case 0: {
                        // 打字机：剧情
                        String[] storyLines = Rand.splitLines(String.valueOf(typedText), GameCanvas.font, 200);
                        for (int i = 0; i < storyLines.length; i++) {
                            TriggerManager.drawText(graphics, storyLines[i], 20, GameCanvas.height / 2 - storyLines.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight, 16777215, 0);
                        }
                        if (charIndex < epilogueText.length()) {
                            typedText.append(epilogueText.charAt(charIndex));
                            charIndex++;
                            break;
                        }
                        // After the last character, waitTicks climbs to 20, so the complete text
                        // is drawn on 21 frames before the next step.
                        if (waitTicks < 20) {
                            waitTicks++;
                            break;
                        }
                        waitTicks = 0;
                        charIndex = 0;
                        // A fresh buffer and a zero charIndex let the next text start from its
                        // first character.
                        typedText = new StringBuffer();
                        creditsStep++;
                        break;
                    }
                    case 1: {
                        String[] storyLines = Rand.splitLines(String.valueOf(typedText), GameCanvas.font, 200);
                        for (int i = 0; i < storyLines.length; i++) {
                            TriggerManager.drawText(graphics, storyLines[i], 20, GameCanvas.height / 2 - storyLines.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight, 16777215, 0);
                        }
                        if (charIndex < thanksText.length()) {
                            typedText.append(thanksText.charAt(charIndex));
                            charIndex++;
                            break;
                        }
                        if (waitTicks < 20) {
                            waitTicks++;
                            break;
                        }
                        waitTicks = 0;
                        charIndex = 0;
                        typedText = new StringBuffer();
                        // unloadScreen has no case for 124, so this call only runs garbage
                        // collection before the menu loads.
                        unloadScreen((byte) 124);
                        loadScreen((byte) 4);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 125:
                // Keys here: -6 goes to the sound prompt in state 1, and -7 quits.
                TriggerManager.drawImage2(graphics, copyrightImage, 0, 0);
                break;
            case 126: {  //游戏结束（胜利）
                // Victory screen driven by endingFrame, which loadScreen(126) sets to 0 and which
                // counts up one per frame.
                TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
                int alpha = 0;
                // The four poem lines are drawn on frames 5 to 66.
                if (endingFrame >= 5 && endingFrame <= 66) {
                    TriggerManager.drawText(graphics, "在天愿作比翼鸟，", GameCanvas.width / 2, GameCanvas.height / 2 - 2 * GameCanvas.fontHeight, 16316640, 17);
                    TriggerManager.drawText(graphics, "在地愿为连理枝。", GameCanvas.width / 2, GameCanvas.height / 2 - 1 * GameCanvas.fontHeight, 16316640, 17);
                    TriggerManager.drawText(graphics, "天长地久有时尽，", GameCanvas.width / 2, GameCanvas.height / 2, 16316640, 17);
                    TriggerManager.drawText(graphics, "此恨绵绵无绝期。", GameCanvas.width / 2, GameCanvas.height / 2 + GameCanvas.fontHeight, 16316640, 17);
                }
                // alpha is 252 for frames 0 to 5 and falls by 36 per frame to 36 at frame 11. It
                // is 72 at frame 61 and rises to 216 at 65, holds 252 for 66 to 76, then falls to
                // 36 by frame 82. It is 0 on all other frames.
                switch (endingFrame) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        alpha = 252;
                        break;
                    case 6:
                        alpha = 216;
                        break;
                    case 7:
                        alpha = 180;
                        break;
                    case 8:
                        alpha = 144;
                        break;
                    case 9:
                        alpha = 108;
                        break;
                    case 10:
                        alpha = 72;
                        break;
                    case 11:
                        alpha = 36;
                        break;
                    case 61:
                        alpha = 72;
                        break;
                    case 62:
                        alpha = 108;
                        break;
                    case 63:
                        alpha = 144;
                        break;
                    case 64:
                        alpha = 180;
                        break;
                    case 65:
                        alpha = 216;
                        break;
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                        alpha = 252;
                        break;
                    case 77:
                        alpha = 216;
                        break;
                    case 78:
                        alpha = 180;
                        break;
                    case 79:
                        alpha = 144;
                        break;
                    case 80:
                        alpha = 108;
                        break;
                    case 81:
                        alpha = 72;
                        break;
                    case 82:
                        alpha = 36;
                        break;
                    default:
                        break;
                }
                // Only whether alpha is nonzero is used: a full-screen panel in fadeColor covers
                // the text, so the poem is visible on frames 12 to 60.
                if (alpha != 0) {
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                }
                // Key -7 is accepted only after endingFrame passes 76.
                endingFrame++;
                advanceFrame();
                break;
            }
            case 127:
                // The dialog box is drawn over a frozen world, because updateGame is not called in
                // this state.
                drawWorld(graphics);
                drawDialogBox(graphics);
                break;
            default:
                break;
        }
        // Kept off the loading screen, so the notice neither draws nor counts down there.
        if (StageManager.cmdState != 30 && saveNoticeTicks > 0) {
            TriggerManager.fillRect(graphics, 0, 85, GameCanvas.width, GameCanvas.fontHeight + 2, 0);
            TriggerManager.drawText(graphics, "游戏已保存", GameCanvas.width / 2, 86, 16777215, 17);
            saveNoticeTicks--;
        }
        if (transitioning) {
            // Types 1 and 3 both draw the black overlay; type 2 draws a full panel in a fixed
            // colour.
            switch (transitionType) {
                case 1:
                    drawFadeOverlay(graphics);
                    break;
                case 2:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 16777215);
                    break;
                case 3:
                    drawFadeOverlay(graphics);
                    break;
                default:
                    break;
            }
            if (fadeOut) { //淡出
                // The swap needs fadeFrame ≥ fadeLength and width / fadeLength × fadeFrame >
                // width. With the fadeLength of 1 set by startFade, frames 0 and 1 fail, frame 2
                // swaps, and the next frame ends the transition, so the overlay covers four frames
                // in all.
                if (fadeFrame >= fadeLength && GameCanvas.width / fadeLength * fadeFrame > GameCanvas.width) {
                    if (fadeDelay == 0) {
                        fadeOut = false;
                        fadeFrame = 0;
                        // Only states 3, 30 and 126 get an unloadScreen call here, and of those
                        // only 30 has anything to release. Other outgoing states keep their
                        // resources when the fade swaps screens.
                        switch (StageManager.cmdState) {
                            case 3:
                                unloadScreen((byte) 3);
                                break;
                            case 30:
                                unloadScreen((byte) 30);
                                break;
                            case 126:
                                unloadScreen((byte) 126);
                                break;
                            default:
                                break;
                        }
                        // fadeFrame was reset just above, so the incoming half counts from this
                        // swap.
                        loadScreen(nextState);
                    } else {
                        fadeDelay--;
                    }
                }
            } else if (fadeFrame >= fadeLength) {
                // The incoming half is done; keys and loading work again from the next frame.
                transitioning = false;
            }
            fadeFrame++;
        }
    }

    /**
     * Routes a key press by cmdState. The paused and transitioning checks swallow keys first. The
     * states below move menu cursors, toggle music, or call loadScreen, unloadScreen or
     * gameCore.setCommand to change screens; in state 31 they drive the player and the skills.
     */
    public final void handleKeyPressed(final int key) {
        if (paused) {
            switch (key) {
                case -5:
                case 53:
                    paused = false;
                    GameCanvas.keyState = 0;
                    break;
                default:
                    break;
            }
            return;
        }
        // No key reaches the states below while a fade is running.
        if (transitioning) {
            return;
        }
        switch (StageManager.cmdState) {
            case 0:  //logo界面
                // Both keys start the logo music. Only -6 sets musicOn, and resumeMusic plays only
                // while it is set, so -7 loads the music without playing it.
                if (logoPhase == 0) {
                    switch (key) {
                        case -7:
                            musicOn = false;
                            logoPhase = 1;
                            playMusic("/music/music_logo.mid");
                            resumeMusic();
                            break;
                        case -6:
                            musicOn = true;
                            logoPhase = 1;
                            playMusic("/music/music_logo.mid");
                            resumeMusic();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:  //声音选择
                switch (key) {
                    case -7:
                        musicOn = false;
                        // The prompt leads to the intro story, which starts its own music in
                        // loadScreen(2).
                        unloadScreen((byte) 1);
                        loadScreen((byte) 2);
                        break;
                    case -6:
                        musicOn = true;
                        unloadScreen((byte) 1);
                        loadScreen((byte) 2);
                        break;
                    default:
                        break;
                }
                break;
            // The intro can't be skipped; keys are ignored until it finishes on its own.
            case 2:
                return;
            case 3:
                switch (key) {
                    case -7:
                        // Rebuilds both save records before fading to the loading screen.
                        StageManager.createMapSave();
                        StageManager.createDefaultSave();
                        startFade((byte) 30, (byte) 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 4: //主菜单
                // Order matters here. The sub-page block runs before the list block, and its -7
                // returns so the same key can't also act on the list. When the list opens a
                // sub-page with setMenuMode(2), this key has already passed the sub-page block, so
                // it isn't handled twice.
                if (menuMode == 0 && pendingMenuMode != 1) {
                    setMenuMode((byte) 1);
                    return;
                }
                if (menuMode == 2 && pendingMenuMode != 1) {
                    switch (menuIndex) {
                        case 2:
                            switch (key) {
                                case -7:
                                    setMenuMode((byte) 1);
                                    return;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (key) {
                                case -7:
                                    setMenuMode((byte) 1);
                                    return;
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    // Left or right on the settings page toggles music and starts
                                    // or stops the current player at once.
                                    musicOn = !musicOn;
                                    if (musicOn) {
                                        resumeMusic();
                                        break;
                                    }
                                    stopMusic();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (key) {
                                case -7:
                                    setMenuMode((byte) 1);
                                    return;
                                case -4:
                                case 54:
                                    helpPager.nextPage();
                                    break;
                                case -3:
                                case 52:
                                    helpPager.prevPage();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (key) {
                                case -7:
                                    setMenuMode((byte) 1);
                                    return;
                                case -4:
                                case 54:
                                    aboutPager.nextPage();
                                    break;
                                case -3:
                                case 52:
                                    aboutPager.prevPage();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (menuMode == 1 && pendingMenuMode != 2) {
                    switch (key) {
                        case -5:
                        case 53:
                            switch (menuIndex) {
                                case 0:
                                    // A new game skips the overwrite prompt when the base save is
                                    // missing or no level has been entered yet (visited[7] false).
                                    // Both paths rebuild the saves and go to the intro.
                                    if (!StageManager.hasSaveRecord("ugame_project9_base")) {
                                        unloadScreen((byte) 4);
                                        StageManager.createMapSave();
                                        StageManager.createDefaultSave();
                                        loadScreen((byte) 2);
                                        break;
                                    }
                                    if (!gameCore.visited[7]) {
                                        unloadScreen((byte) 4);
                                        StageManager.createMapSave();
                                        StageManager.createDefaultSave();
                                        loadScreen((byte) 2);
                                        break;
                                    }
                                    // With progress present, the confirmation screen opens while
                                    // the menu images are still loaded, and state 37 draws the
                                    // menu behind it.
                                    loadScreen((byte) 37);
                                    break;
                                case 1:
                                    // The question is wrapped to the screen width minus 30 before
                                    // state 13 draws it.
                                    listLines = Rand.splitLines("你确定要访问游戏频道并退出游戏吗？", GameCanvas.font, GameCanvas.width - 30);
                                    gameCore.setCommand((byte) 13);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    // Entries 2 to 5 share one sub-page mode; menuIndex then
                                    // selects which page drawMainMenu shows.
                                    setMenuMode((byte) 2);
                                    break;
                                case 6:
                                    // The menu images stay loaded. State 12 releases them only if
                                    // the player goes on to step 1.
                                    loadScreen((byte) 12);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            // Down wraps from the last entry (6) to 0, and up wraps from 0 to 6.
                            if (menuIndex + 1 > 6) {
                                menuIndex = 0;
                                break;
                            }
                            menuIndex++;
                            break;
                        case -1:
                        case 50:
                            if (menuIndex - 1 < 0) {
                                menuIndex = 6;
                                break;
                            }
                            menuIndex--;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                        // unloadScreen(5) itself switches back to the main menu.
                        unloadScreen((byte) 5);
                        break;
                    case -2:
                    case 56:
                        aboutPage.nextPage();
                        break;
                    case -1:
                    case 50:
                        aboutPage.prevPage();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (key) {
                    case -7:
                        // Back goes to the system menu through setCommand rather than loadScreen,
                        // so systemMenuIndex and systemText are kept.
                        unloadScreen((byte) 6);
                        gameCore.setCommand((byte) 33);
                        break;
                    case -4:
                    case 54:
                        helpPager.nextPage();
                        break;
                    case -3:
                    case 52:
                        helpPager.prevPage();
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (key) {
                    case -7:
                        // As with help, this returns to the system menu with its cursor position
                        // intact.
                        gameCore.setCommand((byte) 33);
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        musicOn = !musicOn;
                        if (musicOn) {
                            resumeMusic();
                            break;
                        }
                        stopMusic();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (key) {
                    case -7:
                        gameCore.setCommand((byte) 4);
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (key) {
                    case -7:
                        loadScreen((byte) 4);
                        break;
                    case -6:
                        // Rebuilds the saves and moves to state 3.
                        StageManager.createDefaultSave();
                        StageManager.createMapSave();
                        loadScreen((byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                switch (key) {
                    case -7:
                    case -6:
                        gameCore.setCommand((byte) 31);
                        break;
                    case -2:
                    case 56:
                        // Paging also needs GameCanvas.isKeyDown to report one of the two listed
                        // argument pairs; otherwise the key does nothing.
                        if (!GameCanvas.isKeyDown(1, 2) && !GameCanvas.isKeyDown(15, 2)) {
                            break;
                        }
                        helpPager.nextPage();
                        break;
                    case -1:
                    case 50:
                        if (!GameCanvas.isKeyDown(0, 2) && !GameCanvas.isKeyDown(9, 2)) {
                            break;
                        }
                        helpPager.prevPage();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                if (exitStep == 0) {
                    if (key == -6) {
                        // Declining returns to the main menu with the cursor on the first entry;
                        // the menu images were never released.
                        gameCore.setCommand((byte) 4);
                        menuIndex = 0;
                        break;
                    }
                    if (key == -7) {
                        // Accepting releases the menu images, loads the exit background and moves
                        // to step 1.
                        unloadScreen((byte) 4);
                        exitBackground = Rand.loadImage("exit_bg");
                        exitStep = 1;
                        break;
                    }
                } else if (exitStep == 1) {
                    if (key == -6) {
                        openUrl("\nhttp://wap.game-channel.example/?from=game");
                        break;
                    }
                    if (key == -7) {
                        _Project.instance.quit();
                    }
                }
                break;
            case 13:
                switch (key) {
                    case -7:
                        // Each line is nulled before the array itself.
                        for (int i = 0; i < listLines.length; i++) {
                            listLines[i] = null;
                        }
                        listLines = null;
                        gameCore.setCommand((byte) 4);
                        break;
                    case -6:
                        openUrl("\nhttp://wap.game-channel.example/?from=game");
                        return;
                    default:
                        break;
                }
                break;
            case 20:
                return;
            case 31:
                // An open battle menu takes every key, including -6, so the system menu can't open
                // over it.
                if (battleMenu.isOpen()) {
                    battleMenu.handle(key);
                    return;
                }
                // Movement, attack and skills need gameCore unblocked, no attack in progress and
                // no event running. Otherwise only the attack-cancel branch below can apply.
                if (!gameCore.isBlocked()) {
                    if (!gameCore.player.attacking && !gameCore.isEventActive()) {
                        switch (key) {
                            // Keys 53 and -5 attack, but not while the stage is frozen. On the
                            // ground, state 21 starts. In the air, only states 3 and 4 allow state
                            // 22, and only after more than one frame tick in that state.
                            case -5:
                            case 53:
                                if (!StageManager.isFrozen()) {
                                    if (gameCore.player.isGrounded()) {
                                        gameCore.player.setState((byte) 21);
                                        break;
                                    }
                                    switch (gameCore.player.state) {
                                        case 3:
                                        case 4:
                                            if (gameCore.player.frameTicks > 1) {
                                                gameCore.player.setState((byte) 22);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case -4:
                            case 54:
                                // The held flag is set even in the air, so a later jump leans that
                                // way. Walking starts only on the ground and outside state 3.
                                rightHeld = true;
                                if (gameCore.player.isGrounded() && gameCore.player.state != 3) {
                                    gameCore.player.updateInput((byte) 4);
                                }
                                break;
                            case -3:
                            case 52:
                                leftHeld = true;
                                if (gameCore.player.isGrounded() && gameCore.player.state != 3) {
                                    gameCore.player.updateInput((byte) 3);
                                }
                                break;
                            case -2:
                            case 56:
                                // Down goes to tryTalkToHostage first. Dropping through
                                // happens only when that returns false and the player is in
                                // state 0.
                                if (!gameCore.tryTalkToHostage(true)) {
                                    switch (gameCore.player.state) {
                                        case 0:
                                            gameCore.player.dropThrough();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                // Up jumps toward the held direction: 0 with left held, 2 with
                                // right held, 1 with neither. With both held, both 0 and 2 are
                                // sent.
                                if (leftHeld) {
                                    gameCore.player.jumpInput((byte) 0);
                                }
                                if (rightHeld) {
                                    gameCore.player.jumpInput((byte) 2);
                                }
                                if (!leftHeld && !rightHeld) {
                                    gameCore.player.jumpInput((byte) 1);
                                }
                                break;
                            // Key 35 casts slot 2. It needs a learned skill (skillLevels[2] > 0),
                            // a finished cooldown and at least slotCost[2] ammo. With too little
                            // ammo the 精气不足 message is queued instead, and in the air the press
                            // does nothing.
                            case 35:  // 天舞宝轮
                                if (skillLevels[2] > 0 && slotCooldown[2] == 0) {
                                    if (gameCore.getAmmo() - slotCost[2] >= 0) {
                                        if (gameCore.player.isGrounded()) {
                                            gameCore.player.state = 23;
                                            gameCore.player.frameIndex = 0;
                                            gameCore.player.frameTicks = 0;
                                            gameCore.player.setAnim(gameCore.player.animCastWheel);
                                            if (gameCore.player.isFacingLeft()) {
                                                // Child 1 starts at the player's y and facing. Its x
                                                // is the player's x plus 20 when facing left and
                                                // minus 20 otherwise.
                                                gameCore.player.children[1].posX = gameCore.player.posX + 20;
                                            } else {
                                                gameCore.player.children[1].posX = gameCore.player.posX - 20;
                                            }
                                            gameCore.player.children[1].posY = gameCore.player.posY;
                                            gameCore.player.children[1].setFacingLeft(gameCore.player.isFacingLeft());
                                            gameCore.player.children[1].setState((byte) 23);
                                            gameCore.player.children[1].setActive(true);
                                            gameCore.useAmmo(slotCost[2]);
                                            // Every slot, this one included, gains cooldownStep
                                            // first. The used slot is then overwritten below, so
                                            // only the other slots keep the extra 15 frames.
                                            for (int i = 0; i < slotCooldown.length; i++) {
                                                slotCooldown[i] += cooldownStep;
                                            }
                                            // The used slot then restarts from its full cooldown,
                                            // shortened by the cooldownCut entry for slotLevel[1]
                                            // and floored at 0. Example: a maximum of 200 and a
                                            // table value of 50 leave 150 frames.
                                            slotCooldown[2] = slotMaxCooldown[2];
                                            if (slotCooldown[2] - LevelTables.cooldownCut[slotLevel[1]] >= 0) {
                                                slotCooldown[2] -= LevelTables.cooldownCut[slotLevel[1]];
                                            } else {
                                                slotCooldown[2] = 0;
                                            }
                                        }
                                        break;
                                    }
                                    showMessage((byte) 5, 0, "精气不足");
                                }
                                break;
                            // Key 42 casts slot 1 with the same checks as slot 2; child 0 starts
                            // at the player's position.
                            case 42:  // 引雷仙符
                                if (skillLevels[1] > 0 && slotCooldown[1] == 0) {
                                    if (gameCore.getAmmo() - slotCost[1] >= 0) {
                                        if (gameCore.player.isGrounded()) {
                                            gameCore.player.state = 23;
                                            gameCore.player.frameIndex = 0;
                                            gameCore.player.frameTicks = 0;
                                            gameCore.player.setAnim(gameCore.player.animCastThunder);
                                            gameCore.player.children[0].posX = gameCore.player.posX;
                                            gameCore.player.children[0].posY = gameCore.player.posY;
                                            gameCore.player.children[0].setFacingLeft(gameCore.player.isFacingLeft());
                                            gameCore.player.children[0].setState((byte) 23);
                                            // The damage range comes from talismanDamage rows 0
                                            // to 2 for skill levels 1 to 3. Any other level leaves
                                            // the child's previous values in place.
                                            switch (skillLevels[1]) {
                                                case 1:
                                                    gameCore.player.children[0].damage = LevelTables.talismanDamage[0][0];
                                                    gameCore.player.children[0].attackRange = LevelTables.talismanDamage[0][1];
                                                    break;
                                                case 2:
                                                    gameCore.player.children[0].damage = LevelTables.talismanDamage[1][0];
                                                    gameCore.player.children[0].attackRange = LevelTables.talismanDamage[1][1];
                                                    break;
                                                case 3:
                                                    gameCore.player.children[0].damage = LevelTables.talismanDamage[2][0];
                                                    gameCore.player.children[0].attackRange = LevelTables.talismanDamage[2][1];
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // Activated after damage and range are set; ammo is
                                            // then spent and cooldowns applied as for slot 2.
                                            gameCore.player.children[0].setActive(true);
                                            gameCore.useAmmo(slotCost[1]);
                                            for (int i = 0; i < slotCooldown.length; i++) {
                                                slotCooldown[i] += cooldownStep;
                                            }
                                            slotCooldown[1] = slotMaxCooldown[1];
                                            // Same shortening as the wheel skill, using the
                                            // cooldownCut entry for slotLevel[1], floored at 0.
                                            if (slotCooldown[1] - LevelTables.cooldownCut[slotLevel[1]] >= 0) {
                                                slotCooldown[1] -= LevelTables.cooldownCut[slotLevel[1]];
                                            } else {
                                                slotCooldown[1] = 0;
                                            }
                                        }
                                        break;
                                    }
                                    showMessage((byte) 5, 0, "精气不足");
                                }
                                break;
                            // Keys 49 and 51 jump left and right directly without reading the held
                            // flags.
                            case 49:
                                gameCore.player.jumpInput((byte) 0);
                                break;
                            case 51:
                                gameCore.player.jumpInput((byte) 2);
                                break;
                            default:
                                break;
                        }
                    } else if ((gameCore.player.state == 21 && gameCore.player.comboIndex != 5
                            || gameCore.player.state == 22
                            || gameCore.player.state == 4
                            || gameCore.player.state == 0) && !StageManager.isFrozen()) {
                        switch (key) {
                            case -4:
                            case 54:
                                if (gameCore.player.state == 21) {
                                    gameCore.player.setState((byte) 0);
                                    gameCore.player.comboIndex = 0;
                                    rightHeld = true;
                                    if (gameCore.player.isGrounded() && gameCore.player.state != 3) {
                                        gameCore.player.updateInput((byte) 4);
                                    }
                                }
                                break;
                            case -3:
                            case 52:
                                if (gameCore.player.state == 21) {
                                    gameCore.player.setState((byte) 0);
                                    gameCore.player.comboIndex = 0;
                                    leftHeld = true;
                                    if (gameCore.player.isGrounded() && gameCore.player.state != 3) {
                                        gameCore.player.updateInput((byte) 3);
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                if (gameCore.player.state == 21) {
                                    gameCore.player.setState((byte) 0);
                                    gameCore.player.comboIndex = 0;
                                    if (leftHeld) {
                                        gameCore.player.jumpInput((byte) 0);
                                    }
                                    if (rightHeld) {
                                        gameCore.player.jumpInput((byte) 2);
                                    }
                                    if (!leftHeld && !rightHeld) {
                                        gameCore.player.jumpInput((byte) 1);
                                    }
                                }
                                break;
                            case 49:
                                if (gameCore.player.state == 21) {
                                    gameCore.player.setState((byte) 0);
                                    gameCore.player.comboIndex = 0;
                                    gameCore.player.jumpInput((byte) 0);
                                }
                                break;
                            case 51:
                                if (gameCore.player.state == 21) {
                                    gameCore.player.setState((byte) 0);
                                    gameCore.player.comboIndex = 0;
                                    gameCore.player.jumpInput((byte) 2);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Reached whether or not the player could act, so -6 opens the system menu even
                // while gameCore is blocked. The current state is saved for the way back.
                switch (key) {
                    case -6:
                        savedState = StageManager.cmdState;
                        loadScreen((byte) 33);
                        break;
                    default:
                        break;
                }
                break;
            case 33: // 系统菜单
                switch (key) {
                    case -7:
                        // -7 closes the menu and returns to the saved state.
                        unloadScreen((byte) 33);
                        gameCore.setCommand(savedState);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (systemMenuIndex) {
                            case 0:
                                unloadScreen((byte) 33);
                                // Resume also zeroes GameCanvas.keyState before handing back.
                                GameCanvas.keyState = 0;
                                gameCore.setCommand(savedState);
                                break;
                            case 1:
                                loadScreen((byte) 6);
                                break;
                            case 2:
                                loadScreen((byte) 7);
                                break;
                            case 3:
                                // Opens the return-to-menu dialog (type 2) with both buttons.
                                showDialog((byte) 2, true, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        // Four entries, wrapping from 3 to 0 and from 0 to 3.
                        if (systemMenuIndex + 1 > 3) {
                            systemMenuIndex = 0;
                            break;
                        }
                        systemMenuIndex++;
                        break;
                    case -1:
                    case 50:
                        if (systemMenuIndex - 1 < 0) {
                            systemMenuIndex = 3;
                            break;
                        }
                        systemMenuIndex--;
                        break;
                    default:
                        break;
                }
                break;
            case 36:
                switch (key) {
                    case -5:
                    case 53:
                        // Only 53 and -5 reach the dialog box.
                        dialog.handleKey(key);
                        break;
                    default:
                        break;
                }
                break;
            case 37:    // 重新开始确认
                if (saveOverwriteAsked) {
                    switch (key) {
                        case -6:
                        case -5:
                        case 53:
                            switch (choiceIndex) {
                                // 是 leaves the menu for the intro. The saves are rebuilt when the
                                // intro finishes, not here.
                                case 0:
                                    unloadScreen((byte) 4);
                                    loadScreen((byte) 2);
                                    break;
                                case 1:
                                    // 否 goes straight back to the menu, whose images are still
                                    // loaded.
                                    gameCore.setCommand((byte) 4);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -2:
                        case 56:
                            choiceIndex = 1;
                            break;
                        case -1:
                        case 50:
                            choiceIndex = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        gameCore.setCommand((byte) 4);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (choiceIndex) {
                            case 0:
                                // 重新开始 only raises the overwrite question; nothing is reset yet.
                                saveOverwriteAsked = true;
                                break;
                            case 1:
                                // 继续游戏 falls back to the intro when there is no base save.
                                // Otherwise the menu is released and the saved game loads.
                                if (!StageManager.hasSaveRecord("ugame_project9_base")) {
                                    unloadScreen((byte) 4);
                                    loadScreen((byte) 2);
                                    break;
                                }
                                unloadScreen((byte) 4);
                                loadScreen((byte) 30);
                                break;
                            default:
                                break;
                        }
                        break;
                    case -2:
                    case 56:
                        choiceIndex = 1;
                        break;
                    case -1:
                    case 50:
                        choiceIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 125:
                switch (key) {
                    case -7:
                        _Project.instance.quit();
                        break;
                    case -6:
                        unloadScreen((byte) 125);
                        loadScreen((byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            case 126:  //游戏结束（胜利）
                switch (key) {
                    case -7:
                        // Ignored until the ending has reached its final hold.
                        if (endingFrame > 76) {
                            unloadScreen((byte) 126);
                            loadScreen((byte) 4);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 127:  // 提示框
                // Keys count only once the expand animation has finished.
                if (dialogScale == 1) {
                    if (!showYes && !showNo) {
                        // A dialog without buttons closes on any key. Type 0 refills health and
                        // ammo and reloads the level; every other type falls through to resume
                        // state 31.
                        switch (dialogType) {
                            case 0:
                                // Releasing the system menu, the level and state 20 before loading
                                // state 30 rebuilds the level from scratch with full health and
                                // ammo.
                                gameCore.setHp(gameCore.getMaxHp());
                                gameCore.setAmmo(gameCore.getMaxAmmo());
                                unloadScreen((byte) 33);
                                unloadScreen((byte) 31);
                                unloadScreen((byte) 20);
                                loadScreen((byte) 30);
                                return;
                            default:
                                break;
                        }
                    } else {
                        // With buttons, only -7 and -6 act. Any other key returns and leaves the
                        // dialog open.
                        switch (key) {
                            case -7:
                                switch (dialogType) {
                                    case 0:
                                        gameCore.setHp(gameCore.getMaxHp());
                                        gameCore.setAmmo(gameCore.getMaxAmmo());
                                        unloadScreen((byte) 33);
                                        unloadScreen((byte) 31);
                                        unloadScreen((byte) 20);
                                        loadScreen((byte) 30);
                                        return;
                                    case 1:
                                        // Type 1 writes the state directly instead of going
                                        // through setCommand.
                                        StageManager.cmdState = 31;
                                        return;
                                    case 2:
                                        // 取消返回主界面后回到游戏
                                        unloadScreen((byte) 33);
                                        // Type 2 cancelled: the system-menu label image is
                                        // dropped, and the break reaches the setCommand(31) below,
                                        // which returns to play.
                                        break;
                                    case 3:
                                        unloadScreen((byte) 33);
                                        unloadScreen((byte) 20);
                                        // Type 3 cancelled: returns to whatever state
                                        // gameCore.prevCmd holds.
                                        gameCore.setCommand(gameCore.prevCmd);
                                        return;
                                    case 4:
                                    case 5:
                                    case 6:
                                        gameCore.setCommand(gameCore.prevCmd);
                                        return;
                                    default:
                                        return;
                                }
                                break;
                            case -6:
                                switch (dialogType) {
                                    case 0:
                                        gameCore.setHp(gameCore.getMaxHp());
                                        gameCore.setAmmo(gameCore.getMaxAmmo());
                                        unloadScreen((byte) 33);
                                        unloadScreen((byte) 31);
                                        unloadScreen((byte) 20);
                                        loadScreen((byte) 30);
                                        break;
                                    case 1:
                                        // Type 1 confirmed: moves on to the next stage.
                                        gameCore.advanceStage();
                                        break;
                                    case 2:
                                        // Type 2 confirmed: the level is torn down and the main
                                        // menu loads.
                                        unloadScreen((byte) 33);
                                        unloadScreen((byte) 31);
                                        loadScreen((byte) 4);
                                        break;
                                    case 3:
                                        _Project.instance.quit();
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        gameCore.setCommand(gameCore.prevCmd);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                    // Reached by button-less dialogs of any type except 0, and by a cancelled type
                    // 2.
                    gameCore.setCommand((byte) 31);
                }
                break;
            default:
                break;
        }
    }

    public final void handleKeyReleased(final int key) {
        // Only state 31 reacts, and only to the four horizontal keys. The matching held flag is
        // cleared, and if GameCanvas.keyState is 0 both flags are cleared, so neither stays set
        // after all keys are released.
        switch (StageManager.cmdState) {
            case 31:
                switch (key) {
                    case -4:
                    case -3:
                    case 52:
                    case 54: {
                        switch (key) {
                            case -4:
                            case 54:
                                rightHeld = false;
                                break;
                            case -3:
                            case 52:
                                leftHeld = false;
                                break;
                            default:
                                break;
                        }
                        if (GameCanvas.keyState == 0) {
                            leftHeld = false;
                            rightHeld = false;
                        }
                        gameCore.player.isGrounded();
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // ---- 场景加载与卸载 ----

    public final void loadScreen(byte stateId) {
        // Loads the resources for stateId, then passes the id to gameCore.setCommand. That happens
        // for every id, including ids with no case here such as 12 or 31. Garbage collection runs
        // first so images from the screen just released can be reclaimed.
        System.gc();
        switch (stateId) {
            case 0:  // logo
                logoMark = Rand.loadImage("logo_m");
                logoSmall = Rand.loadImage("logo_s");
                logoCenter = Rand.loadImage("logo_c");
                logoG = Rand.loadImage("logo_g");
                logoBackground = Rand.loadImage("logo_bg");
                logoText1 = Rand.loadImage("logo_t1");
                logoText2 = Rand.loadImage("logo_t2");
                logoUp = Rand.loadImage("logo_up");
                logoMiddle = Rand.loadImage("logo_middle");
                logoDown = Rand.loadImage("logo_down");
                break;
            case 2:  // 开篇故事
                // The intro restarts at step 0 with an empty buffer.
                playMusic("/music/music_cg.mid");
                resumeMusic();
                typedText = new StringBuffer();
                introStep = 0;
                break;
            case 3:
                playMusic("/music/music_cg_game.mid");
                resumeMusic();
                break;
            case 4: //主菜单
                // Each entry to the menu reloads its art and rebuilds both pagers, and the cursor
                // restarts at entry 0.
                assetsLoaded = false;
                loadProgress = 0;
                cursorIcon = Rand.loadImage("ui_icon");
                mainIcon = Rand.loadImage("ui_gamemain_icon");
                dialogueBoard = Rand.loadImage("dialogue_board");
                menuIndex = 0;
                coverPicture = Rand.loadImage("cover_picture");
                helpPager = new TextBox((byte) 11, "/info_help.ugt", 42, 88, 132, 145, true);
                aboutPager = new TextBox((byte) 11, "/info_about.ugt", 42, 88, 132, 145, true);
                playMusic("/music/music_cover.mid");  //背景音乐
                resumeMusic();
                break;
            case 5: { //关于
                aboutPage = new TextBox((byte) 6, "/info_about.ugt", 134, 33, 202, 265, true);
                byte[] bmiData = resourceLoader.readEntry("res_proper" + ".bmi", "page_back" + ".png");
                Image.createImage(bmiData, 0, bmiData.length);
                break;
            }
            case 6: //帮助
                helpPager = new TextBox((byte) 5, "/info_help.ugt", 40, 90, 145, 150, true);
                break;
            case 15:
                playMusic("/music/music_cg.mid");
                resumeMusic();
                break;
            case 30: //游戏读取
                loadStep = 0;
                progressBarImage = Rand.loadImage("loading_bar");
                // Rand.next(8) picks one of eight tips; a value outside 0 to 7 would leave the
                // previous tipText in place.
                switch (Rand.next(8)) {
                    case 0:
                        tipText = "在跳跃过程中再次点击跳跃，可以到达更高的地方。";
                        break;
                    case 1:
                        tipText = "天舞宝轮技能（#键）扔出来的宝轮，可以进行踩踏，到达更高的地方。";
                        break;
                    case 2:
                        tipText = "引雷仙符技能（*键）可以更好的攻击高处的敌人。";
                        break;
                    case 3:
                        tipText = "敌人的包围随时可能出现，保持良好的健康至关重要。";
                        break;
                    case 4:
                        tipText = "有些敌人在被攻击的时候会强制进行还击，需要注意。";
                        break;
                    case 5:
                        tipText = "多拯救蓝色的灵魂，可以更快的获得高分。";
                        break;
                    case 6:
                        tipText = "游戏中没有会摔死的地方，可以放心跳跃。";
                        break;
                    case 7:
                        tipText = "长时间游戏，有害健康。应该适量运动。";
                        break;
                    default:
                        break;
                }
                break;
            case 33:  // 系统菜单
                // The cursor starts on the first entry each time the menu is opened through
                // loadScreen.
                systemMenuIndex = 0;
                systemText = Rand.loadImage("system_text");
                break;
            case 37:  // 重新开始确认
                // Restart confirmation always opens on its first stage with 重新开始 selected.
                saveOverwriteAsked = false;
                choiceIndex = 0;
                break;
            case 124: // 结局字幕
                typedText = new StringBuffer();
                creditsStep = 0;
                charIndex = 0;
                waitTicks = 0;
                break;
            case 125:
                copyrightImage = Rand.loadImage("copyright");
                break;
            case 126:  //游戏结束（胜利）
                endingFrame = 0;
                Rand.loadImage("cgimg/cg_final");
                break;
            default:
                break;
        }
        // Every path ends here, so loadScreen also serves for plain state changes with nothing to
        // load.
        gameCore.setCommand(stateId);
    }

    public final void unloadScreen(byte stateId) {
        // Releases what loadScreen or the level loader created for stateId. Ids with no case (1,
        // 2, 3, 20, 35, 124 and 126) only trigger the collection at the end, and only case 5 also
        // changes state.
        switch (stateId) {
            case 0:
                // The logo music is closed along with the logo images.
                closeMusic();
                logoMark = null;
                logoSmall = null;
                logoCenter = null;
                logoG = null;
                logoBackground = null;
                logoText1 = null;
                logoText2 = null;
                logoUp = null;
                logoMiddle = null;
                logoDown = null;
                break;
            case 4: //主菜单
                cursorIcon = null;
                mainIcon = null;
                dialogueBoard = null;
                coverPicture = null;
                break;
            case 5:
                gameCore.setCommand((byte) 4);
                break;
            case 6:
                helpPager.release();
                helpPager = null;
                break;
            case 30:
                progressBarImage = null;
                tipText = null;
                break;
            case 31: {   // 游戏主界面
                // Tears down a whole level: the overlay fade is switched off, the combo resets,
                // every entity is released and nulled, counters are zeroed, the shared effect
                // frames and HUD images are dropped and the music is closed. Afterwards
                // gameCore.player is null, so drawWorld and updateGame must not run until loading
                // builds a new level.
                startFadeScreen((byte) 0, (byte) 0);
                comboCount = 0;
                itemPickups.releaseImages();
                itemPickups = null;
                // Player children, and their own children one level down, are released before the
                // player because they are reached through it.
                if (gameCore.player.childCount > 0) {
                    for (int i = 0; i < gameCore.player.children.length; i++) {
                        if (gameCore.player.children[i].childCount > 0) {
                            for (int j = 0; j < gameCore.player.children[i].children.length; j++) {
                                gameCore.player.children[i].children[j].release();
                                gameCore.player.children[i].children[j] = null;
                            }
                        }
                        gameCore.player.children[i].release();
                        gameCore.player.children[i] = null;
                    }
                }
                if (gameCore.player.parent != null) {
                    gameCore.player.parent.release();
                    gameCore.player.parent = null;
                }
                gameCore.player.release();
                gameCore.player = null;
                if (gameCore.pickupCount > 0) {
                    for (int i = 0; i < gameCore.friends.length; i++) {
                        gameCore.friends[i].release();
                        gameCore.friends[i] = null;
                    }
                }
                gameCore.friends = null;
                for (int i = 0; i < gameCore.effects.length; i++) {
                    gameCore.effects[i].release();
                    gameCore.effects[i] = null;
                }
                gameCore.effects = null;
                for (int i = 0; i < gameCore.shots.length; i++) {
                    gameCore.shots[i].release();
                    gameCore.shots[i] = null;
                }
                gameCore.shots = null;
                for (int i = 0; i < gameCore.enemies.length; i++) {
                    gameCore.enemies[i].release();
                    gameCore.enemies[i] = null;
                }
                gameCore.enemies = null;
                // The scene layer's bullets are released and the layer nulled only when it holds
                // any; otherwise the layer object stays.
                if (gameCore.sceneLayer.count > 0) {
                    TriggerManager layer = gameCore.sceneLayer;
                    for (int i = 0; i < layer.bullets.length; i++) {
                        layer.bullets[i].release();
                        layer.bullets[i] = null;
                    }
                    gameCore.sceneLayer = null;
                }
                if (gameCore.itemCount > 0) {
                    for (int i = 0; i < gameCore.items.length; i++) {
                        gameCore.items[i].release();
                        gameCore.items[i] = null;
                    }
                    gameCore.items = null;
                }
                gameCore.items = null;
                if (gameCore.blockCount > 0) {
                    for (int i = 0; i < gameCore.blocks.length; i++) {
                        gameCore.blocks[i].release();
                        gameCore.blocks[i] = null;
                    }
                }
                gameCore.blocks = null;
                if (gameCore.hostageCount > 0) {
                    for (int i = 0; i < gameCore.hostageCount; i++) {
                        gameCore.hostages[i].release();
                        gameCore.hostages[i] = null;
                    }
                    gameCore.hostages = null;
                }
                dialogueBoard = null;
                StageManager.map.release();
                StageManager.map = null;
                // Zeroed counts make the count-guarded loops in drawWorld, updateEntities and
                // animateEntities skip the nulled arrays.
                gameCore.enemySpawns = 0;
                gameCore.itemCount = 0;
                gameCore.hostageCount = 0;
                gameCore.blockCount = 0;
                for (int i = 0; i < effectPool.length; i++) {
                    effectPool[i].release();
                    effectPool[i] = null;
                }
                // These frame sets are static on Effect and shared by all effects, so they are
                // dropped only after the whole pool has been released.
                Effect.hitFrames = null;
                Effect.slashFrames = null;
                Effect.burstFrames = null;
                Effect.sparkFrames = null;
                Effect.smokeFrames = null;
                Effect.glowFrames = null;
                effectPool = null;
                mainIcon = null;
                hpBar = null;
                skillBar = null;
                numberLarge = null;
                numberBlue = null;
                numberYellow = null;
                cursorIcon = null;
                hitText = null;
                skillIcon = null;
                if (battleMenu != null) {
                    battleMenu.release();
                }
                messageTimer = null;
                messageKind = null;
                gameCore.enemyData = null;
                for (int i = 0; i < messages.length; i++) {
                    for (int j = 0; j < messages[i].length; j++) {
                        messages[i][j] = null;
                    }
                }
                messages = null;
                messageTimer = null;
                messageKind = null;
                messageUsed = null;
                closeMusic();
                break;
            }
            case 33:
                systemText = null;
                break;
            case 125:
                copyrightImage = null;
                break;
            default:
                break;
        }
        // Collection runs after every unload, whichever case matched.
        System.gc();
    }

    // 分步加载关卡资源
    private void advanceLoading() {
        // Runs one step per call from the state-30 branch of render. Steps 0, 5, 7, 8 and 9 only
        // advance, so the bar keeps moving between the heavier steps. Step 10 picks the music, and
        // step 11 starts the fade into play and leaves loadStep at 12.
        switch (loadStep) {
            case 1:
                // The message arrays are recreated for each level because unloadScreen(31) drops
                // them.
                messages = new String[3][30];
                messageUsed = new boolean[3][30];
                messageKind = new byte[3][30];
                messageTimer = new int[3][30];
                showLevelTitle = true;
                levelTitleTick = 0;
                itemPickups = new ItemPickups(this);
                gameCore.upgradeNoticeShown = false;
                break;
            case 2:   // 加载界面图片
                numberLarge = Rand.loadImage("ui_num_l");
                hitText = Rand.loadImage("ui_text_hit");
                hpBar = Rand.loadImage("ui_game_hp");
                skillBar = Rand.loadImage("ui_game_skill");
                skillIcon = Rand.loadImage("ui_game_skill_icon");
                numberYellow = Rand.loadImage("ui_number_s_y");
                numberBlue = Rand.loadImage("ui_number_s_b");
                cursorIcon = Rand.loadImage("ui_icon");
                dialogueBoard = Rand.loadImage("dialogue_board");
                mainIcon = Rand.loadImage("ui_gamemain_icon");
                break;
            case 3: // 加载战斗菜单
                battleMenu = new BattleMenu(gameCore);
                battleMenu.setEnabled(false);
                // visited[7] is set after loadMapState, marking that a level has been entered. The
                // menu reads it to decide whether to ask before overwriting.
                gameCore.loadMapState();
                gameCore.visited[7] = true;
                battleMenu.setStage(StageManager.stage);
                break;
            case 4: // 加载特效
                // 85 effects are allocated up front; unloadScreen(31) releases them all.
                effectPool = new Effect[85];
                for (int i = 0; i < effectPool.length; i++) {
                    effectPool[i] = new Effect();
                }
                break;
            case 6:
                gameCore.loadStage();
                break;
            case 10: // 加载地图背景音乐
                // Stage 0 gets its own map music and every other stage the common one. Both paths
                // advance and return early, with the same effect as the shared increment.
                switch (StageManager.stage) {
                    case 0:
                        playMusic("/music/music_map_guanxingtai.mid");
                        resumeMusic();
                        loadStep++;
                        return;
                    default:
                        playMusic("/music/music_map.mid");
                        resumeMusic();
                        loadStep++;
                        return;
                }
            case 11:
                // Fades into play. render's swap then unloads state 30 and calls loadScreen(31).
                startFade((byte) 31, (byte) 1, 0);
                break;
            default:
                break;
        }
        loadStep++;
    }

    // ---- 游戏逻辑 ----

    private void updateGame() {
        // Runs the level logic for one frame, before drawWorld in the same render call; it also
        // prints the player's position to standard output on every call.
        System.out.println(new StringBuffer(" ").append(gameCore.player.posX).append("|").append(gameCore.player.posY).toString());
        guideHint.nextFrame();
        gameCore.sceneLayer.update();
        gameCore.updateShake();
        // Per-stage scripted events, each made one-shot by a counter or a visited flag.
        switch (StageManager.stage) {
            case 1:
                // Once dropCount is above 0 it climbs by one per frame until 20. At 20, on the
                // first frame the player is in state 0 or 1, battle-menu page 4 opens and the
                // count goes to 21, so this branch does not fire again.
                if (ItemPickups.dropCount < 20) {
                    if (ItemPickups.dropCount > 0) {
                        ItemPickups.dropCount++;
                    }
                    break;
                }
                if (ItemPickups.dropCount == 20 && (gameCore.player.state == 0 || gameCore.player.state == 1)) {
                    gameCore.player.setState((byte) 0);
                    battleMenu.setVisible(true, 4);
                    ItemPickups.dropCount++;
                }
                break;
            case 5:
                // When the boss reaches state 31, the player's bounds are reset once, guarded by
                // visited[8]. Stage 12 does the same with enemies[5] and visited[9].
                if (gameCore.enemies[gameCore.bossIndex].state == 31 && !gameCore.visited[8]) {
                    gameCore.player.resetBounds();
                    gameCore.visited[8] = true;
                }
                break;
            case 12:
                if (gameCore.enemies[5].state == 31 && !gameCore.visited[9]) {
                    gameCore.player.resetBounds();
                    gameCore.visited[9] = true;
                }
                break;
            case 18:  // boss对话
                // The boss dialog opens once, and only when the boss is in state 31, the player is
                // grounded and not attacking, and no menu is open. Until then the check repeats
                // every frame.
                if (gameCore.enemies[gameCore.bossIndex].state == 31 && !gameCore.visited[4] && gameCore.player.isGrounded() && !gameCore.player.attacking && !battleMenu.isOpen()) {
                    battleMenu.setVisible(true, 1);
                    gameCore.visited[4] = true;
                }
                break;
            case 24:  // boss对话
                if (gameCore.enemies[gameCore.bossIndex].state == 31 && !gameCore.visited[5] && gameCore.player.isGrounded() && !gameCore.player.attacking && !battleMenu.isOpen()) {
                    battleMenu.setVisible(true, 1);
                    gameCore.visited[5] = true;
                }
                break;
            case 28:
                if (gameCore.enemies[gameCore.bossIndex].state == 31 && !gameCore.visited[6] && gameCore.player.isGrounded() && !gameCore.player.attacking && !battleMenu.isOpen()) {
                    battleMenu.setVisible(true, 1);
                    gameCore.visited[6] = true;
                }
                break;
            default:
                break;
        }
        gameCore.updateEnemies();
        // Skill cooldowns and the battle menu pause while gameCore reports danger; the battle menu
        // also waits out any fade.
        if (!gameCore.isInDanger()) {
            tickSlotCooldown();
        }
        gameCore.tickTimers();
        if (!transitioning && !gameCore.isInDanger()) {
            battleMenu.update();
        }
    }

    private void startFade(byte targetState, byte fadeType, int length) {
        // Arms the two-half transition to targetState with overlay type 1, no extra delay and a
        // one-frame length; render performs the swap as traced at its fadeOut check.
        transitioning = true;
        fadeOut = true;
        fadeDelay = 0;
        nextState = targetState;
        transitionType = 1;
        fadeFrame = 0;
        fadeLength = 1;
    }

    private void drawFadeOverlay(Graphics graphics) {
        drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
    }

    // 开篇故事（打字机效果）
    private void drawIntroStory(Graphics graphics) {
        // Two texts are typed one character per rendered frame: introText, then secondIntroText.
        // Each stays up for 20 frames after its last character.
        TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
        switch (introStep) {
            case 0: {
                // Wrapped to 200 pixels and centred as a block: with three lines and a 16-pixel
                // font on a 320-pixel screen, the lines start at 136, 152 and 168.
                String[] storyLines = Rand.splitLines(String.valueOf(typedText), GameCanvas.font, 200);
                for (int i = 0; i < storyLines.length; i++) {
                    TriggerManager.drawText(graphics, storyLines[i], 20, GameCanvas.height / 2 - storyLines.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight, 16777215, 0);
                }
                if (charIndex < introText.length()) {
                    typedText.append(introText.charAt(charIndex));
                    charIndex++;
                    return;
                }
                if (introWait < 20) {
                    introWait++;
                    return;
                }
                introWait = 0;
                charIndex = 0;
                typedText = new StringBuffer();
                introStep++;
                return;
            }
            case 1: {
                String[] storyLines = Rand.splitLines(String.valueOf(typedText), GameCanvas.font, 200);
                for (int i = 0; i < storyLines.length; i++) {
                    TriggerManager.drawText(graphics, storyLines[i], 20, GameCanvas.height / 2 - storyLines.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight, 16777215, 0);
                }
                if (charIndex < secondIntroText.length()) {
                    typedText.append(secondIntroText.charAt(charIndex));
                    charIndex++;
                    return;
                }
                if (introWait < 20) {
                    introWait++;
                    return;
                }
                introWait = 0;
                charIndex = 0;
                typedText = new StringBuffer();
                // When the second text ends, the saves are rebuilt and the level loads, so new
                // games started from the menu, including one confirmed over an old save, pass
                // through here.
                unloadScreen((byte) 2);
                StageManager.createDefaultSave();
                StageManager.createMapSave();
                loadScreen((byte) 30);
                break;
            }
            default:
                break;
        }
    }

    private void advanceFrame() {
        frameCount++;
    }

    private void setMenuMode(byte mode) {
        // Sets both mode fields together so that the key handler's paired checks agree.
        this.menuMode = mode;
        pendingMenuMode = mode;
    }

    // 主菜单
    private void drawMainMenu(final Graphics graphics) {
        // The cover is drawn first on every frame. Mode 1 puts the entry list over it, and mode 2
        // a 176×208 page chosen by menuIndex.
        TriggerManager.drawImage2(graphics, coverPicture, 0, 0);
        switch (menuMode) {
            case 1:
                // The list is centred on its seven rows, so its top is height/2 minus 7 ×
                // fontHeight / 2. Each entry is drawn twice, one pixel apart in two colours, as a
                // shadow.
                drawFrame(graphics, GameCanvas.width / 2 - GameCanvas.font.stringWidth("开始") - 20 + 10, GameCanvas.height / 2 - (menuItems.length * GameCanvas.fontHeight + 10) / 2, GameCanvas.font.stringWidth("开始游戏") + 40, menuItems.length * GameCanvas.fontHeight + 10);
                for (int i = 0; i < menuItems.length; i++) {
                    TriggerManager.drawText(graphics, menuItems[i], GameCanvas.width / 2 + 1 + 10, GameCanvas.height / 2 - menuItems.length * GameCanvas.fontHeight / 2 + 1 + i * GameCanvas.fontHeight, 11897672, 17);
                    TriggerManager.drawText(graphics, menuItems[i], GameCanvas.width / 2 + 10, GameCanvas.height / 2 - menuItems.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight, 5381901, 17);
                    if (i == menuIndex) {
                        // The cursor sits left of the text, vertically centred on the selected
                        // row: half a font height down, minus 6.
                        drawIcon(graphics, cursorIcon, GameCanvas.width / 2 - GameCanvas.font.stringWidth("开始") - 15 + 10, GameCanvas.height / 2 - menuItems.length * GameCanvas.fontHeight / 2 + i * GameCanvas.fontHeight + GameCanvas.fontHeight / 2 - 6, 0, 0, 14, 11, 6);
                    }
                }
                return;
            case 2:
                drawFrame(graphics, GameCanvas.width / 2 - 176 / 2, GameCanvas.height / 2 - 208 / 2, 176, 208);
                switch (menuIndex) {
                    case 2: // 游戏积分
                        TriggerManager.drawText(graphics, "游戏积分", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - 208 / 2 + 8, 11897672, 17);
                        TriggerManager.drawText(graphics, "游戏积分", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 8, 5381901, 17);
                        // The three scores sit at a third of the screen width, two font heights
                        // apart, starting at y 117.
                        TriggerManager.drawOutlinedText(graphics, new StringBuffer("一.").append(scores[0]).toString(), GameCanvas.width / 3, 117, 16316640, 2691585, 0);
                        TriggerManager.drawOutlinedText(graphics, new StringBuffer("二.").append(scores[1]).toString(), GameCanvas.width / 3, 117 + (GameCanvas.fontHeight << 1), 16316640, 2691585, 0);
                        TriggerManager.drawOutlinedText(graphics, new StringBuffer("三.").append(scores[2]).toString(), GameCanvas.width / 3, 117 + (GameCanvas.fontHeight << 2), 16316640, 2691585, 0);
                        break;
                    case 3: { // 游戏设置
                        TriggerManager.drawText(graphics, "游戏设置", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - 208 / 2 + 8, 11897672, 17);
                        TriggerManager.drawText(graphics, "游戏设置", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 8, 5381901, 17);
                        String label = "音 乐 ";
                        String text;
                        if (musicOn) {
                            text = new StringBuffer(label).append("<开>").toString();
                        } else {
                            text = new StringBuffer(label).append("<关>").toString();
                        }
                        TriggerManager.drawOutlinedText(graphics, text, GameCanvas.width / 2, GameCanvas.height / 2, 16316640, 2691585, 17);
                        break;
                    }
                    case 4: // 游戏帮助
                        TriggerManager.drawText(graphics, "游戏帮助", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - 208 / 2 + 8, 11897672, 17);
                        TriggerManager.drawText(graphics, "游戏帮助", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 8, 5381901, 17);
                        helpPager.render(graphics);
                        TriggerManager.drawOutlinedText(graphics, new StringBuffer("<").append(helpPager.currentPage() + 1).append("/").append(helpPager.pageCount()).append(">").toString(), GameCanvas.width / 2, GameCanvas.height / 2 + 208 / 2 - 3 - GameCanvas.fontHeight, 16316640, 2691585, 17);
                        break;
                    case 5: // 游戏关于
                        TriggerManager.drawText(graphics, "游戏关于", GameCanvas.width / 2 + 1, GameCanvas.height / 2 - 208 / 2 + 8, 11897672, 17);
                        TriggerManager.drawText(graphics, "游戏关于", GameCanvas.width / 2, GameCanvas.height / 2 - 208 / 2 + 8, 5381901, 17);
                        aboutPager.render(graphics);
                        // The about page shows its page indicator only when it has more than one
                        // page; the help page always shows it.
                        if (aboutPager.pageCount() > 1) {
                            TriggerManager.drawOutlinedText(graphics, new StringBuffer("<").append(aboutPager.currentPage() + 1).append("/").append(aboutPager.pageCount()).append(">").toString(), GameCanvas.width / 2, GameCanvas.height / 2 + 208 / 2 - 3 - GameCanvas.fontHeight, 16316640, 2691585, 17);
                        }
                        break;
                    default:
                        break;
                }
                TriggerManager.drawText(graphics, "返回", GameCanvas.width / 2 + 176 / 2 - 2, GameCanvas.height / 2 + 208 / 2 - GameCanvas.fontHeight - 3, 5381901, 24);
                break;
            default:
                break;
        }
    }

    // 读取进度条与提示
    private void drawLoading(final Graphics graphics) {
        // stepsLeft is the number of remaining steps, clamped to 0..10, and the bar width is
        // (width - 34) / stepsLeft, so the bar grows faster near the end. On a 240-pixel width:
        // step 1 gives 22 px, step 5 gives 41, step 8 gives 103, and step 9 or later gives 206.
        int stepsLeft = 10 - loadStep;
        if (stepsLeft > 10) {
            stepsLeft = 10;
        }
        if (stepsLeft <= 0) {
            stepsLeft = 0;
        }
        int barWidth;
        if (stepsLeft == 10) {
            barWidth = 0;
        } else if (stepsLeft == 0) {
            barWidth = GameCanvas.width - 34;
        } else {
            barWidth = (GameCanvas.width - 34) / stepsLeft;
        }
        // The left cap comes from the 5×5 region at the image's left edge. The bar body is three
        // coloured rows from y 299 to 303, and the right cap comes from the next 5×5 region,
        // placed just after the bar's end.
        TriggerManager.drawImageClipped(graphics, progressBarImage, 12, 299, 0, 0, 5, 5);
        TriggerManager.fillRect(graphics, 17, 299, barWidth, 1, 4259840);
        TriggerManager.fillRect(graphics, 17, 300, barWidth, 3, 8455687);
        TriggerManager.fillRect(graphics, 17, 303, barWidth, 1, 4259840);
        TriggerManager.drawImageClipped(graphics, progressBarImage, barWidth + 17, 299, 5, 0, 5, 5);
        // The tip is wrapped to 214 pixels, one line per font height from y 26.
        final String[] tipLines = Rand.splitLines(tipText, GameCanvas.font, 214);
        for (int i = 0; i < tipLines.length; ++i) {
            TriggerManager.drawText(graphics, tipLines[i], 13, 26 + i * GameCanvas.fontHeight, 16777215, 0);
        }
    }

    private void drawSystemMenu(Graphics graphics) {
        // Four label rows from systemText, 17 pixels apart from y 110, inside an 89×95 frame. The
        // cursor sits one pixel above its row at x 87.
        drawFrame(graphics, 77, 95, 89, 95);
        for (int i = 0; i < 4; i++) {
            TriggerManager.drawImageClipped(graphics, systemText, 99, 110 + i * 17, 0, i * 11, 47, 11);
        }
        drawIcon(graphics, cursorIcon, 87, 109 + systemMenuIndex * 17, 0, 0, 14, 11, 6);
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        // Two overlapping rectangles give an outline with cut corners, and three inset fills build
        // the border. The corners are finished with 10×10 pieces of dialogueBoard; the right-hand
        // ones go through drawImageFlipped with mode 4.
        TriggerManager.fillRect(graphics, x, y + 1, w, h - 2, 5381901);
        TriggerManager.fillRect(graphics, x + 1, y, w - 2, h, 5381901);
        TriggerManager.fillRect(graphics, x + 1, y + 1, w - 2, h - 2, 16762368);
        TriggerManager.fillRect(graphics, x + 2, y + 2, w - 4, h - 4, 5381901);
        TriggerManager.fillRect(graphics, x + 3, y + 3, w - 6, h - 6, 16446145);
        TriggerManager.drawImageClipped(graphics, dialogueBoard, x, y, 0, 0, 10, 10);
        TriggerManager.drawImageClipped(graphics, dialogueBoard, x, y + h - 10, 0, 10, 10, 10);
        TriggerManager.drawImageFlipped(graphics, dialogueBoard, x + w - 10, y, 0, 0, 10, 10, (byte) 4);
        TriggerManager.drawImageFlipped(graphics, dialogueBoard, x + w - 10, y + h - 10, 0, 10, 10, 10, (byte) 4);
    }

    public final void showMessage(byte type, int value, String text) {
        // Kind -1 is queued straight into row value. Kinds 1, 2, 3 and 5 go to row 1, and only
        // when no message of the same kind is pending. Kind 4 only accumulates spirits for
        // drawMessages. Kind 2 always shows 使用道具, whatever text is passed.
        switch (type) {
            case -1:
                queueMessage(type, value, text);
                return;
            case 1:
                if (!kind1Shown) {
                    queueMessage(type, 1, text);
                    kind1Shown = true;
                    return;
                }
                break;
            case 2:
                if (!kind2Shown) {
                    queueMessage(type, 1, "使用道具");
                    kind2Shown = true;
                    return;
                }
                break;
            case 3:
                if (!kind3Shown) {
                    queueMessage(type, 1, text);
                    kind3Shown = true;
                    return;
                }
                break;
            case 4:
                spiritCount += value;
                spiritPending = true;
                return;
            case 5:
                if (!kind5Shown) {
                    queueMessage(type, 1, text);
                    kind5Shown = true;
                }
                break;
            default:
                break;
        }
    }

    private void queueMessage(byte kind, int row, String text) {
        // Takes the first free slot in the row and gives it 22 frames. If all 30 slots are in use
        // the message is dropped; row must be 0 to 2.
        for (int i = 0; i < messageUsed[row].length; i++) {
            if (!messageUsed[row][i]) {
                messageUsed[row][i] = true;
                messageKind[row][i] = kind;
                messages[row][i] = text;
                messageTimer[row][i] = 22;
                return;
            }
        }
    }

    private void drawMessages(Graphics graphics) {
        // Walks the slots row by row, handles only the first slot with time left, then returns.
        // Queued messages therefore play one after another: a second message starts on the frame
        // after the first has spent its 22 frames.
        for (int i = 0; i < messageUsed.length; i++) {
            for (int j = 0; j < messageUsed[i].length; j++) {
                // Timer 21 down to 12 slides the text up into place, 3 pixels per frame from 27
                // pixels below. Timers 11 to 3 hold it at rest, and 2 and 1 draw nothing.
                if (messageTimer[i][j] > 0) {
                    messageTimer[i][j]--;
                    if (messageTimer[i][j] > 2) {
                        // Drawing is clipped to a 90-pixel-wide box at the top right, and the clip
                        // is restored to the full screen afterwards.
                        graphics.setClip(147, 3, 90, 40 + GameCanvas.fontHeight);
                        for (int lineIdx = 0; lineIdx < Rand.splitLines(messages[i][j], GameCanvas.font, 90).length; lineIdx++) {
                            if (messageTimer[i][j] >= 12) {
                                TriggerManager.drawText(graphics, Rand.splitLines(messages[i][j], GameCanvas.font, 90)[lineIdx], GameCanvas.width - 3 - 90, 3 + lineIdx * GameCanvas.fontHeight + (messageTimer[i][j] - 12) * 3, 16777215, 0);
                            } else {
                                TriggerManager.drawText(graphics, Rand.splitLines(messages[i][j], GameCanvas.font, 90)[lineIdx], GameCanvas.width - 3 - 90, 3 + lineIdx * GameCanvas.fontHeight, 16777215, 0);
                            }
                        }
                        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                        return;
                    }
                    return;
                }
                // A slot whose time is up frees its kind for the next showMessage and is blanked.
                switch (messageKind[i][j]) {
                    case 1:
                        kind1Shown = false;
                        break;
                    case 2:
                        kind2Shown = false;
                        break;
                    case 3:
                        kind3Shown = false;
                        break;
                    case 5:
                        kind5Shown = false;
                        break;
                    default:
                        break;
                }
                messages[i][j] = "";
                messageKind[i][j] = -1;
            }
            // Slots are marked free only after a whole row has no message running.
            for (int j = 0; j < messageUsed[i].length; j++) {
                messageUsed[i][j] = false;
            }
        }
        // Spirit totals are handled only on frames with no message running. After 11 such frames,
        // the sum goes out as one kind -1 message and the counter restarts.
        if (spiritPending) {
            spiritTimer++;
            if (spiritTimer > 10) {
                queueMessage((byte) -1, 1, new StringBuffer("获得灵魂").append(spiritCount).append("个").toString());
                spiritPending = false;
                spiritCount = 0;
                spiritTimer = 0;
            }
        }
    }

    public static void setFadeColor(int color) {
        fadeColor = color;
    }

    public static void startFadeScreen(byte type, byte level) {
        // The selector is the literal 0, so only the first case runs: fadeLevel becomes level, and
        // level 0 switches the overlay off through setFade(false, 0). Any other level keeps the
        // overlay on at that level with direction 0, so drawWorld holds it steady.
        fadeEnabled = true;
        fadeDirection = 0;
        switch (0) {
            case 0:
                fadeLevel = level;
                if (level == 0) {
                    setFade(false, level);
                    return;
                }
                break;
            case 1:
                fadeLevel = 0;
                return;
            case 2:
                fadeLevel = 3;
                break;
            default:
                break;
        }
    }

    public static void setFade(boolean enabled, byte direction) {
        // Direction 1 restarts the overlay from level 0 and direction 2 from level 3; drawWorld
        // then steps the level once per frame. Other directions keep the current level.
        fadeEnabled = enabled;
        fadeDirection = direction;
        switch (direction) {
            case 1:
                fadeLevel = 0;
                return;
            case 2:
                fadeLevel = 3;
                break;
            default:
                break;
        }
    }

    // 绘制游戏世界与界面
    private void drawWorld(Graphics graphics) {
        // Draws the level back to front: map, blocks, items, friends, hostages, scene bullets,
        // enemies, pickups, player, effects, shots. Floating numbers and the HUD follow. Only
        // afterwards are entities updated, the camera moved and positions synced, so each frame
        // shows the previous update.
        StageManager.map.draw(graphics);
        if (gameCore.blockCount > 0) {
            for (int i = 0; i < gameCore.blocks.length; i++) {
                // Blocks are the exception: they are synced and updated here, just before being
                // drawn.
                gameCore.blocks[i].syncPositions();
                gameCore.blocks[i].updateAll();
                gameCore.blocks[i].render(graphics);
            }
        }
        if (gameCore.itemCount > 0) {
            for (int i = 0; i < gameCore.items.length; i++) {
                gameCore.items[i].render(graphics);
            }
        }
        if (gameCore.pickupCount > 0) {
            for (int i = 0; i < gameCore.friends.length; i++) {
                gameCore.friends[i].render(graphics);
            }
        }
        if (gameCore.hostageCount > 0) {
            for (int i = 0; i < gameCore.hostages.length; i++) {
                gameCore.hostages[i].render(graphics);
            }
        }
        TriggerManager layer = gameCore.sceneLayer;
        if (layer.count > 0) {
            for (int i = 0; i < layer.bullets.length; i++) {
                layer.bullets[i].render(graphics);
            }
        }
        for (int i = 0; i < gameCore.enemies.length; i++) {
            gameCore.enemies[i].render(graphics);
        }
        itemPickups.render(graphics);
        gameCore.player.render(graphics);
        for (int i = 0; i < gameCore.effects.length; i++) {
            if (gameCore.effects[i].isActive()) {
                gameCore.effects[i].render(graphics);
            }
        }
        for (int i = 0; i < gameCore.shots.length; i++) {
            if (gameCore.shots[i].isActive()) {
                gameCore.shots[i].render(graphics);
            }
        }
        // 伤害数字: [0]剩余帧 [1]数值 [2]x [3]y [4]类型 [5]x速度
        for (int i = 0; i < gameCore.damageNumbers.length; i++) {
            int[] number = gameCore.damageNumbers[i];
            if (number[0] > 0) {
                // Type 0 is drawn over its last five frames, rising 8, 6, 4 and 2 pixels (20 in
                // all) and drifting by number[5] each frame. Type 1 rises the same way without
                // drift.
                switch (number[4]) {
                    case 0:
                        switch (number[0]) {
                            case 1:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[2] += number[5];
                                continue;
                            case 2:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 2;
                                number[2] += number[5];
                                continue;
                            case 3:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 4;
                                number[2] += number[5];
                                continue;
                            case 4:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 6;
                                number[2] += number[5];
                                continue;
                            case 5:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 8;
                                number[2] += number[5];
                                continue;
                            default:
                                continue;
                        }
                    case 1:
                        switch (number[0]) {
                            case 1:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                break;
                            case 2:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 2;
                                continue;
                            case 3:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 4;
                                continue;
                            case 4:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 6;
                                continue;
                            case 5:
                                TriggerManager.drawNumber(graphics, numberLarge, number[1], StageManager.toScreenX(number[2]), StageManager.toScreenY(number[3]), numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 1);
                                number[0]--;
                                number[3] -= 8;
                                continue;
                            default:
                                continue;
                        }
                        break;
                    case 2:
                        // Type 2 is not drawn here. Below 7 it rises 2 pixels per frame while
                        // counting down; from 7 up it only counts down.
                        if (number[0] < 7) {
                            number[0]--;
                            number[3] -= 2;
                            continue;
                        }
                        break;
                    default:
                        continue;
                }
                number[0]--;
            }
        }
        // The combo counter shifts 4 pixels left only while hitFlashFrames is exactly 2.
        int offsetX = 0;
        if (hitFlashFrames <= 0) {
            offsetX = 0;
        } else if (hitFlashFrames < 2) {
            offsetX = 0;
        } else if (hitFlashFrames < 3) {
            offsetX = -4;
        }
        if (StageManager.getComboCount() > 0) {
            TriggerManager.drawNumber(graphics, numberLarge, StageManager.getComboCount(), offsetX + 205, 90 + hitText.getHeight() / 2 - 10, numberLarge.getWidth() / 10, numberLarge.getHeight(), 0, false, 2);
            TriggerManager.drawImage2(graphics, hitText, offsetX + 205, 90);
            // Both combo timers stop while gameCore reports danger. Once hitComboTimer drops below
            // 0, the combo count resets.
            if (!gameCore.isInDanger()) {
                hitFlashFrames--;
                hitComboTimer--;
            }
            if (hitComboTimer < 0) {
                comboCount = 0;
            }
        }
        if (taskCompleteTicks > 0) {
            int color = 0;
            switch (taskCompleteTicks % 2) {
                case 0:
                    color = 16711680;
                    break;
                case 1:
                    color = 16777215;
                    break;
                default:
                    break;
            }
            // The text rises 5 pixels per tick as the count falls: at 15 ticks it sits at the
            // anchor, at 5 ticks 50 pixels above it. Its colour alternates every frame.
            TriggerManager.drawOutlinedText(graphics, "完成任务", StageManager.toScreenX(0), StageManager.toScreenY(0) - (15 - taskCompleteTicks) * 5, color, 0, 17);
            taskCompleteTicks--;
        }
        if (StageManager.isFrozen()) {
            if (iconFrame + 1 <= 5) {
                iconFrame++;
            } else {
                iconFrame = 0;
            }
        }
        battleMenu.drawBack(graphics);
        battleMenu.draw(graphics);
        if (notEnoughQiTicks > 0) {
            drawPanel(graphics, GameCanvas.width / 2 - GameCanvas.font.stringWidth("真气不足") / 2 - 10, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - 10, GameCanvas.font.stringWidth("真气不足") + 20, GameCanvas.fontHeight + 20, true, 16314584);
            TriggerManager.drawText(graphics, "真气不足", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2, 0, 17);
            if (!gameCore.isInDanger()) {
                notEnoughQiTicks--;
            }
        }
        if (skillCooldownTicks > 0) {
            drawPanel(graphics, GameCanvas.width / 2 - GameCanvas.font.stringWidth("技能尚在冷却") / 2 - 10, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - 10, GameCanvas.font.stringWidth("技能尚在冷却") + 20, GameCanvas.fontHeight + 20, true, 16314584);
            TriggerManager.drawText(graphics, "技能冷却中", GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2, 0, 17);
            if (!gameCore.isInDanger()) {
                skillCooldownTicks--;
            }
        }
        // The HUD is hidden while the battle menu is open.
        if (!battleMenu.isOpen()) {
            // 生命与气力条
            TriggerManager.fillRect(graphics, 0, 0, 94, 15, 5197647);
            TriggerManager.fillRect(graphics, 0, 1, 94, 13, 0);
            TriggerManager.drawImageClipped(graphics, hpBar, 94, 0, 2, 0, 9, 15);
            TriggerManager.fillRect(graphics, 0, 2, hpBarWidth, 1, 0);
            TriggerManager.fillRect(graphics, 0, 3, hpBarWidth, 3, 6029312);
            TriggerManager.fillRect(graphics, 0, 6, hpBarWidth, 1, 0);
            TriggerManager.fillRect(graphics, 0, 8, mpBarWidth, 1, 0);
            TriggerManager.fillRect(graphics, 0, 9, mpBarWidth, 3, 100);
            TriggerManager.fillRect(graphics, 0, 12, mpBarWidth, 1, 0);
            if (gameCore.getHp() > 0) {
                // Fill width is scaled with the multiplication first to keep integer precision: a
                // 24-pixel bar at 50 of 100 health fills 12 pixels.
                TriggerManager.fillRect(graphics, 0, 2, hpBarWidth * gameCore.getHp() / gameCore.getMaxHp(), 1, 6029312);
                TriggerManager.fillRect(graphics, 0, 3, hpBarWidth * gameCore.getHp() / gameCore.getMaxHp(), 3, 12060682);
                TriggerManager.fillRect(graphics, 0, 6, hpBarWidth * gameCore.getHp() / gameCore.getMaxHp(), 1, 6029312);
            }
            TriggerManager.drawImageClipped(graphics, numberYellow, 78, 2, 40, 0, 4, 5);
            TriggerManager.drawNumber(graphics, numberYellow, gameCore.getMaxHp(), 83, 2, 4, 5, 0, false, 0);
            TriggerManager.drawNumber(graphics, numberYellow, gameCore.getHp(), 78, 2, 4, 5, 0, false, 2);
            if (gameCore.getAmmo() > 0) {
                TriggerManager.fillRect(graphics, 0, 8, mpBarWidth * gameCore.getAmmo() / gameCore.getMaxAmmo(), 1, 100);
                TriggerManager.fillRect(graphics, 0, 9, mpBarWidth * gameCore.getAmmo() / gameCore.getMaxAmmo(), 3, 530616);
                TriggerManager.fillRect(graphics, 0, 12, mpBarWidth * gameCore.getAmmo() / gameCore.getMaxAmmo(), 1, 100);
            }
            TriggerManager.drawImageClipped(graphics, numberBlue, 74, 9, 40, 0, 4, 5);
            TriggerManager.drawNumber(graphics, numberBlue, gameCore.getMaxAmmo(), 79, 9, 4, 5, 0, false, 0);
            TriggerManager.drawNumber(graphics, numberBlue, gameCore.getAmmo(), 74, 9, 4, 5, 0, false, 2);
            // 技能栏与积分
            TriggerManager.drawImage2(graphics, skillBar, 2, 285);
            TriggerManager.drawText(graphics, new StringBuffer("积分：").append(StageManager.score).toString(), GameCanvas.width / 2, GameCanvas.height - 20 - GameCanvas.fontHeight / 2, 16777215, 17);
            if (skillLevels[1] > 0 && gameCore.getAmmo() - slotCost[1] >= 0) {
                // The icon region's height is 13 × (max − cooldown) / max, so slot 1 with 75 of
                // its 150 frames left shows 6 pixels. The icon is drawn only when the skill is
                // learned and affordable.
                TriggerManager.drawImageClipped(graphics, skillIcon, 4, 287, 0, 0, 13, 13 * (slotMaxCooldown[1] - slotCooldown[1]) / slotMaxCooldown[1]);
            }
            if (skillLevels[2] > 0 && gameCore.getAmmo() - slotCost[2] >= 0) {
                TriggerManager.drawImageClipped(graphics, skillIcon, 21, 287, 13, 0, 13, 13 * (slotMaxCooldown[2] - slotCooldown[2]) / slotMaxCooldown[2]);
            }
            TriggerManager.drawImageClipped(graphics, cursorIcon, 0, GameCanvas.height - 14, 0, 0, 14, 14);
        }
        if (gameCore.upgradeNoticeShown) {
            // "经脉可升级" shows on two frames of every three and disappears after 100 frames, when
            // upgradeNoticeShown is cleared.
            if (gameCore.upgradeNoticeTicks % 3 != 2) {
                TriggerManager.drawOutlinedText(graphics, "经脉可升级", GameCanvas.width, GameCanvas.height - GameCanvas.fontHeight - 30, 16711680, 16777215, 24);
            }
            if (gameCore.upgradeNoticeTicks + 1 < 100) {
                gameCore.upgradeNoticeTicks++;
            } else {
                gameCore.upgradeNoticeShown = false;
                gameCore.upgradeNoticeTicks = 0;
            }
        }
        drawMessages(graphics);
        // Levels 1 to 7 all cover the screen in fadeColor. The level then moves one step toward 7
        // or toward 0 per frame, according to fadeDirection.
        if (fadeEnabled) {
            switch (fadeLevel) {
                case 1:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 2:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 3:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 4:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 5:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 6:
                    drawSolidPanel(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                case 7:
                    TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, fadeColor);
                    break;
                default:
                    break;
            }
            switch (fadeDirection) {
                case 1:
                    if (fadeLevel < 7) {
                        fadeLevel++;
                    }
                    break;
                case 2:
                    if (fadeLevel > 0) {
                        fadeLevel--;
                    }
                    break;
                default:
                    break;
            }
        }
        // Logic update, camera move and position sync all come after the drawing.
        updateEntities();
        gameCore.moveCamera();
        animateEntities();
    }

    private void updateEntities() {
        // The count-guarded groups are updated only when their count is above 0, because
        // unloadScreen(31) nulls those arrays and zeroes the counts. Effects also update while
        // waiting to reappear (reappearTimer above 0); shots update only while active.
        if (gameCore.itemCount > 0) {
            for (int i = 0; i < gameCore.items.length; i++) {
                gameCore.items[i].updateAll();
            }
        }
        if (gameCore.pickupCount > 0) {
            for (int i = 0; i < gameCore.friends.length; i++) {
                gameCore.friends[i].updateAll();
            }
        }
        gameCore.player.updateAll();
        if (gameCore.hostageCount > 0) {
            for (int i = 0; i < gameCore.hostages.length; i++) {
                gameCore.hostages[i].updateAll();
            }
        }
        TriggerManager layer = gameCore.sceneLayer;
        if (layer.count > 0) {
            for (int i = 0; i < layer.bullets.length; i++) {
                layer.bullets[i].updateAll();
            }
        }
        if (gameCore.enemySpawns > 0) {
            for (int i = 0; i < gameCore.enemies.length; i++) {
                gameCore.enemies[i].updateAll();
            }
        }
        for (int i = 0; i < gameCore.effects.length; i++) {
            if (gameCore.effects[i].isActive() || gameCore.effects[i].reappearTimer > 0) {
                gameCore.effects[i].updateAll();
            }
        }
        for (int i = 0; i < gameCore.shots.length; i++) {
            if (gameCore.shots[i].isActive()) {
                gameCore.shots[i].updateAll();
            }
        }
    }

    private void animateEntities() {
        // Runs after gameCore.moveCamera, with the same groups and guards as updateEntities,
        // except that effects sync only while active.
        if (gameCore.itemCount > 0) {
            for (int i = 0; i < gameCore.items.length; i++) {
                gameCore.items[i].syncPositions();
            }
        }
        if (gameCore.pickupCount > 0) {
            for (int i = 0; i < gameCore.friends.length; i++) {
                gameCore.friends[i].syncPositions();
            }
        }
        gameCore.player.syncPositions();
        if (gameCore.hostageCount > 0) {
            for (int i = 0; i < gameCore.hostages.length; i++) {
                gameCore.hostages[i].syncPositions();
            }
        }
        TriggerManager layer = gameCore.sceneLayer;
        if (layer.count > 0) {
            for (int i = 0; i < layer.bullets.length; i++) {
                layer.bullets[i].syncPositions();
            }
        }
        if (gameCore.enemySpawns > 0) {
            for (int i = 0; i < gameCore.enemies.length; i++) {
                gameCore.enemies[i].syncPositions();
            }
        }
        for (int i = 0; i < gameCore.effects.length; i++) {
            if (gameCore.effects[i].isActive()) {
                gameCore.effects[i].syncPositions();
            }
        }
        for (int i = 0; i < gameCore.shots.length; i++) {
            if (gameCore.shots[i].isActive()) {
                gameCore.shots[i].syncPositions();
            }
        }
    }

    public final void showDialog(byte type, boolean showYesOption, boolean showNoOption) {
        // Sets up a modal box. It stores the type and buttons, replaces the previous lines, wraps
        // the type's text to 166 pixels, restarts the expand animation and switches to state 127.
        // Types 7 and 8 share one text.
        this.dialogType = type;
        this.showYes = showYesOption;
        this.showNo = showNoOption;
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = null;
            }
            dialogLines = null;
        }
        switch (type) {
            case 0:
                dialogLines = Rand.splitLines("你被击昏了。", GameCanvas.font, 166);
                break;
            case 1:
                dialogLines = Rand.splitLines("您确定进入下个场景吗？", GameCanvas.font, 166);
                break;
            case 2:
                dialogLines = Rand.splitLines("是否返回主界面？", GameCanvas.font, 166);
                break;
            case 3:
                dialogLines = Rand.splitLines("是否退出游戏？", GameCanvas.font, 166);
                break;
            case 4:
                dialogLines = Rand.splitLines("敌人死亡时爆出的紫色小球可增加人物经验", GameCanvas.font, 166);
                break;
            case 5:
                dialogLines = Rand.splitLines("连击结束时爆出的橙色小球可恢复生命和气力，连击数越高效果越明显。", GameCanvas.font, 166);
                break;
            case 7:
                dialogLines = Rand.splitLines("获得任务物品", GameCanvas.font, 166);
                break;
            case 8:
                dialogLines = Rand.splitLines("获得任务物品", GameCanvas.font, 166);
                break;
            case 9:
                dialogLines = Rand.splitLines("秘宝获得后就起作用，多个秘宝效果可以重叠。也可对其升级，提升效果。", GameCanvas.font, 166);
                break;
            default:
                break;
        }
        dialogScale = 5;
        // When coming from state 35, that state is unloaded first.
        if (StageManager.cmdState == 35) {
            unloadScreen((byte) 35);
        }
        gameCore.setCommand((byte) 127);
    }

    // 提示框，展开动画后显示内容
    private void drawDialogBox(Graphics graphics) {
        // The box grows from its final top-left corner. At a 176-pixel width it is drawn 35, 44,
        // 58, 88 and then 176 pixels wide as dialogScale falls from 5 to 1, one step per frame.
        // The height adds 20 for the button row.
        int x = GameCanvas.width / 2 - 176 / 2;
        int h = dialogLines.length * GameCanvas.fontHeight + 10;
        if (showYes || showNo) {
            h += 20;
        }
        int y = GameCanvas.height / 2 - h / 2;
        drawFrame(graphics, x, y, 176 / dialogScale, h / dialogScale);
        if (dialogScale == 1) {
            for (int i = 0; i < dialogLines.length; i++) {
                TriggerManager.drawText(graphics, dialogLines[i], x + 176 / 2, y + 5 + i * GameCanvas.fontHeight, 0, 17);
            }
            if (showYes) {
                TriggerManager.drawText(graphics, "是", x + 5, y + h - 5 - GameCanvas.fontHeight, 0, 0);
            }
            if (showNo) {
                TriggerManager.drawText(graphics, "否", x + 176 - 5 - GameCanvas.font.stringWidth("否"), y + h - 5 - GameCanvas.fontHeight, 0, 0);
            }
            if (!showNo && !showYes) {
                // The continue prompt shows on 3 of every 6 frames.
                switch (blinkTick % 6) {
                    case 0:
                    case 1:
                    case 2:
                        TriggerManager.drawOutlinedText(graphics, "按任意键继续", GameCanvas.width / 2, GameCanvas.height - GameCanvas.fontHeight - 15, 16777215, 0, 17);
                        break;
                    default:
                        break;
                }
                blinkTick++;
            }
            return;
        }
        dialogScale--;
    }

    private void drawListScreen(Graphics graphics) {
        // Black screen with the wrapped question and two soft-key labels; its keys are handled in
        // state 13.
        TriggerManager.fillRect(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 0);
        for (int i = 0; i < listLines.length; i++) {
            TriggerManager.drawText(graphics, listLines[i], GameCanvas.width / 2, 30 + GameCanvas.fontHeight * i, 15856442, 17);
        }
        TriggerManager.drawText(graphics, "确定", 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 0);
        TriggerManager.drawText(graphics, "返回", GameCanvas.width - 5, GameCanvas.height - GameCanvas.fontHeight - 5, 15856442, 24);
    }

    public final void growHpBarBase(final int n) {
        // Each call adds 15, capped at 93: 24, 39, 54, 69, 84, then 93.
        if (hpBarBase + 15 <= 93) {
            hpBarBase += 15;
            return;
        }
        hpBarBase = 93;
    }

    public final void growMpBarBase(final int n) {
        // Each call adds 12, capped at 84: 18, 30, 42, 54, 66, 78, then 84.
        if (mpBarBase + 12 <= 84) {
            mpBarBase += 12;
            return;
        }
        mpBarBase = 84;
    }

    private void drawReturnList(Graphics graphics) {
        drawPanel(graphics, GameCanvas.width / 2 - GameCanvas.font.stringWidth("返回") / 2 - 10,
                GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - ((Object[]) null).length / 2 * GameCanvas.fontHeight - 5, GameCanvas.font.stringWidth("返回") + 20,
                ((Object[]) null).length * GameCanvas.fontHeight + 10, true, 16314584);
        for (int i = 0; i < ((Object[]) null).length; i++) {
            if (i == 0) {
                TriggerManager.drawOutlinedText(graphics, null, GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - ((Object[]) null).length / 2 * GameCanvas.fontHeight + i * GameCanvas.fontHeight, 0, 16711680, 17);
            } else {
                TriggerManager.drawOutlinedText(graphics, null, GameCanvas.width / 2, GameCanvas.height / 2 - GameCanvas.fontHeight / 2 - ((Object[]) null).length / 2 * GameCanvas.fontHeight + i * GameCanvas.fontHeight, 0, 16777215, 17);
            }
        }
    }

    private static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final boolean drawBorder, final int borderColor) {
        // Fills the interior, inset by 4 pixels, then draws four bands of lines on each side in
        // alternating colours. Each band stops 5 pixels short of the corners, which gives a
        // bevelled edge.
        TriggerManager.fillRect(graphics, x + 4, y + 4, width - 8, height - 8, 16314584);
        TriggerManager.drawLine(graphics, x + 5, y, x + width - 5, y, 7874576);
        TriggerManager.drawLine(graphics, x + 5, y + height - 2, x + width - 5, y + height - 2, 7874576);
        TriggerManager.drawLine(graphics, x, y + 5, x, y + height - 5, 7874576);
        TriggerManager.drawLine(graphics, x + width - 2, y + 5, x + width - 2, y + height - 5, 7874576);
        TriggerManager.drawLine(graphics, x + 5, y + height - 1, x + width - 5, y + height - 1, 5789784);
        TriggerManager.drawLine(graphics, x + width - 1, y + 5, x + width - 1, y + height - 5, 5789784);
        TriggerManager.drawLine(graphics, x + 5, y + 1, x + width - 5, y + 1, 16316584);
        TriggerManager.drawLine(graphics, x + 5, y + height - 3, x + width - 5, y + height - 3, 16316584);
        TriggerManager.drawLine(graphics, x + 1, y + 5, x + 1, y + height - 5, 16316584);
        TriggerManager.drawLine(graphics, x + width - 3, y + 5, x + width - 3, y + height - 5, 16316584);
        TriggerManager.drawLine(graphics, x + 5, y + 2, x + width - 5, y + 2, 7874576);
        TriggerManager.drawLine(graphics, x + 5, y + height - 4, x + width - 5, y + height - 4, 7874576);
        TriggerManager.drawLine(graphics, x + 2, y + 5, x + 2, y + height - 5, 7874576);
        TriggerManager.drawLine(graphics, x + width - 4, y + 5, x + width - 4, y + height - 5, 7874576);
        TriggerManager.drawLine(graphics, x + 5, y + 3, x + width - 5, y + 3, 13150360);
        TriggerManager.drawLine(graphics, x + 5, y + height - 5, x + width - 5, y + height - 5, 13150360);
        TriggerManager.drawLine(graphics, x + 3, y + 5, x + 3, y + height - 5, 13150360);
        TriggerManager.drawLine(graphics, x + width - 5, y + 4, x + width - 5, y + height - 5, 13150360);
    }

    private static void drawSolidPanel(Graphics pen, int x, int y, int w, int h, int color) {
        // The fill starts at the origin with size w × h; every caller passes 0, 0 and the full
        // screen size.
        TriggerManager.fillRect(pen, 0, 0, w, h, color);
    }

    private void tickSlotCooldown() {
        // Takes one frame off each slot per game tick, floored at 0: a 200-frame cooldown clears
        // after 200 unblocked ticks.
        for (int i = 0; i < slotCooldown.length; i++) {
            if (slotCooldown[i] > 0) {
                slotCooldown[i]--;
            }
        }
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int width, int barH, int total, int visible, int position) {
        TriggerManager.drawLine(graphics, x, y + 7, x, y + barH - 7, 7874576);
        TriggerManager.drawLine(graphics, x + 1, y + 7, x + 1, y + barH - 7, 16316584);
        TriggerManager.drawLine(graphics, x + 2, y + 7, x + 2, y + barH - 7, 11030592);
        TriggerManager.fillRect(graphics, x + 3, y + 7, 8, barH - 14, 12300434);
        TriggerManager.drawLine(graphics, x + 11, y + 7, x + 11, y + barH - 7, 11030592);
        TriggerManager.drawLine(graphics, x + 12, y + 7, x + 12, y + barH - 7, 16300104);
        TriggerManager.drawLine(graphics, x + 13, y + 7, x + 13, y + barH - 7, 5244928);
        TriggerManager.drawLine(graphics, x + 15 - 1, y + 7, x + 15 - 1, y + barH - 7, 9461848);
        TriggerManager.drawImageClipped(graphics, null, x, y, 0, 0, 15, 8);
        TriggerManager.drawImageClipped(graphics, null, x, y + barH - 8, 0, 8, 15, 8);
        // The thumb is drawn only when content overflows. track = barH − 13, thumb = visible ×
        // track / total (at least 4), offset = position × track / total. Example: barH 100, total
        // 50, visible 10 and position 20 give a 17-pixel thumb 34 pixels down the track.
        if (total > visible) {
            int track = barH - 13;
            int thumbHeight = visible * track / total;
            if (thumbHeight < 4) {
                thumbHeight = 4;
            }
            int offsetTop = position * track / total;
            if (y + offsetTop + thumbHeight > y + barH) {
                y = y + barH - thumbHeight - thumbHeight - 13;
            }
            int thumbTop = y + 7 + offsetTop;
            int thumbLeft = x + 3;
            TriggerManager.drawLine(graphics, thumbLeft, thumbTop + 1, thumbLeft, thumbTop + thumbHeight - 1, 3168448);
            TriggerManager.fillRect(graphics, thumbLeft + 1, thumbTop + 1, 5, thumbHeight - 2, 6850784);
            TriggerManager.drawLine(graphics, thumbLeft + 6, thumbTop + 1, thumbLeft + 6, thumbTop + thumbHeight - 1, 3168448);
            TriggerManager.drawLine(graphics, thumbLeft + 7, thumbTop + 1, thumbLeft + 7, thumbTop + thumbHeight - 1, 2637968);
            TriggerManager.drawImageClipped(graphics, null, thumbLeft, thumbTop, 0, 0, 8, 2);
            TriggerManager.drawImageClipped(graphics, null, thumbLeft, thumbTop + thumbHeight - 2, 0, 2, 8, 2);
        }
    }

    public final void openInfo(String filePath, byte mode, int section) {
        // Each call builds a new DialogBox for the file and section and switches to state 36,
        // where render draws it and 53 and -5 are forwarded to it.
        dialog = new DialogBox(this, filePath, section);
        infoMode = mode;
        gameCore.setCommand((byte) 36);
    }

    public final void openInfoAt(String filePath, byte mode, int section, int hostageIndex, int x, int y) {
        // Like openInfo, but with section and infoMode fixed at 1; the hostage index is stored on
        // the box after switching to state 36.
        dialog = new DialogBox(this, filePath, 1);
        infoMode = 1;
        gameCore.setCommand((byte) 36);
        dialog.hostageIndex = hostageIndex;
    }

    private static void openUrl(String url) {
        // Asks the platform to open the link and then quits. If the request throws, the stack
        // trace is printed and the game keeps running.
        try {
            _Project.instance.platformRequest(url);
            _Project.instance.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playMusic(String resPath) {
        // Closes the current player, then builds a new looping (-1) MIDI player from the resource
        // and prefetches it. It does not start playback; resumeMusic does that. Failures are
        // swallowed, and a failed createPlayer leaves bgmPlayer null, which resumeMusic and
        // stopMusic then absorb in their own catch blocks.
        closeMusic();
        try {
            if (bgmPlayer == null) {
                bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(resPath), "audio/midi");
                bgmPlayer.prefetch();
                bgmPlayer.setLoopCount(-1);
                return;
            }
            closeMusic();
            bgmPlayer = Manager.createPlayer(getClass().getResourceAsStream(resPath), "audio/midi");
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount(-1);
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * Starts playback only when music is on. A started player is stopped before start. A null
     * player throws inside the try and is ignored.
     */
    private void resumeMusic() {
        if (musicOn) {
            try {
                if (bgmPlayer.getState() == Player.STARTED) {
                    bgmPlayer.stop();
                }
                bgmPlayer.start();
            } catch (Exception e) {
                // 忽略异常
            }
        }
    }

    public static void stopMusic() {
        // Stops only a started player; a null player throws inside the try and is ignored.
        try {
            if (bgmPlayer.getState() != Player.STARTED) {
                return;
            }
            bgmPlayer.stop();
        } catch (Exception e) {
            // 忽略异常
        }
    }

    private static void closeMusic() {
        // Frees the player and nulls it, so the next playMusic builds a fresh one.
        if (bgmPlayer != null) {
            bgmPlayer.close();
            bgmPlayer = null;
        }
    }

    /**
     * Always draws the 14×11 region at the image origin with transform 6 (Sprite.TRANS_ROT270). It
     * therefore lands 11 wide and 14 tall with its top-left at (x, y). A null image draws
     * nothing.
     */
    private static void drawIcon(final Graphics graphics, final Image image, final int x, final int y, final int srcX, final int srcY, final int width, final int height, final int transform) {
        if (image != null) {
            graphics.drawRegion(image, 0, 0, 14, 11, 6, x, y, 0);
        }
    }
}
