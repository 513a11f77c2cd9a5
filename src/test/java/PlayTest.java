/*
 * Plays stage 1 through the Game helper to check walking, single and double jumps, landing on and
 * dropping through the one-way platform, the swing combo, beating the first enemy, and the
 * knock-out prompt that reloads stage 1. On stage 3 it checks that an enemy walking right stops at
 * its barrier. The last three tests use Actor and Effect directly: overlap at the edges, frame
 * counting, and the failure message for a kind without sprite data. Keys are MIDP key codes: 48 is
 * 0, 50 is 2, 52 is 4, 53 is 5, 54 is 6 and 56 is 8.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Moving, fighting and being knocked out on stage 1 of a new game, an enemy at its barrier on stage 3; the rules under them. */
public class PlayTest {

    /**
     * Feet y values: 288 = 18 × 16, the top of the solid map row 18, and 240 = 15 × 16, the top of
     * the one-way platform's row 15.
     */
    private static final int FLOOR = 288, PLATFORM = 240;

    /** Presses 2 (and again in the air when asked); the lowest feet y until the player stands again. */
    private static int jumpPeak(boolean secondJump) {
        Actor p = Game.player();
        Game.tap(50);
        // y grows downward, so the peak is the smallest posY seen.
        int peak = p.posY;
        boolean secondPose = false;
        // At most 40 frames. The first two frames always run, so a jump that has not yet left the
        // ground does not end the loop.
        for (int i = 0; i < 40 && (i < 2 || !p.isGrounded()); i++) {
            Game.frames(1);
            // The second tap goes in once, on a frame in state 4, before the second-jump pose
            // (animation 8) has been seen; after that no more taps are sent.
            if (secondJump && p.state == 4 && !secondPose) { // at the top of the first
                Game.tap(50);
                Game.frames(1);
            }
            secondPose |= p.currentAnim() == 8;
            peak = Math.min(peak, p.posY);
        }
        assertEquals("second jump pose", secondJump, secondPose);
        return peak;
    }

    @Test
    public void walksJumpsAndDropsThroughThePlatform() {
        Game.freshStage1();
        Actor p = Game.player();
        assertEquals("standing on the floor", "0 " + FLOOR, p.state + " " + p.posY);
        // Each row is a key code and 1 if it must face the player left: 6, 4, RIGHT, LEFT.
        for (int[] w : new int[][] {{54, 0}, {52, 1}, {Game.RIGHT, 0}, {Game.LEFT, 1}}) { // key, turns left
            int x = p.posX;
            Game.hold(w[0], 4);
            assertEquals("key " + w[0] + " turns", w[1] == 1, p.isFacingLeft());
            assertTrue("key " + w[0] + " walks", w[1] == 1 ? p.posX < x : p.posX > x);
        }
        Game.waitFor("standing", () -> p.state == 0, 2000);
        int single = jumpPeak(false), landed = p.posY, twice = jumpPeak(true);
        assertEquals("lands back on the floor", FLOOR + " " + FLOOR, landed + " " + p.posY);
        assertTrue("rises " + single, single < FLOOR - 40);
        // Smaller y is higher, so the double jump must top out more than 10 px above the single
        // one.
        assertTrue("second jump goes higher: " + twice + " < " + single, twice < single - 10);

        // x 150 lies over the one-way platform at columns 8 to 11, x 128 to 191.
        Game.walkRightTo(150);
        Game.waitFor("standing", () -> p.state == 0, 2000);
        jumpPeak(false);
        assertEquals("lands on the one-way platform", PLATFORM, p.posY);
        // Key 8 drops the player through the one-way platform to the floor.
        Game.press(56);
        Game.waitFor("the drop", () -> p.posY == FLOOR && p.isGrounded(), 3000);
    }

    @Test
    public void swingsAndBeatsTheFirstEnemy() {
        Game.freshStage1();
        Actor p = Game.player();
        Game.keyDown(53);
        // Holding 5 gives swing 1 (state 21, combo 1, animation 11) and then swing 2 (combo 2,
        // animation 12).
        Game.waitFor("swing 1", () -> p.state == 21 && p.comboIndex == 1 && p.currentAnim() == 11, 2000);
        Game.waitFor("swing 2 while 5 is held", () -> p.state == 21 && p.comboIndex == 2 && p.currentAnim() == 12, 3000);
        Game.keyUp(53);
        Game.waitFor("standing", () -> p.state == 0, 3000);

        Actor e = Game.core().enemies[0];
        // Column 66 centre: 66 × 16 + 8 = 1064.
        assertEquals(66 * 16 + 8, e.posX);
        assertTrue("dormant far away", e.dormant);
        Game.runRightTo(1000);
        assertFalse("woken", e.dormant);

        Game.pursue(e, false, "an attack", () -> e.state == 21);
        int[] seen = {e.health, 0, 0}; // lowest health, numbers showing a drop, highest combo
        Game.pursue(e, true, "the enemy to die", () -> {
            Game.onEventThread(() -> {
                if (e.health < seen[0]) {
                    for (int[] n : Game.core().damageNumbers) {
                        // A number counts when it is live and its field 1 equals this drop, the
                        // old lowest health minus the new health.
                        seen[1] += n[0] > 0 && n[1] == seen[0] - e.health ? 1 : 0;
                    }
                    seen[0] = e.health;
                }
                seen[2] = Math.max(seen[2], GameScreen.comboCount);
            });
            // The fight ends when the enemy is inactive or in state 31.
            return !e.isActive() || e.state == 31;
        });
        assertEquals(0, seen[0]);
        assertTrue("a damage number shows the drop: " + seen[1], seen[1] > 0);
        assertTrue("the hit counter counts: " + seen[2], seen[2] >= 2);
    }

    @Test
    public void knockedOutRestartsTheStageFromTheSave() {
        Game.freshStage1();
        final Actor p = Game.player();
        final Actor e = Game.core().enemies[0];
        Game.runRightTo(1000);
        // With hp 1, the next enemy hit ends in the knock-out prompt, state 127.
        Game.onEventThread(() -> p.health = 1);
        Game.pursue(e, false, "the knock-out prompt", () -> Game.state() == 127);
        assertEquals("0 你被击昏了。", Game.intField(Game.screen(), "dialogType") + " "
                + ((String[]) Game.field(Game.screen(), "dialogLines"))[0]);
        Game.waitFor("the box to grow", () -> Game.intField(Game.screen(), "dialogScale") == 1, 3000);
        // Key 0 answers the prompt and leads to the loading state 30.
        Game.press(48);
        Game.waitFor("loading", () -> Game.state() == 30, 3000);
        Game.closeDialogue();
        assertNotSame(p, Game.player());
        // 40 is the start column's centre, 2 × 16 + 8; 600 is the saved hp.
        assertEquals("stage 1 from the start, hp from the save", "1 40 600",
                StageManager.stage + " " + Game.player().posX + " " + Game.player().health);
    }

    @Test
    public void enemiesStopAtTheirBarrierWalkingRight() {
        Game.startStage(3);
        Game.closeDialogue();
        Actor found = null;
        for (Actor a : Game.core().enemies) {
            // The loop keeps the last enemy of kind 22 in the array.
            found = a.kind == 22 ? a : found;
        }
        final Actor e = found;
        // barrier is x 1136 and the player stands at 1226.
        final int barrier = 71 * 16, at = barrier + 90; // marker 57, right of the kind-22 enemy at column 68
        final int[] right = {0};
        Game.waitFor("the enemy at its barrier", () -> {
            if (Game.player().posX != at) {
                Game.placePlayer(at); // shortcut: past the barrier, within the enemy's sight
            }
            // right keeps the farthest right edge reached (posX + rightExtent); the wait ends at
            // 1135, one pixel short of the barrier.
            return (right[0] = Math.max(right[0], e.posX + e.rightExtent)) >= barrier - 1;
        }, 60000);
        // Sixty more frames show that the edge never passes 1135.
        for (int i = 0; i < 60; i++) {
            Game.frames(1);
            right[0] = Math.max(right[0], e.posX + e.rightExtent);
        }
        assertEquals("walked up to the barrier and no further", barrier - 1, right[0]);
    }

    @Test
    public void overlapIsInclusiveAtTheEdges() {
        Game.canvas();
        Actor player = new Actor(), wheel = new Actor();
        player.setBounds(8, 8, 45, 0);
        wheel.setBounds(20, 25, 28, 0);
        wheel.posX = 100;
        wheel.posY = 200;
        // player x, feet y: standing exactly on the wheel's top, one pixel above; touching its right edge, one pixel off
        int[][] overlapping = {{100, 172}, {133, 200}}, apart = {{100, 171}, {134, 200}};
        for (int i = 0; i < 4; i++) {
            int[] at = i < 2 ? overlapping[i] : apart[i - 2];
            player.posX = at[0];
            player.posY = at[1];
            // Both directions are asserted, so the check must give the same answer from either
            // actor.
            assertEquals("at " + at[0] + "," + at[1], i < 2, player.isOverlapping(wheel));
            assertEquals("seen from the wheel", i < 2, wheel.isOverlapping(player));
        }
    }

    @Test
    public void framesCountFromOneAndEndAtTheCount() {
        // A stage is loaded only when GameScreen.effectPool is still null.
        if (GameScreen.effectPool == null) {
            Game.freshStage1();
        }
        final Actor a = new Actor();
        final StringBuilder seen = new StringBuilder(), want = new StringBuilder();
        Game.onEventThread(() -> {
            a.init((byte) 50); // hit sparks, whose animation 0 is finite
            a.setAnim(0);
            // The loop runs count + 1 times. With a count of 4 it expects "1 2 3 4! 1": getFrame
            // is index + 1, atLastFrame holds only on the last frame, and one more advance wraps
            // to 1.
            for (int i = 0; i <= a.getFrameCount(); i++, a.advanceFrame()) {
                seen.append(a.getFrame()).append(a.atLastFrame() ? "! " : " ");
                want.append(i == a.getFrameCount() ? 1 : i + 1).append(i == a.getFrameCount() - 1 ? "! " : " ");
            }
        });
        assertTrue(want.length() > 6);
        assertEquals("getFrame is frame + 1, the last is the count, then it wraps", want.toString(), seen.toString());
    }

    @Test
    public void loadingAKindWithoutSpriteDataFailsNamingIt() {
        try {
            // Loading an Effect of kind 42 must throw a RuntimeException whose message contains
            // "kind 42".
            new Effect().load(42);
            fail("kind 42 has no sprite data");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("kind 42"));
        }
    }
}
