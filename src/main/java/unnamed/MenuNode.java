package unnamed;

/**
 * A menu entry with its children. id is a text id (or a plain value), index the selected child. A
 * child locked by increase is skipped by moveUp and moveDown until decrease unlocks it.
 */
public final class MenuNode {
    public MenuNode parent;
    public int id;
    public int index;
    private MenuNode children[] = new MenuNode[0];
    private boolean locked;

    public MenuNode(MenuNode p, int i) {
        parent = p;
        id = i;
    }

    public void setChildren(int ids[]) {
        children = new MenuNode[ids.length];
        for (int i = 0; i < ids.length; i++) {
            children[i] = new MenuNode(this, ids[i]);
        }
        index = 0;
    }

    public MenuNode findChild(int childId) {
        for (int i = 0; i < children.length; i++) {
            if (children[i].id == childId) {
                return children[i];
            }
        }
        return null;
    }

    public MenuNode child(int i) {
        return children[i];
    }

    public MenuNode selectedChild() {
        return children[index];
    }

    public int childCount() {
        return children.length;
    }

    public int itemCount() {
        return children.length;
    }

    public void setSelected(int i) {
        index = i;
    }

    public void reset() {
        index = 0;
    }

    public void increase() {
        locked = true;
    }

    public void decrease() {
        locked = false;
    }

    public void moveUp(boolean wrap) {
        move(-1, wrap);
    }

    public void moveDown(boolean wrap) {
        move(1, wrap);
    }

    /**
     * Steps to the next unlocked child in the direction given. Without wrap, the selection stays
     * where it is when no unlocked child lies that way.
     */
    private void move(int step, boolean wrap) {
        int i = index;
        for (int n = 0; n < children.length; n++) {
            i += step;
            if (i < 0 || i >= children.length) {
                if (!wrap) {
                    return;
                }
                i = i < 0 ? children.length - 1 : 0;
            }
            if (!children[i].locked) {
                index = i;
                return;
            }
        }
    }
}
