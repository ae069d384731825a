// Stand-in for net.minecraftforge.network.simple.SimpleChannel: encodes messages to bytes and hands them to the other side's handler through launcher sinks.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /**
     * Launcher hook for client-bound packets: called once per target player with that packet's
     * delivery; run the delivery for the player of the (single, local) client, drop it otherwise.
     * Default: no client, every client-bound packet is dropped.
     */
    public static BiConsumer<ServerPlayer, Runnable> clientSink = (player, delivery) -> { };

    /**
     * Launcher hook for server-bound packets: called with the packet's delivery, which the launcher
     * runs with the local client's ServerPlayer as the sender. Default: no server, dropped.
     */
    public static Consumer<Consumer<ServerPlayer>> serverSink = delivery -> { };

    private record MessageType<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                  Function<FriendlyByteBuf, M> decoder,
                                  BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                  Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final String version;
    private final Map<Integer, MessageType<?>> byId = new HashMap<>();
    private final Map<Class<?>, MessageType<?>> byClass = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /** Registers a message type under an id (0-255) unique on this channel, optionally for one direction only. */
    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                                   Function<FriendlyByteBuf, MSG> decoder,
                                                   BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
                                                   Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        if (byId.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        if (byClass.containsKey(messageType)) throw new IllegalArgumentException("Message " + messageType + " registered twice on " + name);
        MessageType<MSG> t = new MessageType<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byId.put(index, t);
        byClass.put(messageType, t);
    }

    /** Sends a client-bound message to every player of {@code target}. */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        FriendlyByteBuf data = encode(message, target.getDirection());
        for (ServerPlayer player : target.players()) {
            clientSink.accept(player, () -> receive(new FriendlyByteBuf(data.copy()), NetworkDirection.PLAY_TO_CLIENT, null));
        }
    }

    /** Sends a message from the client to the server. */
    public <MSG> void sendToServer(MSG message) {
        FriendlyByteBuf data = encode(message, NetworkDirection.PLAY_TO_SERVER);
        serverSink.accept(sender -> receive(new FriendlyByteBuf(data.copy()), NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /** The message's id byte followed by its encoder's bytes. */
    @SuppressWarnings("unchecked")
    public <MSG> FriendlyByteBuf encode(MSG message, NetworkDirection direction) {
        MessageType<MSG> type = (MessageType<MSG>) byClass.get(message.getClass());
        if (type == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        if (type.direction().isPresent() && type.direction().get() != direction) {
            throw new IllegalStateException("Message " + message.getClass().getSimpleName() + " is registered for "
                    + type.direction().get() + ", not " + direction);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type.id());
        type.encoder().accept(message, buf);
        return buf;
    }

    /**
     * The receiving side: reads the id, decodes with the registered decoder and calls the handler
     * with a context ({@code sender} for server-bound packets, null on the client).
     */
    @SuppressWarnings("unchecked")
    public void receive(FriendlyByteBuf data, NetworkDirection direction, @Nullable ServerPlayer sender) {
        int id = data.readUnsignedByte();
        MessageType<Object> type = (MessageType<Object>) byId.get(id);
        // Forge logs an unknown discriminator byte and drops the packet; this stub throws.
        if (type == null) throw new IllegalStateException("Received unknown message id " + id + " on " + name);
        if (type.direction().isPresent() && type.direction().get() != direction) {
            throw new IllegalStateException("Received " + type.type().getSimpleName() + " going " + direction
                    + " but it is registered for " + type.direction().get());
        }
        Object message = type.decoder().apply(data);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        type.handler().accept(message, () -> context);
    }
}
