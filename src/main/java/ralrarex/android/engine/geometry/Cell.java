package ralrarex.android.engine.geometry;

/** A cell of a geometry grid, with its value. */
public final class Cell {
    /**
     * The no-argument constructor leaves value at 0.
     */
    public byte value;

    public Cell() {
    }

    public Cell(byte value) {
        this.value = value;
    }
}
