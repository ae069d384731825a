// Stand-in for net.minecraft.client.player.LocalPlayer: the client's own player; takes movement input from the key bindings and keeps the messages shown to it.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    /**
     * Where client-side messages go besides {@link #messages}; prints "[client chat] ..." or
     * "[client actionbar] ..." by default.
     */
    public static BiConsumer<LocalPlayer, String> messageSink =
            (player, line) -> System.out.println(line);

    /** Every message shown to this player on the client, as "[chat] text" or "[actionbar] text". */
    public final List<String> messages = new ArrayList<>();

    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot, String name) {
        super(level, pos, yRot, name);
    }

    /** isLocalPlayer */
    @Override
    public boolean m_7578_() {
        return true;
    }

    /** isControlledByLocalInstance: the client moves its own player. */
    @Override
    public boolean m_6109_() {
        return true;
    }

    /** displayClientMessage: recorded and passed to {@link #messageSink}. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // The real method shows the message in the chat or the action bar. Here it is only stored
        // and printed.
        String line = (actionBar ? "[actionbar] " : "[chat] ") + message.getString();
        messages.add(line);
        messageSink.accept(this, "[client " + line.substring(1));
    }

    /**
     * The keyboard input step: forward/back and left/right bindings give zza and xxa (1, 0 or
     * -1), the jump binding the jumping flag. Bindings are in game context, so an open screen
     * leaves all of them at rest.
     */
    public void readInput(Options options) {
        f_20902_ = impulse(options.f_92085_.m_90857_(), options.f_92087_.m_90857_());
        f_20900_ = impulse(options.f_92086_.m_90857_(), options.f_92088_.m_90857_());
        m_6862_(options.f_92089_.m_90857_());
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : (positive ? 1.0F : -1.0F);
    }
}
