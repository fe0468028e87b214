package unnamed;

/**
 * A model drawn as a box of the given size and colour. setMesh makes it take the box of another
 * model; transform.target names the part drawn with it.
 */
public final class Model3D {
    public float width, height, depth;
    public int color;
    public Transform transform = new Transform();

    public Model3D(float w, float h, float d, int c) {
        width = w;
        height = h;
        depth = d;
        color = c;
    }

    public void setMesh(Model3D mesh) {
        width = mesh.width;
        height = mesh.height;
        depth = mesh.depth;
        color = mesh.color;
    }
}
