// Stand-in for net.minecraft.server.level.ServerPlayer: the server's player: message record and sink, connection, moves from the client, spectator camera, teleports.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    /**
     * Where every message a player receives goes as one line ("[chat] ...", "[actionbar] ...",
     * "[title] ...", "[subtitle] ..."); the launcher may replace it.
     */
    public static BiConsumer<ServerPlayer, String> messageSink = (player, line) -> System.out.println(line);

    /** Every message this player received, as "[channel] text". */
    public final List<String> messages = new ArrayList<>();
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private Entity camera;

    public ServerPlayer(ServerLevel level, BlockPos pos, float yRot, String name) {
        super(level, pos, yRot, name);
        this.camera = this;
        new ServerGamePacketListenerImpl(this);
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** Records a message and hands it to the sink. */
    public void receiveMessage(String channel, Component message) {
        String line = "[" + channel + "] " + message.getString();
        // The message is recorded and printed here, where Minecraft sends it to the client as a
        // packet.
        messages.add(line);
        messageSink.accept(this, line);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        receiveMessage(actionBar ? "actionbar" : "chat", message);
    }

    // ---- spectator camera ----------------------------------------------------------------------

    /** getCamera */
    public Entity m_8954_() {
        return camera == null ? this : camera;
    }

    /** setCamera: the entity whose view the player takes (itself when null); moves there. */
    public void m_9213_(Entity entity) {
        Entity target = entity == null ? this : entity;
        if (camera != target) {
            camera = target;
            if (target != this) {
                m_6021_(target.m_20185_(), target.m_20186_(), target.m_20189_());
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Entity cam = m_8954_();
        if (cam != this) {
            if (cam.m_6084_() && !cam.m_213877_() && cam.m_9236_() == m_9236_()) {
                m_19890_(cam.m_20185_(), cam.m_20186_(), cam.m_20189_(), cam.m_146908_(), cam.m_146909_());
            } else {
                m_9213_(this);
            }
        }
    }

    // ---- movement ------------------------------------------------------------------------------

    /** isControlledByLocalInstance: the client moves its own player; the server takes the moves. */
    @Override
    public boolean m_6109_() {
        return false;
    }

    /**
     * The host's move-player handling: the client's place, motion and ground contact are taken as
     * they come; a fall ends where the client landed.
     */
    public void moveFromClient(Vec3 to, Vec3 motion, boolean onGround) {
        double dy = to.f_82480_ - m_20186_();
        // The move is taken without Minecraft's checks for moving too quickly or wrongly, which
        // would send the player back.
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20256_(motion);
        m_6853_(onGround);
        checkFallDamage(dy, onGround);
    }

    // ---- teleports -----------------------------------------------------------------------------

    /** teleportTo(level, x, y, z, yRot, xRot): off any vehicle, into that level if it differs. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        m_9213_(this);
        m_8127_();
        if (level != m_9236_()) {
            if (isAddedToLevel()) {
                m_142467_(RemovalReason.CHANGED_DIMENSION);
                m_146912_();
            }
            setLevel(level);
            m_7678_(x, y, z, yRot, xRot);
            level.m_7967_(this);
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        m_5616_(yRot);
        f_19789_ = 0.0F;
    }
}
