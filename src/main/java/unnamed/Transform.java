package unnamed;

/**
 * Places a model: a turn about the vertical axis, a scale, a move, and the camera distance.
 * target is the part that is drawn with the model this transform belongs to.
 */
public final class Transform {
    public Model3D target;
    public float angle;
    public float scaleX = 1.0F, scaleY = 1.0F, scaleZ = 1.0F;
    public float moveX, moveY, moveZ;
    public float distance = 5.0F;

    public void reset() {
        angle = 0.0F;
        scaleX = scaleY = scaleZ = 1.0F;
        moveX = moveY = moveZ = 0.0F;
    }

    public void rotate(float degrees) {
        angle = (angle + degrees) % 360.0F;
    }

    public void setDistance(float d) {
        distance = d;
    }

    public void scale(float x, float y, float z) {
        scaleX *= x;
        scaleY *= y;
        scaleZ *= z;
    }

    public void translate(float x, float y, float z) {
        moveX += x;
        moveY += y;
        moveZ += z;
    }
}
