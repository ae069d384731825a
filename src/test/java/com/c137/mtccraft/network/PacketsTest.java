/*
 * Checks the mod's network layer in two ways. The first test pushes one packet of each id from 0
 * to 10 through ModNetwork.CHANNEL's encoder and through that packet's own decode. It requires the
 * id byte, an equal packet and no leftover bytes, then checks that a wrong-direction send and a
 * forged squad order are refused. The second test starts a flat game through Launcher, sets up two
 * bases and a one-tank match by commands, and ticks until each client-side store shows the synced
 * data. It ends by sending a warp packet and a look packet from the client and checking their
 * effects on the server.
 */
package com.c137.mtccraft.network;

import static org.junit.jupiter.api.Assertions.*;

import com.c137.mtccraft.client.ClientEconomy;
import com.c137.mtccraft.client.ClientMatchState;
import com.c137.mtccraft.client.ClientSpectator;
import com.c137.mtccraft.client.ClientTeamPlan;
import com.c137.mtccraft.client.ClientVision;
import com.c137.mtccraft.client.SpotAlerts;
import com.c137.mtccraft.entity.Nation;
import com.c137.mtccraft.entity.SoldierLook;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.game.BattleHeat;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.SquadOrder;
import com.c137.mtccraft.game.TankTeam;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.loading.Launcher;
import net.minecraftforge.network.NetworkDirection;

import org.junit.jupiter.api.Test;

class PacketsTest {
    private static final NetworkDirection TO_CLIENT = NetworkDirection.PLAY_TO_CLIENT;
    private static final NetworkDirection TO_SERVER = NetworkDirection.PLAY_TO_SERVER;

    /** Encodes through the channel: the id byte, then fields that decode back to an equal packet. */
    private static <T> void roundTrip(int id, T msg, NetworkDirection dir, Function<FriendlyByteBuf, T> decode) {
        // The buffer the channel returns starts with the packet's id byte, which the next line
        // consumes so that decode sees only the packet's fields.
        FriendlyByteBuf buf = ModNetwork.CHANNEL.encode(msg, dir);
        assertEquals(id, buf.readUnsignedByte(), msg.getClass().getSimpleName());
        // Equality is the packet's own equals, so every field must survive the trip; list fields
        // compare in order and set fields in any order.
        assertEquals(msg, decode.apply(buf));
        // Catches an encoder that writes a field its decoder never reads; the message names the
        // packet class.
        assertEquals(0, buf.readableBytes(), msg.getClass().getSimpleName() + " left bytes unread");
    }

    @Test
    void everyPacketCrossesTheWireUnchanged() {
        Launcher.loadMod();
        // Negative x and y and a large z test sign and range handling in position fields; the same
        // p is reused in most packets below.
        BlockPos p = new BlockPos(-1200, -40, 3100);
        // The ids must follow this order, 0 to 10, since each call checks the id byte that the
        // channel wrote.
        roundTrip(0, new TankActionPacket(TankActionPacket.Action.COAX_HELD), TO_SERVER, TankActionPacket::decode);
        // Zero, negative and fractional float arguments must all come back equal after decoding.
        roundTrip(1, new MatchStatusPacket(true, 0, 412, List.of(
                new MatchStatusPacket.FlagInfo("F26", p, TankTeam.BLUE, -57.5f, TankTeam.RED, true)),
                2000, 0, 3.5f, -1f, 0.25f, -1f), TO_CLIENT, MatchStatusPacket::decode);
        // 70_000 is beyond the range of a short, and set equality ignores iteration order, so the
        // decoder may rebuild the set in any order.
        roundTrip(2, new VisionPacket(true, Set.of(1, 70_000, 5)), TO_CLIENT, VisionPacket::decode);
        roundTrip(3, new SquadOrderPacket(List.of(4, 900), SquadOrder.Type.FIRE_MISSION, p, -1), TO_SERVER,
                SquadOrderPacket::decode);
        // The null argument inside GroupInfo must decode back to null, and BlockPos.f_121853_ sits
        // beside p in the point list.
        roundTrip(4, new TeamPlanPacket(TankTeam.RED, "Push", "B", 95, List.of(
                new TeamPlanPacket.GroupInfo("Alpha", 0xFF3366, "armour", "attack", "move", "C",
                        List.of(p, BlockPos.f_121853_), null, p, List.of(12, 13))), List.of(p), 3),
                TO_CLIENT, TeamPlanPacket::decode);
        roundTrip(5, new SoldierLookPacket(SoldierLook.ZOMBIFIED_PIGLIN), TO_SERVER, SoldierLookPacket::decode);
        roundTrip(6, new SpotAlertPacket("tank", "t72", 3, p, "scout", "Bravo"), TO_CLIENT, SpotAlertPacket::decode);
        // Two Dots with opposite boolean fields, and a Zone whose first field is a negative long,
        // cover each nested record type of this packet.
        roundTrip(7, new SpectatorTargetsPacket(
                List.of(new SpectatorTargetsPacket.Target(TankTeam.BLUE, -1, "HQ", 0x3366FF, 0, 0, -1, p)),
                -1000, 2000, 1024,
                List.of(new SpectatorTargetsPacket.Dot(2, true, -1500, 2100, false),
                        new SpectatorTargetsPacket.Dot(1, false, -900, 1990, true)),
                List.of(new BattleHeat.Zone(-77L, p, 14, 3))), TO_CLIENT, SpectatorTargetsPacket::decode);
        roundTrip(8, new SpectateWarpPacket(-1, p, true), TO_SERVER, SpectateWarpPacket::decode);
        roundTrip(9, new EconomyPacket(true, TankTeam.BLUE, Nation.USSR, 1234, 3, 55, 0), TO_CLIENT,
                EconomyPacket::decode);
        // Integer.MAX_VALUE tests the top of the int range for the argument of donate.
        roundTrip(10, ShopPacket.donate(Integer.MAX_VALUE), TO_SERVER, ShopPacket::decode);

        // A packet sent the wrong way is refused, and so is a forged order for too many tanks.
        assertThrows(IllegalStateException.class, () -> ModNetwork.CHANNEL.encode(ShopPacket.donate(1), TO_CLIENT));
        // The forged buffer holds only the value 129, written by m_130130_. Because the test
        // expects IllegalArgumentException rather than a read past the buffer's end, decode must
        // reject this value before it reads any following field.
        FriendlyByteBuf forged = new FriendlyByteBuf(Unpooled.buffer());
        forged.m_130130_(129);
        assertThrows(IllegalArgumentException.class, () -> SquadOrderPacket.decode(forged));
    }

    @Test
    void clientReceivesEachSyncAndServerHandlesTheLookPacket() {
        // The try/finally stops the game even when an assertion fails.
        Launcher game = Launcher.start(Launcher.Settings.flat());
        try {
            game.run("mtc join red");
            game.run("mtc base red");
            // home is where the player stood when the red base was set; later positions are x
            // offsets from it.
            BlockPos home = game.player.m_20183_();
            // Blue's base lies beyond what Red's tank can see, so blue starts fogged.
            game.player.m_6021_(home.m_123341_() + 400, home.m_123342_(), home.m_123343_());
            game.run("mtc base blue");
            // Before the match starts, the player returns to 10 blocks short of home on x.
            game.player.m_6021_(home.m_123341_() - 10, home.m_123342_(), home.m_123343_());
            game.run("mtc forces tanks 1");
            game.run("mtc forces squads 0");
            game.run("mtc start");
            MatchManager match = MatchManager.get(game.level);
            // Carriers are filtered out, so the tank found has isCarrier() false; orElseThrow
            // fails the test if there is no such tank.
            TankEntity blue = (TankEntity) game.level.entities().stream()
                    .filter(e -> e instanceof TankEntity t && t.getTeamSide() == TankTeam.BLUE && !t.isCarrier())
                    .findFirst().orElseThrow();
            game.tick();
            Entity blueOnClient = game.client.f_91073_.m_6815_(blue.m_19879_());
            // The client is allowed up to 60 ticks to mark the tank hidden.
            assertTrue(tickUntil(game, () -> ClientVision.isHidden(blueOnClient), 60), "fogged before red spots it");

            // Moving the blue tank to 60 blocks from home, far closer than the blue base 400
            // blocks away, precedes a wait of up to 400 ticks for a spot alert.
            blue.m_6021_(home.m_123341_() + 60, home.m_123342_(), home.m_123343_());

            assertTrue(tickUntil(game, () -> !SpotAlerts.recent().isEmpty(), 400), "spot alert");
            // Once the alert has arrived, the other synced states are read without further ticks,
            // so they must already be on the client by then.
            assertFalse(ClientVision.isHidden(blueOnClient), "vision");
            // The client's ticket count must match the server's MatchManager value for Blue.
            assertEquals(match.tickets(TankTeam.BLUE), ClientMatchState.get().blueTickets());
            assertTrue(ClientMatchState.get().running());
            assertEquals(TankTeam.RED, ClientTeamPlan.get().side());
            assertEquals(TankTeam.RED, ClientEconomy.get().side());

            // The game mode is changed on both the server player and the client player before the
            // wait for spectator targets.
            game.player.setGameMode(false, true);
            game.client.f_91074_.setGameMode(false, true);
            assertTrue(tickUntil(game, () -> !ClientSpectator.targets().isEmpty(), 40), "spectator targets");
            ModNetwork.CHANNEL.sendToServer(new SpectateWarpPacket(-1, new BlockPos(100, 64, 100), false));
            game.tick();
            // The warp toward (100, 64, 100) lands the player at (84, 78, 84), which is 16 less on
            // x and z and 14 higher on y.
            assertEquals(new BlockPos(84, 78, 84), game.player.m_20183_());

            ModNetwork.CHANNEL.sendToServer(new SoldierLookPacket(SoldierLook.STRAY));
            game.tick();
            // The look is read back per team, so the red player's packet must change Red's look;
            // the last message must be the action bar line.
            assertEquals(SoldierLook.STRAY, match.look(TankTeam.RED));
            assertEquals("[actionbar] Red soldiers now look like: Stray",
                    game.player.messages.get(game.player.messages.size() - 1));
        } finally {
            game.stop();
        }
    }

    /**
     * Ticks at most max times and stops as soon as done is true, then checks once more. A
     * condition already true needs no tick, and with max 60 the check runs up to 61 times.
     */
    private static boolean tickUntil(Launcher game, BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) game.tick();
        return done.getAsBoolean();
    }
}
