/*
 * Connects Forge game events on the server to the match, vision, map-building, navigation and
 * economy systems. Each END-phase level tick drives MatchManager, VisionSystem and MapBuilder for
 * that level, in that order. Block breaks, placements and explosions mark the touched positions as
 * changed in the level's NavGrid, if one exists. AI units joining or leaving a level are reported
 * to the match, and the match can refuse a join. The server lifecycle handlers set the battlefield
 * seed before levels load, start map building once the server is up and clear the static per-level
 * state when it stops.
 */
package com.c137.mtccraft;

import com.c137.mtccraft.entity.ShellEntity;
import com.c137.mtccraft.entity.TankEntity;
import com.c137.mtccraft.entity.TankSpecs;
import com.c137.mtccraft.game.AboutCommand;
import com.c137.mtccraft.game.Economy;
import com.c137.mtccraft.game.MatchManager;
import com.c137.mtccraft.game.MtcCommands;
import com.c137.mtccraft.game.TankTeam;
import com.c137.mtccraft.game.VisionSystem;
import com.c137.mtccraft.game.ai.AxisPlanner;
import com.c137.mtccraft.game.ai.Forces;
import com.c137.mtccraft.game.ai.NavGrid;
import com.c137.mtccraft.game.map.BattlefieldGenerator;
import com.c137.mtccraft.game.map.MapBuilder;
import com.c137.mtccraft.registry.ModEntities;
import com.c137.mtccraft.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = MtcCraft.MODID)
public class CommonEvents {
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Protected crew riding a tank ignore all damage except damage that
        // bypasses invulnerability.
        if (event.getEntity().m_20202_() instanceof TankEntity tank
                && tank.isCrewProtected(event.getEntity())
                && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only deaths of server players reach the economy, so a killed soldier or tank entity
        // earns nothing here.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        Economy.onPlayerKilled(level, MatchManager.get(level), victim, event.getSource().m_7639_());
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Shell explosions affect no entities.
        if (event.getExplosion().m_253049_() instanceof ShellEntity) {
            event.getAffectedEntities().clear();
        } else if (event.getLevel() instanceof ServerLevel level) {
            // Any other explosion damages nearby HQs, credited to the side of whoever caused it.
            var source = event.getExplosion().m_252906_();
            // HQ blast radius is 4 blocks. An explosion with no causing entity is credited to
            // TankTeam.NONE. Shell explosions take the first branch, so they never reach this
            // call.
            MatchManager.get(level).blastHqs(level, event.getExplosion().getPosition(), 4f,
                    source == null ? TankTeam.NONE : TankTeam.sideOf(source));
        }
        // This runs for shell explosions as well, so any blocks they break still update
        // navigation.
        if (event.getLevel() instanceof ServerLevel level && !event.getAffectedBlocks().isEmpty()) {
            NavGrid grid = NavGrid.existing(level);
            // With no grid for this level there is nothing to invalidate, and the positions are
            // dropped.
            if (grid != null) {
                for (BlockPos p : event.getAffectedBlocks()) grid.markChanged(p);
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            NavGrid grid = NavGrid.existing(level);
            // Same rule as for explosions: a change is recorded only when this level already has a
            // grid.
            if (grid != null) grid.markChanged(event.getPos());
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            NavGrid grid = NavGrid.existing(level);
            if (grid != null) grid.markChanged(event.getPos());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Level ticks fire twice per tick, once per phase, and on both logical sides, so this
        // filter lets each server level advance once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        MatchManager.get(level).tick(level);
        VisionSystem.get(level).tick(level);
        MapBuilder.tick(level);
    }

    /** Fire request: crouch + use with a spyglass, looking at a real point. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_6144_() || !event.getItemStack().m_150930_(Items.f_151059_)) return;
        TankTeam side = TankTeam.of(player);
        if (side == TankTeam.NONE) return; // players on no side can't call fire
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1f).m_82490_(250.0));
        // The ray runs from the eye to a point 250 blocks out and collides with block shapes and
        // any fluid. Water surfaces therefore count as a target.
        BlockHitResult look = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player));
        // On a miss the event is left uncancelled, so the spyglass keeps its normal use.
        if (look.m_6662_() == HitResult.Type.MISS) return;
        ServerLevel level = player.m_284548_();
        // The request goes to the fire control of the caller's own side, tagged with the player's
        // UUID. The returned string is a translation key that is shown back to the player.
        String reply = MatchManager.get(level).commander(side).fireControl()
                .request(level, look.m_82450_(), player.m_20148_());
        player.m_5661_(Component.m_237115_(reply), true);
        // Cancelling only after a request has been sent keeps the spyglass's normal use for plain
        // clicks.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The match may refuse an AI unit joining the level.
        if (MatchManager.isAiUnit(event.getEntity()) && !MatchManager.get(level).onUnitJoin(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Mirrors the join check so that the match's count of live AI units falls when one is
        // removed for any reason.
        if (event.getLevel() instanceof ServerLevel level && MatchManager.isAiUnit(event.getEntity())) {
            MatchManager.get(level).onUnitLeave(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Battlefields are generated from the world seed.
        BattlefieldGenerator.setWorldSeed(event.getServer().m_129910_().m_246337_().m_245499_());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MapBuilder.startFromGenerator(event.getServer().m_129783_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These systems keep static state across levels; clearing it lets the next world opened in
        // the same JVM start empty.
        VisionSystem.clearAll();
        MapBuilder.clearAll();
        Forces.clearAll();
        NavGrid.clearAll();
        AxisPlanner.clearAll();
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawns after leaving the End are skipped and do not reach the match.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) return;
        MatchManager.get(player.m_284548_()).onRespawn(player);
    }

    // Entries still carrying the old "m1_abrams" id are remapped to the tank
    // entity and the M1A1 spawner item.
    @SubscribeEvent
    public static void onMissingMappings(MissingMappingsEvent event) {
        // getMappings already filters by this mod's namespace, so only the path is compared.
        for (MissingMappingsEvent.Mapping<EntityType<?>> m : event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, MtcCraft.MODID)) {
            if (m.getKey().m_135815_().equals("m1_abrams")) {
                m.remap(ModEntities.TANK.get());
            }
        }
        for (MissingMappingsEvent.Mapping<Item> m : event.getMappings(ForgeRegistries.Keys.ITEMS, MtcCraft.MODID)) {
            if (m.getKey().m_135815_().equals("m1_abrams")) {
                m.remap(ModItems.spawnerFor(TankSpecs.M1A1));
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        MtcCommands.register(event.getDispatcher());
        AboutCommand.register(event.getDispatcher());
    }
}
