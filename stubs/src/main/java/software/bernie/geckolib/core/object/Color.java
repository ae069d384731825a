// Stand-in for software.bernie.geckolib.core.object.Color: a packed ARGB colour.
package software.bernie.geckolib.core.object;

public class Color {

    public static final Color WHITE = new Color(0xFFFFFFFF);

    /**
     * Only the packed value is kept, with none of the channel getters that GeckoLib's Color has.
     */
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.argb == argb;
    }

    @Override
    public int hashCode() {
        return argb;
    }

    @Override
    public String toString() {
        return String.format("Color[0x%08X]", argb);
    }
}
