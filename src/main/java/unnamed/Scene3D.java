package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A plain stand-in for the 3D renderer: each model is a box, turned, scaled and moved by its
 * transform, seen in perspective from the camera distance, and drawn as its twelve edges.
 */
public final class Scene3D {
    private Graphics g;
    private int centerX, centerY, focal;

    public void begin(Graphics gr) {
        g = gr;
    }

    public void setupCamera() {
        centerX = GameState.viewWidth / 2;
        centerY = GameState.viewHeight * 3 / 8;
        focal = GameState.viewWidth / 2;
    }

    /**
     * Draws the model's box, then the box of its transform's target, half as far up again.
     */
    public void drawModel(Model3D m, Transform t) {
        drawBox(m, t, 0.0F);
        if (m.transform.target != null) {
            drawBox(m.transform.target, t, m.height);
        }
    }

    public void endFrame() {
        g = null;
    }

    private void drawBox(Model3D m, Transform t, float lift) {
        double a = Math.toRadians(t.angle);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        int px[] = new int[8];
        int py[] = new int[8];
        for (int i = 0; i < 8; i++) {
            float x = ((i & 1) == 0 ? -0.5F : 0.5F) * m.width * t.scaleX;
            float y = (((i & 2) == 0 ? 0.0F : 1.0F) * m.height + lift) * t.scaleY;
            float z = ((i & 4) == 0 ? -0.5F : 0.5F) * m.depth * t.scaleZ;
            float rx = x * cos + z * sin + t.moveX;
            float rz = z * cos - x * sin + t.moveZ;
            float depth = rz + t.distance;
            if (depth < 0.1F) {
                depth = 0.1F;
            }
            px[i] = centerX + (int) (rx * focal / depth);
            py[i] = centerY - (int) ((y + t.moveY) * focal / depth);
        }
        g.setColor(m.color);
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((i & bit) == 0) {
                    g.drawLine(px[i], py[i], px[i | bit], py[i | bit]);
                }
            }
        }
    }
}
