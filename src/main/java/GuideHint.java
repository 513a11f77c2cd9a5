/*
 * Draws tutorial prompts on screen: a pulsing key icon, outlined hint text, and a text box holding
 * a key instruction. The key icon is a button frame with a 7x7 glyph from the number strip drawn
 * on top. showHint picks the instruction string for types 19 to 27 and rebuilds the text box.
 * paintHint switches on a type to decide which pieces to draw at a world position. nextFrame steps
 * animFrame, and both icon helpers read it, so the button and the glyph always change pose on the
 * same frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GuideHint — 操作引导图标系统。
 *
 * <h3>使用流程</h3>
 * <ol>
 * <li>调用 {@link #showHint(byte)} 设置当前引导类型，并创建说明文字框</li>
 * <li>每帧调用 {@link #nextFrame()} 推进脉冲动画</li>
 * <li>调用 {@link #paintHint(Graphics, int, int, int)} 绘制引导图标和文字框</li>
 * </ol>
 */
public final class GuideHint {

    /**
     * Pulse counter kept in 0..3 by nextFrame and starting at 0. Values 0–1 select the small
     * button pose and 2–3 the large one, so each pose lasts two calls of nextFrame.
     */
    private int animFrame;

    /**
     * Horizontal strip of 7x7 glyphs, and drawKeyIcon cuts glyph n from x = n*7. The button image
     * holds the small 19x20 pose at x 0–18 and the large 35x24 pose starting at x 19.
     */
    private Image numberImage;
    private Image buttonImage;
    /**
     * Rebuilt by every showHint call; paintHint renders it for types 19 to 27 while the battle
     * menu is visible.
     */
    private TextBox textBox;

    private static int counter = 0;

    /**
     * Resets the shared static counter and loads both strip images once. Painting before
     * construction finishes would pass null images, which drawImageClipped silently skips.
     */
    public GuideHint(int arg0) {
        counter = 0;
        this.numberImage = Rand.loadImage("ui_guide_num");
        this.buttonImage = Rand.loadImage("ui_guide_button");
    }

    /**
     * Only types 19 to 27 have instruction text; other types leave content at its initial value
     * and still rebuild the box. The text box always spans the full canvas width from (0, 0) and
     * is 23 pixels tall.
     */
    public final void showHint(byte type) {
        String content = "";
        switch (type) {
            case 19:
                content = "4(左)键、6(右)键进行移动";
                break;
            case 20:
                content = "小心陷阱！1键、2(上)键、3键进行跳跃";
                break;
            case 21:
                content = "空中可进行第二次跳跃";
                break;
            case 22:
                content = "5(中)键进行攻击";
                break;
            case 23:
                content = "攻击分为3段，5(中)键继续攻击";
                break;
            case 24:
                content = "5(中)键最后一击";
                break;
            case 25:
                content = "任意时间任意技能的组合是游戏的特色，*键使用“龙翔”追击敌人";
                break;
            case 26:
                content = "#键使用技能“龙腾”，游戏中各种技能可以随意组合";
                break;
            case 27:
                content = "0键使用技能“流星”";
                break;
        }
        // The old box is released before it is replaced, so calling showHint every frame does not
        // pile up text boxes.
        if (textBox != null) {
            textBox.release();
            textBox = null;
        }

        // Rect (x, y, w, h)
        this.textBox = new TextBox((byte) 8,
                                   content,
                                   0,
                                   0,
                                   GameCanvas.width,
                                   23,
                                   false);
    }

    /**
     * The type selects the key glyph and whether text is drawn. x and y are world coordinates that
     * the icon helpers convert with StageManager.toScreenX/Y. Types 0 and 4 draw nothing. Several
     * types draw the same thing: 1 and 6, 2 and 8, 3 and 7, 9 and 17, and 11 and 18.
     */
    public final void paintHint(Graphics g, int type, int x, int y) {
        switch (type) {
            case 0:
                break;

            case 1:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 1, x, y);
                break;

            case 2:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 3, x, y);
                break;

            case 3:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 2, x, y);
                break;

            case 4:
                break;

            case 5:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 0, x, y);
                break;

            case 6:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 1, x, y);
                break;

            case 7:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 2, x, y);
                break;

            case 8:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 3, x, y);
                break;

            case 9:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 4, x, y);
                break;

            case 10:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 5, x, y);
                break;

            case 11:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 6, x, y);
                break;

            case 12:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 7, x, y);
                break;

            case 13:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 8, x, y);
                break;

            case 14:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 9, x, y);
                break;

            case 15:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 10, x, y);
                break;

            case 16:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 11, x, y);
                break;

            case 17:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 4, x, y);
                break;

            case 18:
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 6, x, y);
                break;

            // Types 19 to 27 render textBox without a null check, so showHint must have been
            // called before these types are painted. The box shows only while the battle menu is
            // visible, but the icon is drawn every time.
            case 19:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 6, x, y);
                break;

            // Grouped cases share one glyph: 20 and 21 use column 3, and 22 to 24 use column 5,
            // even though showHint gives each type its own text.
            case 20:
            case 21:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 3, x, y);
                break;

            case 22:
            case 23:
            case 24:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 5, x, y);
                break;

            case 25:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 11, x, y);
                break;

            case 26:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 10, x, y);
                break;
            case 27:
                if (_Project.instance.game.screen.battleMenu.visible) {
                    textBox.render(g);
                }
                drawButtonIcon(g, x, y);
                drawKeyIcon(g, 0, x, y);
                break;
            // No icon is drawn here. The text is centred horizontally and its top sits one font
            // height above the vertical middle of the canvas, in screen coordinates.
            case 28:
                TriggerManager.drawOutlinedText(g,
                                                "按右功能键进入属性界面",
                                                GameCanvas.width / 2,
                                                GameCanvas.height / 2 - GameCanvas.fontHeight,
                                                0xFFFFFF,
                                                0x000000,
                                                Graphics.HCENTER | Graphics.TOP);
                break;

            case 29:
            {
                // The message is split using the canvas font with a width argument of 200, so a
                // long hint wraps into several lines that cases 29 to 32 stack below each other.
                String[] lines =
                    Rand.splitLines("提示：可坍塌的石阶上面不可站立太久，会跌到下方。（按0键继续）",
                                GameCanvas.font,
                                200);
                // Line i is drawn i font heights below the first. For example, with a canvas
                // height of 320 and a font height of 16, two lines start at y 144 and 160.
                for (int i = 0; i < lines.length; i++) {
                    TriggerManager.drawOutlinedText(g,
                                                    lines[i],
                                                    GameCanvas.width / 2,
                                                    GameCanvas.height / 2 - GameCanvas.fontHeight + i * GameCanvas.fontHeight,
                                                    0xFFFFFF,
                                                    0x000000,
                                                    Graphics.HCENTER | Graphics.TOP);
                }
                // The icon goes just under the last text line. Continuing the example, its y is
                // 160 - 16 + 2*16 = 176. The map offset is added to the screen centre because
                // drawButtonIcon and drawKeyIcon pass their coordinates through
                // StageManager.toScreenX/Y, while the text calls use screen coordinates directly.
                drawButtonIcon(g,
                               StageManager.map.getOffsetX() + GameCanvas.width /
                                                               2,
                               StageManager.map.getOffsetY() + GameCanvas.height /
                                                               2 -
                                                               GameCanvas.fontHeight +
                                                               lines.length *
                                                               GameCanvas.fontHeight);
                drawKeyIcon(g,
                            0,
                            StageManager.map.getOffsetX() + GameCanvas.width /
                                                            2,
                            StageManager.map.getOffsetY() + GameCanvas.height /
                                                            2 -
                                                            GameCanvas.fontHeight +
                                                            lines.length *
                                                            GameCanvas.fontHeight);
            }
            break;

            case 30:
            {
                String[] lines =
                    Rand.splitLines("提示：点击8蹲下，再点击一次8可以直接落下。（按0键继续）",
                                GameCanvas.font,
                                200);
                for (int i = 0; i < lines.length; i++) {
                    TriggerManager.drawOutlinedText(g,
                                                    lines[i],
                                                    GameCanvas.width / 2,
                                                    GameCanvas.height / 2 - GameCanvas.fontHeight + i * GameCanvas.fontHeight,
                                                    0xFFFFFF,
                                                    0x000000,
                                                    Graphics.HCENTER | Graphics.TOP);
                }
                drawButtonIcon(g,
                               StageManager.map.getOffsetX() + GameCanvas.width /
                                                               2,
                               StageManager.map.getOffsetY() + GameCanvas.height /
                                                               2 -
                                                               GameCanvas.fontHeight +
                                                               lines.length *
                                                               GameCanvas.fontHeight);
                drawKeyIcon(g,
                            0,
                            StageManager.map.getOffsetX() + GameCanvas.width /
                                                            2,
                            StageManager.map.getOffsetY() + GameCanvas.height /
                                                            2 -
                                                            GameCanvas.fontHeight +
                                                            lines.length *
                                                            GameCanvas.fontHeight);
            }
            break;

            case 31:
            {
                String[] lines =
                    Rand.splitLines("提示：法阵上点击8键进入下一场景。（按0键继续）",
                                GameCanvas.font,
                                200);
                for (int i = 0; i < lines.length; i++) {
                    TriggerManager.drawOutlinedText(g,
                                                    lines[i],
                                                    GameCanvas.width / 2,
                                                    GameCanvas.height / 2 - GameCanvas.fontHeight + i * GameCanvas.fontHeight,
                                                    0xFFFFFF,
                                                    0x000000,
                                                    Graphics.HCENTER | Graphics.TOP);
                }
                drawButtonIcon(g,
                               StageManager.map.getOffsetX() + GameCanvas.width /
                                                               2,
                               StageManager.map.getOffsetY() + GameCanvas.height /
                                                               2 -
                                                               GameCanvas.fontHeight +
                                                               lines.length *
                                                               GameCanvas.fontHeight);
                drawKeyIcon(g,
                            0,
                            StageManager.map.getOffsetX() + GameCanvas.width /
                                                            2,
                            StageManager.map.getOffsetY() + GameCanvas.height /
                                                            2 -
                                                            GameCanvas.fontHeight +
                                                            lines.length *
                                                            GameCanvas.fontHeight);
            }
            break;

            case 32:
            {
                String[] lines =
                    Rand.splitLines("提示：在人质身上点击8可以解救人质。（按0键继续）",
                                GameCanvas.font,
                                200);
                for (int i = 0; i < lines.length; i++) {
                    TriggerManager.drawOutlinedText(g,
                                                    lines[i],
                                                    GameCanvas.width / 2,
                                                    GameCanvas.height / 2 - GameCanvas.fontHeight + i * GameCanvas.fontHeight,
                                                    0xFFFFFF,
                                                    0x000000,
                                                    Graphics.HCENTER | Graphics.TOP);
                }
                drawButtonIcon(g,
                               StageManager.map.getOffsetX() + GameCanvas.width /
                                                               2,
                               StageManager.map.getOffsetY() + GameCanvas.height /
                                                               2 -
                                                               GameCanvas.fontHeight +
                                                               lines.length *
                                                               GameCanvas.fontHeight);
                drawKeyIcon(g,
                            0,
                            StageManager.map.getOffsetX() + GameCanvas.width /
                                                            2,
                            StageManager.map.getOffsetY() + GameCanvas.height /
                                                            2 -
                                                            GameCanvas.fontHeight +
                                                            lines.length *
                                                            GameCanvas.fontHeight);
            }
            break;

        }
    }

    /**
     * Advance animation.
     */
    public final void nextFrame() {
        // Wraps after 3, giving the sequence 0, 1, 2, 3, 0. The pose therefore changes every
        // second call and the full pulse repeats every four calls.
        if (animFrame + 1 < 4) {
            animFrame++;
        } else {
            animFrame = 0;
        }
    }

    public final void drawButtonIcon(Graphics g, int x, int y) {
        // The % 4 never changes the value, because nextFrame keeps animFrame in 0..3. Cases 0 and
        // 2 fall through on purpose, so frames 0–1 share one pose and frames 2–3 share the other.
        switch (animFrame % 4) {
            case 0:
                // Button icon (first frame)
            case 1:
                TriggerManager.drawImageClipped(g,
                                                buttonImage,
                                                StageManager.toScreenX(x),
                                                StageManager.toScreenY(y),
                                                0,
                                                0,
                                                19,
                                                20);
                break;
            case 2:
                // Button icon (second frame — slightly larger)
            case 3:
                // The large 35x24 pose is shifted 8 pixels left and 2 pixels up, so it grows
                // around the small 19x20 pose instead of from its top-left corner. Its source
                // starts at x 19, right after the small pose in the strip.
                TriggerManager.drawImageClipped(g,
                                                buttonImage,
                                                StageManager.toScreenX(x) - 8,
                                                StageManager.toScreenY(y) - 2,
                                                19,
                                                0,
                                                35,
                                                24);
                break;
        }
    }

    public final void drawKeyIcon(Graphics g,
                                  int digit,
                                  int x,
                                  int y) {
        // Must stay in step with drawButtonIcon's switch. Both read the same animFrame, so the
        // glyph moves exactly when the button changes size.
        switch (animFrame % 4) {
            case 0:
                // Number row (first frame)
            case 1:
                // The glyph lands 6 pixels right and 5 pixels down from the icon origin, inside
                // the button. The source column is digit*7; for example, digit 3 cuts x 21 to 27
                // of the number strip.
                TriggerManager.drawImageClipped(g,
                                                numberImage,
                                                StageManager.toScreenX(x) +
                                                9 - 3,
                                                StageManager.toScreenY(y) +
                                                9 - 4,
                                                digit * 7,
                                                0,
                                                7,
                                                7);
                break;
            case 2:
                // Number row (second frame, 2px lower — pulse effect)
            case 3:
                // Same column as the first pose, but 2 pixels lower (y offset 7 instead of 5), so
                // the glyph drops as the button enlarges.
                TriggerManager.drawImageClipped(g,
                                                numberImage,
                                                StageManager.toScreenX(x) +
                                                9 - 3,
                                                StageManager.toScreenY(y) +
                                                9 - 2,
                                                digit * 7,
                                                0,
                                                7,
                                                7);
                break;
        }
    }
}
