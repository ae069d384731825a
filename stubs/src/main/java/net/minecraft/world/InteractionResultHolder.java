// Stand-in for net.minecraft.world.InteractionResultHolder: an InteractionResult paired with a value (the used stack).
package net.minecraft.world;

/**
 * Unlike the game's class, this offers no getter for the result, so only toString shows it.
 */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** getObject */
    public T m_19095_() {
        return object;
    }

    /** consume */
    public static <T> InteractionResultHolder<T> m_19096_(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    /** pass */
    public static <T> InteractionResultHolder<T> m_19098_(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    /** fail */
    public static <T> InteractionResultHolder<T> m_19100_(T object) {
        return new InteractionResultHolder<>(InteractionResult.FAIL, object);
    }

    @Override
    public String toString() {
        return result + " " + object;
    }
}
