/*
 * Makes Transforms: fresh ones with their defaults, or field-by-field copies.
 */
package unnamed;

public final class TransformFactory {
    public static Transform newTransform() {
        return new Transform();
    }

    public static Transform copyTransform(Transform t) {
        Transform c = new Transform();
        // The copy refers to the same target model, not a copy of it.
        c.target = t.target;
        c.angle = t.angle;
        c.scaleX = t.scaleX;
        c.scaleY = t.scaleY;
        c.scaleZ = t.scaleZ;
        c.moveX = t.moveX;
        c.moveY = t.moveY;
        c.moveZ = t.moveZ;
        c.distance = t.distance;
        return c;
    }
}
