package com.c137.mtccraft.game;

import com.c137.mtccraft.entity.SoldierEntity;
import com.c137.mtccraft.entity.SquadType;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpec;
import com.c137.mtccraft.network.EconomyPacket;
import com.c137.mtccraft.network.ModNetwork;
import com.c137.mtccraft.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Player points: earned by kills, captures and time on a team, spent in the shop on vehicles and
 * squads, or donated to the side's base-tier upgrade. The state itself lives in {@link MatchManager}.
 */
public final class Economy {
    /** Points a player's account opens with. */
    private static final int START_POINTS = 100;
    /** Passive pay every 5 s, and the extra for standing at a flag the side holds or takes. */
    private static final int PAY = 2;
    private static final int FLAG_PAY = 2;
    private static final int PLAYER_KILL = 30;
    private static final int MAN_KILL = 10;
    private static final int VEHICLE_KILL = 20;
    /** Capture reward for players in the zone, and for the rest of the side. */
    private static final int CAPTURE_IN_ZONE = 40;
    private static final int CAPTURE_SIDE = 10;

    private Economy() {}

    /** Points to raise a base from {@code tier} to the next; 0 or less at the top tier. */
    public static int upgradeCost(int tier) {
        // Only tiers 1 and 2 have a cost. Any other tier, 3 included, gives 0, which addToUpgrade
        // treats as the top.
        return tier == 1 ? 600 : tier == 2 ? 1200 : 0;
    }

    /**
     * Pours {@code amount} into the side's upgrade pool, raising the tier each time the pool
     * reaches the cost. Returns how much was taken; the rest stays with the giver.
     */
    public static int addToUpgrade(ServerLevel level, MatchManager match, TankTeam side, int amount) {
        // NONE has no pool. Nothing is taken, so the giver keeps the whole amount.
        if (side == TankTeam.NONE || amount <= 0) return 0;
        int left = amount;
        int startTier = match.baseTier(side);
        // Each pass fills toward the current tier's cost, and a pass that reaches it raises the
        // tier. Tier 1, pool 500, amount 1000: the first take is 100, the tier goes to 2, and 900
        // is left for the 1200 cost.
        while (left > 0) {
            int tier = match.baseTier(side);
            int cost = upgradeCost(tier);
            // At the top tier the loop stops, and whatever is left is returned to the giver.
            if (cost <= 0) break;
            int take = Math.min(cost - match.upgradePool(side), left);
            left -= take;
            if (match.upgradePool(side) + take >= cost) match.setBaseTier(side, tier + 1);
            else match.setUpgradePool(side, match.upgradePool(side) + take);
        }
        // Announced once, however many tiers were gained, and only to players of the side, each of
        // whom is synced.
        if (match.baseTier(side) != startTier) {
            Component msg = Component.m_237110_("match.mtccraft.tier_up", teamName(side), match.baseTier(side));
            for (ServerPlayer p : level.m_6907_()) {
                if (TankTeam.of(p) != side) continue;
                p.m_5661_(msg, false);
                sync(match, p);
            }
        }
        return amount - left;
    }

    /** Gives up to {@code amount} of the player's points to the side's upgrade. */
    public static void donate(ServerLevel level, MatchManager match, ServerPlayer player, int amount) {
        TankTeam side = TankTeam.of(player);
        if (!match.isRunning() || side == TankTeam.NONE || amount <= 0) return;
        UUID id = player.m_20148_();
        // The offer is capped at what the player holds. Only what the pool took is deducted, so at
        // the top tier nothing is spent.
        int give = Math.min(amount, match.points(id));
        int took = addToUpgrade(level, match, side, give);
        match.setPoints(id, match.points(id) - took);
        player.m_5661_(Component.m_237110_("shop.mtccraft.donated", took), true);
        sync(match, player);
    }

    /** Buys a player-driven hull of {@code spec}, placed in a free depot bay at the side's base. */
    public static void buyVehicle(ServerLevel level, MatchManager match, ServerPlayer player, TankSpec spec) {
        TankTeam side = TankTeam.of(player);
        if (!mayBuy(match, player, side, spec.nation() == match.nation(side), spec.tier(), spec.cost())) return;
        // mayBuy refuses a missing base, which is what lets base be used unguarded from here on.
        BlockPos base = match.base(side);
        // Heights are read from the chunks round the base below, so they are loaded first.
        MatchChunks.ready(level, base, 2);
        Vec3 front = match.frontOf(side);
        // 57.2957763671875 is 180/π, so the yaw comes out in degrees.
        float yaw = (float) (Mth.m_14136_(-front.f_82479_, front.f_82481_) * 57.2957763671875);
        for (Vec3 bay : match.depotBays(side)) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mth.m_14107_(bay.f_82479_), Mth.m_14107_(bay.f_82481_));
            // A new tank is built for each bay. One that fails the placement check is dropped, and
            // the next bay is tried.
            TankEntity tank = new TankEntity(ModEntities.vehicleFor(spec), level);
            tank.setSpec(spec);
            tank.m_7678_(bay.f_82479_, y, bay.f_82481_, yaw, 0f);
            if (!level.m_45756_(tank, tank.m_20191_())) continue;
            tank.setTeamSide(side);
            tank.setOwner(player.m_20148_());
            level.m_7967_(tank);
            // The charge comes only after the spawn, so a depot with no free bay costs nothing.
            charge(match, player, spec.cost(), Component.m_237110_("shop.mtccraft.bought", spec.name()));
            return;
        }
        player.m_5661_(Component.m_237115_("shop.mtccraft.no_room"), true);
    }

    /** Buys a squad of {@code type}, owned by the player, in the side's squad yard. */
    public static void buySquad(ServerLevel level, MatchManager match, ServerPlayer player, SquadType type) {
        TankTeam side = TankTeam.of(player);
        if (!mayBuy(match, player, side, true, type.tier, type.cost)) return;
        // The yard slot index is the side's current squad count, so each new squad goes to the
        // next slot.
        BlockPos near = match.squadYard(side, match.squadIds(side).size());
        // A negative result means nothing was spawned, and the player is not charged.
        if (match.spawnSquad(level, side, type, near, player.m_20148_()) < 0) {
            player.m_5661_(Component.m_237115_("shop.mtccraft.no_room"), true);
            return;
        }
        charge(match, player, type.cost, Component.m_237110_("shop.mtccraft.bought",
                Component.m_237115_("squad.mtccraft." + type.id)));
    }

    /** Called every 10 ticks while a match runs: accounts, passive pay and each player's sync. */
    public static void tick(ServerLevel level, MatchManager match, int timer) {
        for (ServerPlayer p : level.m_6907_()) {
            TankTeam side = TankTeam.of(p);
            UUID id = p.m_20148_();
            if (side != TankTeam.NONE) {
                // An account opens at START_POINTS on the first tick a player is on a side.
                // Players with no side get no account and no pay, but are still synced.
                if (!match.hasAccount(id)) match.setPoints(id, START_POINTS);
                // Pay fires once per 100 timer counts. A player at a flag their side holds or is
                // capturing gets 4 instead of 2.
                if (timer % 100 == 5) {
                    MatchManager.Flag f = match.flagAround(p.m_20182_());
                    boolean atFlag = f != null && (f.owner == side || f.capturing == side);
                    match.setPoints(id, match.points(id) + PAY + (atFlag ? FLAG_PAY : 0));
                }
            }
            // Sync fires at timer % 20 == 5, five times as often as pay.
            if (timer % 20 == 5) sync(match, p);
        }
    }

    /** A player died: whoever killed them from the other side is paid. */
    public static void onPlayerKilled(ServerLevel level, MatchManager match, ServerPlayer victim,
                                      @Nullable Entity killer) {
        // A kill that the side check rejects pays nothing.
        if (!match.isRunning() || !TankTeam.sideOf(killer).isHostileTo(TankTeam.of(victim))) return;
        pay(level, match, killer, PLAYER_KILL);
    }

    /** A soldier of {@code team} died. */
    public static void onManKilled(ServerLevel level, MatchManager match, TankTeam team, @Nullable Entity killer,
                                   int tier) {
        if (!match.isRunning() || !TankTeam.sideOf(killer).isHostileTo(team)) return;
        // The reward scales with the soldier's tier: a tier-3 man pays 30.
        pay(level, match, killer, MAN_KILL * tier);
    }

    /** A tank was destroyed: its last attacker is paid by the hull's price. */
    public static void onVehicleKilled(ServerLevel level, MatchManager match, TankEntity tank) {
        Entity killer = tank.getLastAttacker();
        if (!match.isRunning() || !TankTeam.sideOf(killer).isHostileTo(tank.getTeamSide())) return;
        // This is integer division. A hull costing 200 pays 20 + 50 = 70, and a carrier at that
        // price pays 35.
        int reward = VEHICLE_KILL + tank.getSpec().cost() / 4;
        pay(level, match, killer, tank.isCarrier() ? reward / 2 : reward);
    }

    /** A flag was taken by {@code side}: players in its zone get most, the rest of the side some. */
    public static void onFlagCaptured(ServerLevel level, MatchManager match, MatchManager.Flag flag, TankTeam side) {
        // Unlike the kill rewards, this is not gated on isRunning.
        for (ServerPlayer p : level.m_6907_()) {
            if (TankTeam.of(p) != side) continue;
            // In the zone means flagAround returns this same Flag object. A player standing at
            // another flag gets the side share.
            int reward = match.flagAround(p.m_20182_()) == flag ? CAPTURE_IN_ZONE : CAPTURE_SIDE;
            match.setPoints(p.m_20148_(), match.points(p.m_20148_()) + reward);
            sync(match, p);
        }
    }

    /** The shop's checks, in order, each refused with an action-bar reply. */
    private static boolean mayBuy(MatchManager match, ServerPlayer player, TankTeam side, boolean nation,
                                  int tier, int cost) {
        // The first failed check decides the reply; later checks are not reached.
        Component refusal = null;
        if (!match.isRunning()) refusal = Component.m_237115_("shop.mtccraft.no_match");
        else if (side == TankTeam.NONE) refusal = Component.m_237115_("hud.mtccraft.warn_no_team");
        else if (!nation) refusal = Component.m_237115_("shop.mtccraft.wrong_nation");
        else if (tier > match.baseTier(side)) refusal = Component.m_237110_("shop.mtccraft.locked_card", tier);
        else if (match.points(player.m_20148_()) < cost) refusal = Component.m_237115_("shop.mtccraft.too_poor");
        else if (match.base(side) == null) refusal = Component.m_237115_("shop.mtccraft.no_base");
        if (refusal != null) player.m_5661_(refusal, true);
        return refusal == null;
    }

    /**
     * There is no balance check here. Callers run mayBuy first, which refuses when points are
     * below cost.
     */
    private static void charge(MatchManager match, ServerPlayer player, int cost, Component reply) {
        UUID id = player.m_20148_();
        match.setPoints(id, match.points(id) - cost);
        player.m_5661_(reply, true);
        sync(match, player);
    }

    /** Credits {@code amount} to the players behind {@code killer}. */
    private static void pay(ServerLevel level, MatchManager match, @Nullable Entity killer, int amount) {
        // Every credited player receives the full amount; it is not split among them.
        for (ServerPlayer p : credited(level, killer)) {
            match.setPoints(p.m_20148_(), match.points(p.m_20148_()) + amount);
            sync(match, p);
        }
    }

    /** A player is credited for their own kills, a tank's crew (else its owner) for the tank's, an owner for their soldiers'. */
    private static List<ServerPlayer> credited(ServerLevel level, @Nullable Entity killer) {
        List<ServerPlayer> out = new ArrayList<>();
        if (killer instanceof ServerPlayer p) {
            out.add(p);
        } else if (killer instanceof TankEntity tank) {
            // Every player riding is credited. The owner is credited only when no player rides.
            for (Entity rider : tank.m_20197_()) if (rider instanceof ServerPlayer p) out.add(p);
            if (out.isEmpty()) addOwner(level, tank.getOwner(), out);
        } else if (killer instanceof SoldierEntity soldier) {
            addOwner(level, soldier.getOwner(), out);
        }
        // Any other killer, null included, credits no one.
        return out;
    }

    private static void addOwner(ServerLevel level, @Nullable UUID owner, List<ServerPlayer> out) {
        // A lookup that does not yield a ServerPlayer credits no one.
        if (owner != null && level.m_46003_(owner) instanceof ServerPlayer p) out.add(p);
    }

    private static Component teamName(TankTeam side) {
        return Component.m_237115_("team.mtccraft." + side.id).m_130940_(side.chat);
    }

    private static void sync(MatchManager match, ServerPlayer p) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), EconomyPacket.of(match, p));
    }
}
