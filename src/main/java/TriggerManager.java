import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers plus a trigger list. All zone triggers share one bullet pool and one set
 * of wave counters.
 */
public class TriggerManager {

    /**
     * Map a transform code to a DirectGraphics manipulation value.
     * 1-3 rotate by 270/180/90, 4 flips horizontally, 5-7 flip and rotate by 270/180/90.
     */
    public static int toManipulation(int transform) {
        // The result is a DirectGraphics manipulation: rotation degrees, plus 8192
        // (FLIP_HORIZONTAL) for codes 4-7, e.g. 8462 = 8192 + 270.
        switch (transform) {
            case 1:
                return DirectGraphics.ROTATE_270;
            case 2:
                return DirectGraphics.ROTATE_180;
            case 3:
                return DirectGraphics.ROTATE_90;
            case 4:
                return DirectGraphics.FLIP_HORIZONTAL;
            case 5:
                return 8462;
            case 6:
                return 8372;
            case 7:
                return 8282;
        }
        // Code 0 and any unlisted code give 0, which means no transform.
        return 0;
    }

    // -------------------------------------------------------------------------
    // Drawing helpers
    // -------------------------------------------------------------------------
    public static void drawLine(Graphics g,
                                int x1,
                                int y1,
                                int x2,
                                int y2,
                                int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(Graphics g,
                                int x,
                                int y,
                                int w,
                                int h,
                                int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawText(Graphics g,
                                String text,
                                int x,
                                int y,
                                int color,
                                int anchor) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawOutlinedText(Graphics g,
                                        String text,
                                        int x,
                                        int y,
                                        int fgColor,
                                        int outlineColor,
                                        int anchor) {
        // The outline is drawn first at the four 1px offsets so the foreground pass lands on top
        // of it.
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fgColor);
        g.drawString(text, x, y, anchor);
    }

    public static void drawImage2(Graphics g,
                                  Image image,
                                  int x,
                                  int y) {
        if (image == null) {
            return;
        }
        // MIDP treats anchor 0 as TOP | LEFT.
        g.drawImage(image, x, y, 0);
    }

    /**
     * Draw a clipped region of an image (sub-image / sprite frame).
     *
     * @param srcX source x within image
     * @param srcY source y within image
     * @param w    width to clip
     * @param h    height to clip
     */
    public static void drawImageClipped(Graphics g,
                                        Image image,
                                        int dstX,
                                        int dstY,
                                        int srcX,
                                        int srcY,
                                        int w,
                                        int h) {
        // A null image or an empty region draws nothing and leaves the clip untouched.
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        // setClip replaces the current clip instead of intersecting it, so the caller's clip is
        // saved above and restored below.
        g.setClip(dstX, dstY, w, h);
        // Shifting by the source offset puts pixel (srcX, srcY) at (dstX, dstY); e.g. srcX 21 with
        // dstX 100 draws the whole image at x 79.
        g.drawImage(image, dstX - srcX, dstY - srcY, 0);
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Draw an image with a transform code (see {@link #toManipulation(int)}).
     */
    public static void drawImageRotated(Graphics g,
                                        Image image,
                                        int x,
                                        int y,
                                        byte transform) {
        if (image == null) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The byte code goes through toManipulation; anchor 0 puts the top-left corner at (x,
        // y).
        dg.drawImage(image, x, y, 0, toManipulation(transform));
    }

    /**
     * Draw a horizontally flipped image inside a fixed 10x10 clip at (dstX, dstY).
     */
    public static void drawImageFlipped(Graphics g,
                                        Image image,
                                        int dstX,
                                        int dstY,
                                        int srcX,
                                        int srcY,
                                        int w,
                                        int h,
                                        byte transform) {
        if (image == null) {
            return;
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The clip is a fixed 10x10 and only srcY shifts the image; the previous clip is restored
        // afterwards.
        g.setClip(dstX, dstY, 10, 10);
        dg.drawImage(image, dstX, dstY - srcY, 0, toManipulation(4));
        g.setClip(savedX, savedY, savedW, savedH);
    }

    /**
     * Draw the absolute value of a number using digit glyphs from a strip image.
     * align: 0 = starts at x, 1 = centered on x, 2 = ends at x.
     */
    public static void drawNumber(Graphics g,
                                  Image image,
                                  int value,
                                  int x,
                                  int y,
                                  int digitW,
                                  int digitH,
                                  int extra,
                                  boolean flag,
                                  int align) {
        // Math.abs means no minus sign is drawn for negative values.
        String text = Integer.toString(Math.abs(value));
        int length = text.length();
        if (align != 0) {
            if (align == 1) {
                // Shift binds looser than multiply, so this halves the total width: 3 digits of
                // width 7 move x left by 21 >> 1 = 10.
                x -= length * digitW >> 1;
            } else if (align == 2) {
                x -= length * digitW;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            // Subtracting 48 ('0') gives the digit 0-9, which selects a digitW-wide column of the
            // strip; digit 3 starts at 3 * digitW.
            drawImageClipped(g, image, x, y, (text.charAt(i) - 48) * digitW, 0, digitW, digitH);
            x += digitW;
        }
    }

    // -------------------------------------------------------------------------
    // TriggerManager core class
    // -------------------------------------------------------------------------
    private StageManager stage;

    /**
     * Total number of trigger slots managed by this instance.
     */
    public int count;

    /**
     * Whether each trigger slot is still active (not yet fired/consumed).
     */
    public boolean[] alive;

    /**
     * Whether each zone trigger's wave has started.
     */
    private boolean[] triggered;

    // ====== Trigger kind definitions ======================================
    /**
     * Trigger kind per slot: {@link #KIND_ZONE} or {@link #KIND_SKILL}.
     *
     * @see #addZone(int, int, int, int, int)
     * @see #addSkillZone(int, int, int, int, int, int)
     */
    private byte[] kind;

    /**
     * Number of bullets a zone trigger's wave spawns.
     */
    private int[] waveSize;
    /**
     * Skill passed to battleMenu.setVisible for KIND_SKILL slots; zone slots do not read it.
     */
    private int[] skillId;

    /**
     * Maximum number of projectile slots active simultaneously in one wave.
     */
    private int maxSlots;

    /**
     * How many bullets are currently in flight.
     */
    private int activeCount;

    /**
     * How many bullets have been spawned this wave.
     */
    private int shotCount;

    /**
     * How many bullets have already been destroyed/freed this wave.
     */
    private int doneCount;

    /**
     * Timer used to throttle bullet spawn rate.
     */
    private int spawnTimer;

    /**
     * Which waypoint in the zone path to use next when spawning a bullet.
     */
    private int spawnIndex;

    // -------------------------------------------------------------------------
    // Zone bounds
    // -------------------------------------------------------------------------
    private int[] posX;      // Zone rectangle left X
    private int[] posY;      // Zone rectangle top Y
    private int[] width;     // Zone rectangle width
    private int[] height;    // Zone rectangle height

    /**
     * Bullet spawn waypoints per zone: waypoints[zoneIndex][point][0=x, 1=y].
     */
    private int[][][] waypoints;

    /**
     * Pre-allocated bullet actor pool.
     */
    public Actor[] bullets;

    /**
     * Per-bullet state; only [2] (elapsed ticks) is used.
     */
    private int[][] slotState;

    /**
     * The pool size of 5 is set only here, so allocate must run after this constructor for any
     * bullets to exist.
     */
    public TriggerManager(StageManager stage) {
        maxSlots = 5;
        this.stage = stage;
    }

    /**
     * Leaves stage null and maxSlots 0; calling allocate after this builds an empty bullet pool.
     */
    public TriggerManager() {
    }

    /**
     * Allocate internal arrays for the given number of triggers.
     */
    public final void allocate(int count) {
        this.count = count;
        // With no triggers nothing is allocated; update returns on the same test, so it never
        // reads the null arrays.
        if (count <= 0) {
            return;
        }

        alive      = new boolean[count];
        for (int i = 0; i < alive.length; i++) {
            alive[i] = true;
        }

        // Every zone starts unstarted. kind defaults to 0, which is KIND_ZONE.
        triggered = new boolean[count];
        kind          = new byte[count];
        waveSize         = new int[count];
        skillId       = new int[count];
        waypoints     = new int[count][][];
        posX          = new int[count];
        posY          = new int[count];
        width         = new int[count];
        height        = new int[count];

        // One pool of maxSlots bullets is shared by every zone trigger in this manager.
        bullets = new Actor[maxSlots];
        for (int i = 0; i < bullets.length; i++) {
            bullets[i] = new Actor();
            Actor.initActor(bullets[i],
                             StageManager.map.sprite,
                             (byte) 0,
                             0,
                             0,
                             (byte) 0,
                             false,
                             false);
        }

        // Only index 2 of each row is read, as the fade-in tick counter.
        slotState = new int[maxSlots][3];
    }

    // -------------------------------------------------------------------------
    // Zone configuration
    // -------------------------------------------------------------------------
    /**
     * Register a combat-trigger zone.
     */
    public final void addZone(int triggerIdx,
                              int zoneX,
                              int zoneY,
                              int zoneW,
                              int zoneH) {
        kind[triggerIdx] = KIND_ZONE;
        // The wave size is fixed here, when the zone is registered, not when the player enters it.
        waveSize[triggerIdx]  = 8 + Rand.nextInt(4);
        posX[triggerIdx]  = zoneX;
        posY[triggerIdx]  = zoneY;
        width[triggerIdx]  = zoneW;
        height[triggerIdx] = zoneH;
    }

    /**
     * Register a skill-pickup zone (opens the battle menu for a specific skill).
     */
    public final void addSkillZone(int triggerIdx,
                                   int skill,
                                   int zoneX,
                                   int zoneY,
                                   int zoneW,
                                   int zoneH) {
        kind[triggerIdx] = KIND_SKILL;
        skillId[triggerIdx] = skill;
        posX[triggerIdx] = zoneX;
        posY[triggerIdx] = zoneY;
        width[triggerIdx] = 360; // Fixed width for skill pickup zones
        height[triggerIdx] = 64; // Fixed height for skill pickup zones
    }

    /**
     * Allocate the waypoint path for a zone.
     */
    public final void setPathSize(int triggerIdx, int pointCount) {
        // Must run before setPathPoint and before the zone's wave starts. A zone needs at least
        // one point, because spawning takes the index modulo the path length.
        waypoints[triggerIdx] = new int[pointCount][2];
    }

    /**
     * Set one waypoint in the zone's spawn path.
     */
    public final void setPathPoint(int triggerIdx, int pointIdx, int x, int y) {
        waypoints[triggerIdx][pointIdx][0] = x;
        waypoints[triggerIdx][pointIdx][1] = y;
    }

    // -------------------------------------------------------------------------
    // Per-frame update
    // -------------------------------------------------------------------------
    public final void update() {
        // This also covers the arrays that allocate leaves null when count <= 0.
        if (count <= 0) {
            return;
        }

        // ---- Evaluate all slots ----------------------------------------
        for (int i = 0; i < alive.length; i++) {
            if (!alive[i]) {
                continue;
            }

            // Check if player is inside the zone's bounding box
            boolean playerInZone =
                stage.player.getLeft() >= StageManager.toScreenX(posX[i])
                         && stage.player.getRight() <= StageManager.toScreenX(posX[i] + width[i])
                         && stage.player.getTop() >= StageManager.toScreenY(posY[i])
                         && stage.player.getBottom() <= StageManager.toScreenY(posY[i] + height[i]);

            // The player's whole box must lie inside the zone; a partial overlap does not count.
            // Zone bounds are converted to screen space to compare with the player's edges.
            if (!playerInZone) {
                continue;
            }

            switch (kind[i]) {

                // ============================================================
                // ZONE TRIGGER: spawn a wave of bullets
                // ============================================================
                case KIND_ZONE: {
                    // A wave starts only once the grounded player stands more than 50 inside each
                    // edge; e.g. a zone at 100 that is 300 wide needs posX strictly between 150
                    // and 350.
                    if (!triggered[i]) {
                        // Activate zone when player lands in the horizontal sub-range
                        if (stage.player.isGrounded()
                                    && stage.player.posX > posX[i] + 50
                                    && stage.player.posX < posX[i] + width[i] - 50) {
                            // Locks the player to the zone's horizontal span until resetBounds
                            // runs on wave completion.
                            stage.player.setLimits(posX[i],
                                                   posX[i] + width[i],
                                                   stage.player.minY,
                                                   stage.player.maxY);
                            triggered[i] = true;

                            // Stage 3: re-place the hostages and show the dialogue
                            switch (StageManager.stage) {
                                case 3: {
                                    // Each hostage is respawned at its current position; only the
                                    // first flag differs, depending on whether it stands right of
                                    // the player.
                                    for (int j = 0; j < stage.hostages.length; j++) {
                                        if (stage.hostages[j].posX > stage.player.posX) {
                                            StageManager.spawnActor(stage.hostages[j],
                                                                    StageManager.map.sprite,
                                                                    (byte) 0,
                                                                    stage.hostages[j].posX,
                                                                    stage.hostages[j].posY,
                                                                    (byte) 0,
                                                                    true,
                                                                    true);
                                        } else {
                                            StageManager.spawnActor(stage.hostages[j],
                                                                    StageManager.map.sprite,
                                                                    (byte) 0,
                                                                    stage.hostages[j].posX,
                                                                    stage.hostages[j].posY,
                                                                    (byte) 0,
                                                                    false,
                                                                    true);
                                        }
                                    }
                                    stage.engine.openInfo("/dialogue/d_process_3.ugt",
                                                          (byte) -1,
                                                          4);
                                    break;
                                }
                            }
                        }
                    } else {
                        // ---- Active wave: spawn and update bullets -----------
                        if (activeCount < maxSlots && shotCount < waveSize[i]) {
                            // A bullet spawns when the timer passes 2, which is one every 4
                            // eligible frames (timer 0, 1, 2, 3, then spawn).
                            if (spawnTimer > 2) {
                                // Spawn a bullet at the current waypoint
                                int spawnX = waypoints[i][spawnIndex % waypoints[i].length][0];
                                int spawnY = waypoints[i][spawnIndex % waypoints[i].length][1];
                                shot(spawnX, spawnY, (byte) 21);
                                // The index and timer advance even when shot finds no free slot;
                                // in that case the wave counters stay the same.
                                spawnIndex++;
                                spawnTimer = 0;
                            } else {
                                spawnTimer++;
                            }
                        }

                        // Wave complete when all spawned bullets have been freed
                        if (activeCount == 0
                                    && shotCount == waveSize[i]
                                    && doneCount == waveSize[i]) {
                            // Completion needs every spawned bullet reported through onSlotFreed.
                            // spawnIndex and spawnTimer are not reset, so they carry over to the
                            // next zone.
                            stage.player.resetBounds();
                            shotCount = 0;
                            doneCount = 0;
                            // Once cleared, the zone is never evaluated again.
                            alive[i]  = false;

                            switch (StageManager.stage) {
                                case 18:
                                    stage.engine.battleMenu.setVisible(true, 2);
                                    break;
                            }
                        }
                    }

                    // Animate bullets that are currently in the "fade-in" phase
                    for (int j = 0; j < bullets.length; j++) {
                        // Only bullets mid fade-in are handled: those that are spawned and still
                        // marked inactive. This loop runs only while the player is inside this
                        // zone.
                        if (!bullets[j].inactive || !bullets[j].spawned) {
                            continue;
                        }

                        // The tick goes from 0 to 9 over nine frames. The bullet is revealed when
                        // the tick is 5 and goes live on the tenth frame.
                        if (slotState[j][2] + 1 < 10) {
                            switch (slotState[j][2]) {
                                case 5: // Reveal the actor halfway through the fade-in
                                    bullets[j].syncPosition();
                                    bullets[j].setActive(true);
                                    break;
                            }
                            slotState[j][2]++;
                        } else {
                            // Fade-in complete: bullet is now live
                            bullets[j].inactive = false;
                        }
                    }
                    break;
                }

                // ============================================================
                // SKILL TRIGGER: open the battle menu for a skill pickup
                // ============================================================
                case KIND_SKILL:
                    // The skill zone waits while the menu is open, the player is airborne, or the
                    // player is in any state other than 0 or 1. It then fires once.
                    if (stage.player.isGrounded()
                                && !stage.engine.battleMenu.isOpen()
                                && (stage.player.state == 0 || stage.player.state == 1)) {
                        stage.engine.battleMenu.setVisible(true, skillId[i]);
                        alive[i] = false;
                    }
                    break;
            }
        }
    }

    /**
     * Spawn one projectile at the given world-position.
     *
     * @param spawnX world X to spawn the bullet
     * @param spawnY world Y to spawn the bullet
     * @param rule   actor type passed to {@link Actor#init(byte)}
     */
    private void shot(int spawnX, int spawnY, byte rule) {
        for (int i = 0; i < bullets.length; i++) {
            // Takes the first slot that is neither active nor spawned; if none is free, nothing is
            // spawned.
            if (bullets[i].isActive() || bullets[i].spawned) {
                continue;
            }

            // shotCount counts toward waveSize[i]; only onSlotFreed lowers activeCount again.
            ++shotCount;
            ++activeCount;

            // Activate the bullet
            bullets[i].init(rule);

            // Bound the bullet to the player's movement range
            bullets[i].setLimits(stage.player.minX,
                                 stage.player.maxX,
                                 stage.player.minY,
                                 stage.player.maxY);

            // Place bullet and start it hidden (will fade in over slotState[i][2])
            bullets[i].posX = spawnX;
            bullets[i].posY = spawnY;
            // The position is synced while the bullet is still hidden, and synced again at fade-in
            // tick 5.
            bullets[i].syncPosition();
            slotState[i][2] = 0;          // animation tick counter
            bullets[i].inactive = true; // hidden until fade-in completes
            bullets[i].finished = false;
            bullets[i].health   = bullets[i].maxHealth;
            bullets[i].setState((byte) 0);
            bullets[i].faceTarget();
            // Setting spawned last claims the slot, and the break limits each call to one bullet.
            bullets[i].spawned = true;
            break;
        }
    }

    /**
     * Records a freed/destroyed bullet.
     * Keeps the wave completion counters in sync.
     */
    public final void onSlotFreed() {
        // Must be called exactly once per freed bullet. Completion tests doneCount == waveSize, so
        // a missed or extra call means the wave never finishes.
        ++doneCount;
        --activeCount;
    }

    // -------------------------------------------------------------------------
    // Kind constants
    // -------------------------------------------------------------------------
    /**
     * Trigger fires when the player enters the AABB zone.
     */
    public static final byte KIND_ZONE  = 0;

    /**
     * Trigger fires when the player reaches a skill-pickup zone.
     */
    public static final byte KIND_SKILL = 1;

}
