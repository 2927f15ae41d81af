/*
 * Gives parsed records an id and flag bits; hasFlag is true when any masked bit is set.
 */
package game;

public class FlagBase {
    public int id;
    public int flagBits;

    public final boolean hasFlag(int flagMask) {
        return (this.flagBits & flagMask) != 0;
    }
}
