// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; titles go to the message sink.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** player */
    public final ServerPlayer f_9743_;
    private int packetsSent;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** send: titles and subtitles reach the player's message record; other packets are only counted. */
    public void m_9829_(Packet<?> packet) {
        // Nothing is sent here; Minecraft writes every packet to the connection.
        packetsSent++;
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            f_9743_.receiveMessage("title", title.text());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            f_9743_.receiveMessage("subtitle", subtitle.text());
        }
    }

    /** How many packets went through this connection. */
    public int packetsSent() {
        return packetsSent;
    }
}
