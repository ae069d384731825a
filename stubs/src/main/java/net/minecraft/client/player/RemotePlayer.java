// Stand-in for net.minecraft.client.player.RemotePlayer: another player as this client sees it, placed by the launcher's entity mirror.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class RemotePlayer extends AbstractClientPlayer {

    public RemotePlayer(ClientLevel level, BlockPos pos, float yRot, String name) {
        super(level, pos, yRot, name);
    }
}
