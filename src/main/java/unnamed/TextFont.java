package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one lcdui font and colour. Anchors are the Graphics ones, VCENTER included. The
 * Text variants add a dark shadow under the glyphs; the Label variants draw them plain. The Box
 * variants wrap the text to the box width, keep its line breaks and align the lines in the box.
 */
public final class TextFont {
    public int lineHeight;
    public int spacing;
    private Font font;
    private int color;
    private boolean clip;
    private int clipX, clipY, clipW, clipH;

    public TextFont(Font f, int c, int s) {
        font = f;
        color = c;
        spacing = s;
        lineHeight = f.getHeight();
    }

    public int textWidth(char text[]) {
        return font.charsWidth(text, 0, text.length);
    }

    public void setClipRect(boolean on, int x, int y, int w, int h) {
        clip = on;
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextBox(g, s, x, y, 0, 0, anchor, true);
    }

    public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        drawTextBox(g, s, x, y, 0, 0, anchor, false);
    }

    public void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawTextBox(g, s, x, y, w, h, anchor, true);
    }

    public void drawLabelBox(Graphics g, String s, int x, int y, int w, int h, int anchor) {
        drawTextBox(g, s, x, y, w, h, anchor, false);
    }

    /**
     * A box of width 0 is a point: the lines are not wrapped and are anchored at x, y.
     */
    private void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int anchor,
            boolean shadow) {
        short lines[][] = wrapText(s, w > 0 ? w : Integer.MAX_VALUE);
        int textH = lines.length * (lineHeight + spacing) - spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - textH) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - textH;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
        }
        int oldX = g.getClipX(), oldY = g.getClipY();
        int oldW = g.getClipWidth(), oldH = g.getClipHeight();
        if (clip) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        g.setFont(font);
        int hAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (hAnchor == 0) {
            hAnchor = Graphics.LEFT;
        }
        for (int i = 0; i < lines.length; i++) {
            String line = s.substring(lines[i][0], lines[i][1]);
            if (shadow) {
                g.setColor(0);
                g.drawString(line, x + 1, y + 1, hAnchor | Graphics.TOP);
            }
            g.setColor(color);
            g.drawString(line, x, y, hAnchor | Graphics.TOP);
            y += lineHeight + spacing;
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Splits s into lines no wider than w, at its line breaks and else at the last space that fits;
     * a word wider than w stands alone on its line. Each line is {start, end} in s, its end
     * excluding the break.
     */
    public short[][] wrapText(String s, int w) {
        Vector lines = new Vector();
        int start = 0;
        int len = s.length();
        while (start <= len) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            int lineEnd = end;
            int space = -1;
            for (int i = start; i < end; i++) {
                if (s.charAt(i) == ' ') {
                    space = i;
                }
                if (font.substringWidth(s, start, i + 1 - start) > w && space > start) {
                    lineEnd = space;
                    break;
                }
            }
            lines.addElement(new short[]{
                (short) start, (short) lineEnd
            });
            start = lineEnd + 1;
            if (lineEnd == len) {
                break;
            }
        }
        short result[][] = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }
}
