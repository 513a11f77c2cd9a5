/*
 * Holds the drawing state of one on-screen figure: which animation and frame of its sprite set to
 * show, whether to mirror it, and a hitbox measured from an anchor point. setScreenPosition places
 * the anchor, and the four edge getters derive the box from it. draw hands the animation, frame,
 * anchor and facing to Effect.drawFrame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base of Actor: current animation and frame, facing, active flag, hitbox and screen position.
 * Frames come from the kind's sprite set (Effect).
 */
public class Sprite {
    public int frameIndex;
    public int frameTicks;

    // Hitbox around the anchor.
    public int leftExtent;
    public int rightExtent;
    public int height;
    public int bottomExtent;

    protected Effect spriteData;

    private int anim;
    private int frame;
    private boolean facingLeft;
    private boolean active;
    private int screenX;
    private int screenY;

    public final void setSpriteSet(Effect set) {
        spriteData = set;
    }

    public final void setAnim(int a) {
        anim = a;
        frame = 0;
    }

    public final int currentAnim() {
        return anim;
    }

    public final int getFrameCount() {
        if (spriteData == null) {
            return 0;
        }
        return spriteData.frameCount(anim);
    }

    // 1-based: equals getFrameCount() on the last frame.
    public final int getFrame() {
        return frame + 1;
    }

    public final void setFrame(int i) {
        frame = i;
    }

    public final boolean atLastFrame() {
        // Frame indices are 0-based, so with 4 frames this holds at frame 3, when getFrame()
        // returns 4.
        return frame == getFrameCount() - 1;
    }

    public final void stepFrame() {
        // There is no wrap: past the last frame Effect.drawFrame draws nothing until restartAnim
        // or setFrame brings the index back in range.
        frame++;
    }

    public final void restartAnim() {
        frame = 0;
    }

    public final void setFacingLeft(boolean left) {
        facingLeft = left;
    }

    public final boolean isFacingLeft() {
        return facingLeft;
    }

    public final void setActive(boolean on) {
        active = on;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setBounds(int left, int right, int top, int bottom) {
        leftExtent = left;
        rightExtent = right;
        height = top;
        bottomExtent = bottom;
    }

    public final void setScreenPosition(int sx, int sy) {
        screenX = sx;
        screenY = sy;
    }

    /**
     * With extents 8, 8, 45, 0 and the anchor at (100, 200), the box spans x 92..108 and y
     * 155..200.
     */
    public final int getLeft() {
        return screenX - leftExtent;
    }

    public final int getRight() {
        return screenX + rightExtent;
    }

    public final int getTop() {
        return screenY - height;
    }

    public final int getBottom() {
        return screenY + bottomExtent;
    }

    public final void draw(Graphics g) {
        if (spriteData != null) {
            spriteData.drawFrame(g, anim, frame, screenX, screenY, facingLeft);
        }
    }
}
