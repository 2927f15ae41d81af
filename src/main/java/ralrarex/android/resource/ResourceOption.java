package ralrarex.android.resource;

/** Where a resource is: entry e of pack p. */
public final class ResourceOption {
    public final int pack;
    public final int entry;

    private ResourceOption(int pack, int entry) {
        this.pack = pack;
        this.entry = entry;
    }

    /**
     * Each call makes a new object; equal locations are not shared.
     */
    public static ResourceOption of(int pack, int entry) {
        return new ResourceOption(pack, entry);
    }
}
