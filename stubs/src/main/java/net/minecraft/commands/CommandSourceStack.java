// Stand-in for net.minecraft.commands.CommandSourceStack: who runs a command (level, position, entity, permission) and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    /**
     * Launcher hook: where command feedback goes, as (text, isFailure). Default: printed to
     * System.out, failures too.
     */
    public static BiConsumer<String, Boolean> feedbackSink = (text, failure) -> System.out.println(text);

    private final ServerLevel level;
    private final Vec3 position;
    @Nullable
    private final Entity entity;
    private final int permissionLevel;
    private final boolean silent;

    /** A source at {@code position} in {@code level}, run by {@code entity} (null: the server) with that permission level (0-4). */
    public CommandSourceStack(ServerLevel level, Vec3 position, @Nullable Entity entity, int permissionLevel) {
        this(level, position, entity, permissionLevel, false);
    }

    private CommandSourceStack(ServerLevel level, Vec3 position, @Nullable Entity entity, int permissionLevel, boolean silent) {
        this.level = level;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.silent = silent;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** sendSuccess: the text goes to the feedback sink (not when output is suppressed). */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here, while the game also relays the message to other operators
        // when it is true.
        if (!silent) feedbackSink.accept(message.get().getString(), false);
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        if (!silent) feedbackSink.accept(message.getString(), true);
    }
}
