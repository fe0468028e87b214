package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A list of items of which visibleRows show at a time, from offset on. offset follows selected so
 * that the selected row is always among the visible ones.
 */
public final class SelectionList {
    public int selected;
    public int offset;
    public int visibleRows;
    private int items[] = new int[0];

    /**
     * ids may be null when setItems gives them later; rows is the number of visible rows, or -1 for
     * as many as the view holds.
     */
    public SelectionList(int ids[], int rows) {
        visibleRows = rows;
        if (rows < 0) {
            visibleRows = GameState.isCompact() ? 6 : 4;
        }
        if (ids != null) {
            setItems(ids);
        }
    }

    public void setItems(int ids[]) {
        items = ids;
        setSelected(0);
    }

    public int itemCount() {
        return items.length;
    }

    public void setSelected(int i) {
        selected = i;
        if (selected < offset) {
            offset = selected;
        } else if (selected >= offset + visibleRows) {
            offset = selected - visibleRows + 1;
        }
    }

    public void moveUp(boolean wrap) {
        if (selected > 0) {
            setSelected(selected - 1);
        } else if (wrap) {
            setSelected(items.length - 1);
        }
    }

    public void moveDown(boolean wrap) {
        if (selected < items.length - 1) {
            setSelected(selected + 1);
        } else if (wrap) {
            setSelected(0);
        }
    }

    /**
     * Draws the scroll marks at the right edge: up while rows lie above the visible ones, down
     * while rows lie below.
     */
    public void draw(Graphics g) {
        int x = GameState.viewWidth - 8;
        int upY = GameState.viewHeight / 10;
        int downY = GameState.viewHeight * 6 / 10;
        g.setColor(0x00fffc00);
        if (offset > 0) {
            g.fillTriangle(x, upY - 4, x - 5, upY + 4, x + 5, upY + 4);
        }
        if (offset + visibleRows < items.length) {
            g.fillTriangle(x, downY + 4, x - 5, downY - 4, x + 5, downY - 4);
        }
    }
}
