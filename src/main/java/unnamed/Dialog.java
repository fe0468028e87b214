/*
 * A modal message: show opens it with its text and timeout, the canvas loop counts it down with
 * update and closes it on a key, and draw centres a rounded box sized to the wrapped text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A message drawn over the screen until a key closes it, or its time runs out.
 */
public final class Dialog {
    public static final class Button {
        public int label = -1;

        public void setLabel(int textId) {
            label = textId;
        }
    }

    public Button buttons[] = {
        new Button()
    };
    private TextFont font;
    private String text;
    private boolean open;
    private boolean withButton;
    private int timeLeft;

    /**
     * timeout is in thousandths of a second; -1 keeps the dialog open until a key closes it.
     */
    public void show(TextFont f, String t, boolean button, int timeout) {
        font = f;
        text = t;
        withButton = button;
        timeLeft = timeout;
        // Clears the label of an earlier dialog, so a button text is shown only when it is set
        // after show.
        buttons[0].label = -1;
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    public void update(int delta) {
        // A negative time such as -1 never counts down; with 2000 and 40 ms frames, the dialog
        // closes on the frame where the total passes 2000.
        if (timeLeft >= 0) {
            timeLeft -= delta;
            if (timeLeft < 0) {
                open = false;
            }
        }
    }

    public void draw(Graphics g) {
        if (!open) {
            return;
        }
        int w = GameState.viewWidth - 40;
        // Two extra lines make room for the button text. Each line takes lineHeight plus spacing,
        // and the 16 is 8 px of padding at the top and 8 at the bottom.
        int lines = font.wrapText(text, w - 16).length + (withButton ? 2 : 0);
        int h = lines * (font.lineHeight + font.spacing) + 16;
        int x = (GameState.viewWidth - w) / 2;
        int y = (GameState.viewHeight - h) / 2;
        GameState.drawOverlay(g);
        g.setColor(0);
        g.fillRoundRect(x, y, w, h, 10, 10);
        g.setColor(0x0071f3ff);
        g.drawRoundRect(x, y, w, h, 10, 10);
        font.drawTextBox(g, text, x + 8, y + 8, w - 16, h - 16, Graphics.HCENTER | Graphics.TOP);
        String texts[] = GameState.create().texts;
        if (withButton && buttons[0].label >= 0) {
            font.drawText(g, texts[buttons[0].label], GameState.viewWidth / 2, y + h - 8,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }
}
