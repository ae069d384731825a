// Stand-in for the Forge loader with the Minecraft client and integrated server: loads the mod, runs a world with one player, takes commands from standard input.
package net.minecraftforge.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegistryManager;

import org.lwjgl.glfw.GLFW;

/**
 * Does for the mod what Forge and the Minecraft client do: loads it once per process
 * ({@link #loadMod}), then runs a world ({@link #start}) with one player whose client lives in the
 * same process, as in single-player, at 20 ticks a second.
 *
 * <p>Usage: {@code Launcher [--world flat|<map id>] [--seed N]}; each line of standard input runs as
 * the player's command, or as a key or mouse tap ({@link #input}); {@code frame} prints the text the last
 * frame drew (HUD and screen); a screen opening or closing is printed; {@code stop} ends.
 */
public final class Launcher {
    /** The player's name; permission level 4, as the owner of a single-player world with cheats. */
    public static final String PLAYER_NAME = "Dev";
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final List<String> HOST_PACKAGES =
            List.of("net/minecraft/", "net/minecraftforge/", "com/mojang/", "software/bernie/");

    private static final Map<String, Integer> KEY_NAMES = Map.of(
            "space", GLFW.GLFW_KEY_SPACE, "escape", GLFW.GLFW_KEY_ESCAPE, "enter", GLFW.GLFW_KEY_ENTER,
            "tab", GLFW.GLFW_KEY_TAB, "left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT,
            "up", GLFW.GLFW_KEY_UP, "down", GLFW.GLFW_KEY_DOWN, "shift", GLFW.GLFW_KEY_LEFT_SHIFT,
            "ctrl", GLFW.GLFW_KEY_LEFT_CONTROL);

    private static String modId;
    private static final Map<EntityType<?>, EntityRenderer<?>> RENDERERS = new HashMap<>();
    private static PlayerRenderer playerRenderer;
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> BLOCK_ENTITY_RENDERERS = new HashMap<>();
    /** How many chunks around the camera a frame draws block entities in (the default render distance). */
    private static final int RENDER_CHUNKS = 12;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    public final Commands commands;
    /** Keys and buttons tapped this tick, released after it. */
    private final List<Runnable> releases = new ArrayList<>();
    private boolean sneakKey;
    /** Where the mouse cursor is, in GUI pixels; clicks, the wheel and frames use it. */
    private double mouseX;
    private double mouseY;
    /** The last frame drawn: its {@code drawn} list holds the HUD's and the open screen's text. */
    public GuiGraphics frame = new GuiGraphics();
    private boolean stopped;
    /** Where the client's last move put the server's player; any other place there is the server's own move. */
    private Vec3 moved;

    /** What world to run: "flat", or the id of a world preset of the mod. */
    public record Settings(String world, long seed) {
        public static Settings flat() {
            return new Settings("flat", 0L);
        }
    }

    // ---- loading the mod (once per process) ------------------------------------------------------

    /** Finds the mod, constructs it and posts the loading, registry, setup and client registration events. */
    public static synchronized void loadMod() {
        if (modId != null) return;
        try {
            URL toml = Launcher.class.getClassLoader().getResource("META-INF/mods.toml");
            Matcher m = MOD_ID.matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            List<Class<?>> classes = modClasses(toml);
            Class<?> modClass = classes.stream()
                    .filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(m.group(1)))
                    .findFirst().orElseThrow(() -> new IllegalStateException("No @Mod class for " + m.group(1)));
            modId = m.group(1);
            ModLoadingContext.get().setActiveNamespace(modId);
            modClass.getConstructor().newInstance();
            AutomaticEventSubscriber.inject(modId, classes, FMLEnvironment.dist);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct the mod", e);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        GameData.postRegisterEvents(modBus);
        modBus.post(new EntityAttributeCreationEvent(AttributeSupplier.BY_TYPE));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        // Configs of every type load here from config/, after common setup, unlike Forge, which
        // loads COMMON and CLIENT configs right after the mods are constructed and SERVER configs
        // from the world's serverconfig folder when a server starts.
        for (ModConfig c : ModLoadingContext.get().getConfigs()) c.load(Path.of("config"));
        if (FMLEnvironment.dist == Dist.CLIENT) loadClient(modBus);
    }

    private static void loadClient(IEventBus modBus) {
        Minecraft mc = Minecraft.m_91087_();
        modBus.post(new RegisterKeyMappingsEvent(mc.f_91066_));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent(modId);
        modBus.post(overlays);
        mc.gui.setOverlays(overlays.getOverlays());
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(renderers);
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        renderers.getEntityRenderers().forEach((type, provider) -> RENDERERS.put(type, provider.m_174009_(context)));
        playerRenderer = new PlayerRenderer(context, false);
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context();
        renderers.getBlockEntityRenderers().forEach((type, provider) ->
                BLOCK_ENTITY_RENDERERS.put(type, provider.m_173570_(blockContext)));
    }

    /** Every class under the root that holds mods.toml, the host's packages left out. */
    private static List<Class<?>> modClasses(URL toml) throws IOException {
        Path root;
        try {
            root = toml.getProtocol().equals("jar")
                    ? Path.of(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI())
                    : Path.of(toml.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        if (Files.isRegularFile(root)) root = java.nio.file.FileSystems.newFileSystem(root).getPath("/");
        // Maven keeps classes and resources apart: the classes sit beside target/classes' resources.
        List<Class<?>> out = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = root.relativize(f).toString().replace('\\', '/');
                if (!name.endsWith(".class") || HOST_PACKAGES.stream().anyMatch(name::startsWith)) continue;
                try {
                    out.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            Launcher.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not loadable here: skipped, as the host skips what it cannot load
                }
            }
        }
        return out;
    }

    // ---- a world -------------------------------------------------------------------------------

    private Launcher(Settings settings) {
        loadMod();
        server = new MinecraftServer(settings.seed());
        level = new ServerLevel(server, Level.f_46428_, generator(settings.world()));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        commands = new Commands(Commands.CommandSelection.INTEGRATED);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        hostCommands();
        ForgeChunkManager.validateTickets(level);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        BlockPos spawn = spawnPos();
        player = new ServerPlayer(level, spawn, 0f, PLAYER_NAME);
        level.addNewPlayer(player);
        client = Minecraft.m_91087_();
        // The client joins the new world with no screen open, no key held and no click queued.
        client.m_91152_(null);
        InputConstants.releaseAll();
        KeyMapping.releaseAll();
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_, level.m_7726_());
        LocalPlayer local = new LocalPlayer(clientLevel, spawn, 0f, PLAYER_NAME);
        local.m_20234_(player.m_19879_());
        client.f_91073_ = clientLevel;
        client.f_91074_ = local;
        clientLevel.addEntity(local);
        SimpleChannel.clientSink = (p, delivery) -> {
            if (p == player) delivery.run();
        };
        SimpleChannel.serverSink = delivery -> delivery.accept(player);
        client.interactionAction = (button, hand) -> {
            if (button == 1) use(hand);
            else attack();
        };
        mirror();
    }

    /** The host's own commands a player needs beside the mod's: give <item> [count], gamemode <mode>. */
    private void hostCommands() {
        // Vanilla give takes a target before the item; here the item always goes to the one
        // player, and a count below one is not refused.
        commands.getDispatcher().register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("item", StringArgumentType.greedyString()).executes(c -> {
                    String[] w = StringArgumentType.getString(c, "item").split("\\s+");
                    ResourceLocation id = new ResourceLocation(w[0].contains(":") ? w[0] : "minecraft:" + w[0]);
                    Item item = Items.byKey(id);
                    if (item == null) {
                        c.getSource().m_81352_(Component.m_237113_("Unknown item '" + id + "'"));
                        return 0;
                    }
                    int count = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    player.m_150109_().m_36054_(new ItemStack(item, count));
                    c.getSource().m_288197_(
                            () -> Component.m_237113_("Gave " + count + " [" + id + "] to " + PLAYER_NAME), true);
                    return count;
                })));
        commands.getDispatcher().register(Commands.m_82127_("gamemode").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("mode", StringArgumentType.word()).executes(c -> {
                    String mode = StringArgumentType.getString(c, "mode");
                    // Vanilla also accepts adventure; only these three modes are known here.
                    if (!List.of("survival", "creative", "spectator").contains(mode)) {
                        c.getSource().m_81352_(Component.m_237113_("Unknown game mode '" + mode + "'"));
                        return 0;
                    }
                    player.setGameMode(mode.equals("creative"), mode.equals("spectator"));
                    c.getSource().m_288197_(() -> Component.m_237113_("Set own game mode to " + mode), true);
                    return 1;
                })));
    }

    /** Starts a world with one player and their client. */
    public static Launcher start(Settings settings) {
        return new Launcher(settings);
    }

    /** Flat ground, or the overworld generator of the mod's world preset with that id. */
    private static ChunkGenerator generator(String world) {
        if (world.equals("flat")) return null;
        String path = "data/" + modId + "/worldgen/world_preset/" + world + ".json";
        URL preset = Launcher.class.getClassLoader().getResource(path);
        if (preset == null) throw new IllegalArgumentException("No world preset " + modId + ":" + world);
        JsonElement json;
        try {
            json = JsonParser.parseString(new String(preset.openStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonElement gen = json.getAsJsonObject().getAsJsonObject("dimensions")
                .getAsJsonObject("minecraft:overworld").get("generator");
        ResourceLocation type = new ResourceLocation(gen.getAsJsonObject().get("type").getAsString());
        Codec<? extends ChunkGenerator> codec =
                RegistryManager.ACTIVE.getRegistry(ForgeRegistries.Keys.CHUNK_GENERATORS).getValue(type);
        if (codec == null) throw new IllegalArgumentException("No chunk generator " + type);
        return codec.parse(gen).resultOrPartial(err -> {
            throw new IllegalArgumentException(err);
        }).orElseThrow();
    }

    private BlockPos spawnPos() {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
        return new BlockPos(0, y, 0);
    }

    // ---- running -------------------------------------------------------------------------------

    /** Runs a command line as the player, as typed in chat (a leading slash is optional). */
    public int run(String line) {
        String cmd = line.startsWith("/") ? line.substring(1) : line;
        return commands.performPrefixedCommand(new CommandSourceStack(level, player.m_20182_(), player, 4), cmd);
    }

    /** One game tick: the client, then the server, then the client's copy of the world and a frame. */
    public void tick() {
        takeServerMove();
        NetworkEvent.runQueuedWork(LogicalSide.CLIENT);
        client.tick();
        // The sneak key goes to the server player when it changes, as the host's player command does.
        boolean shift = InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) && client.f_91080_ == null;
        if (shift != sneakKey) {
            sneakKey = shift;
            client.f_91074_.m_20260_(shift);
            player.m_20260_(shift);
        }
        // A held use (digging in a mine) ends when the use button is let go.
        if (player.m_6117_() && !client.f_91066_.f_92095_.m_90857_()) player.m_5810_();
        client.f_91073_.tickEntities();
        sendPlayerMove();
        sendDrivenVehicle();
        NetworkEvent.runQueuedWork(LogicalSide.SERVER);
        server.tick();
        if (player.m_21224_()) respawn();
        mirror();
        frame = client.renderFrame(1f, (int) mouseX, (int) mouseY);
        renderEntities();
        releases.forEach(Runnable::run);
        releases.clear();
    }

    /**
     * Host input typed on standard input instead of a command: {@code key <k>} taps a keyboard key
     * (a letter, a digit, or space, escape, enter, tab, left, right, up, down, shift, ctrl), {@code click left|right}
     * taps a mouse button, {@code scroll <n>} turns the wheel; {@code hold key <k>} or {@code hold click <b>}
     * keeps it down until {@code release key <k>} or {@code release click <b>}; {@code look <yaw> <pitch>} turns
     * the view; {@code mouse <x> <y>} moves the cursor (GUI pixels) where clicks and the wheel act.
     * Returns false for any other line.
     */
    public boolean input(String line) {
        String[] w = line.split("\\s+");
        if (w.length == 3 && w[0].equals("mouse")) {
            // The cursor moved to (x, y) in GUI pixels.
            mouseX = Double.parseDouble(w[1]);
            mouseY = Double.parseDouble(w[2]);
            return true;
        }
        if (w.length == 3 && w[0].equals("look")) {
            // The mouse turned the view to that yaw and pitch (degrees).
            client.f_91074_.m_146922_(Float.parseFloat(w[1]));
            client.f_91074_.m_146926_(Float.parseFloat(w[2]));
            return true;
        }
        boolean hold = w.length == 3 && w[0].equals("hold");
        boolean release = w.length == 3 && w[0].equals("release");
        if (hold || release) w = new String[] {w[1], w[2]};
        if (w.length != 2) return false;
        Consumer<Boolean> press;
        switch (w[0]) {
            case "key" -> {
                // GLFW codes of letters and digits are their upper-case characters.
                Integer code = w[1].length() == 1 && Character.isLetterOrDigit(w[1].charAt(0))
                        ? (int) Character.toUpperCase(w[1].charAt(0)) : KEY_NAMES.get(w[1]);
                if (code == null) return false;
                press = down -> client.keyPress(code, down);
                // The hotbar keys pick the held slot, as the host's carried-item packet does.
                if (!release && code >= GLFW.GLFW_KEY_1 && code <= GLFW.GLFW_KEY_9 && client.f_91080_ == null) {
                    player.m_150109_().f_35977_ = code - GLFW.GLFW_KEY_1;
                }
            }
            case "click" -> {
                int button = w[1].equals("left") ? 0 : w[1].equals("right") ? 1 : w[1].equals("middle") ? 2 : -1;
                if (button < 0) return false;
                // The middle button picks what the player looks at, as the host's pick-item key does.
                press = button == 2 ? down -> {
                    if (down && client.f_91080_ == null) pickBlock();
                } : down -> client.mouseButton(button, down, mouseX, mouseY);
            }
            case "scroll" -> {
                if (hold || release) return false;
                client.mouseScroll(Double.parseDouble(w[1]), mouseX, mouseY);
                return true;
            }
            default -> {
                return false;
            }
        }
        if (release) {
            press.accept(false);
        } else {
            press.accept(true);
            if (!hold) releases.add(() -> press.accept(false));
        }
        return true;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Ends the world: the client logs out and the server stops. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        client.disconnect();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** A dead player comes back at the world spawn straight away, as on the respawn screen. */
    private void respawn() {
        player.respawnReset();
        BlockPos spawn = spawnPos();
        player.m_8999_(level, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0f, 0f);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
    }

    // ---- the player's hands (the host's game mode, on the server) --------------------------------

    /** How far the player reaches to use or hit what they look at. */
    private static final double REACH = 5.0;

    /**
     * What the player looks at within reach, with the client's look: the nearest pickable entity
     * box the view passes before any block (not their own vehicle), else the block, else a miss.
     */
    public HitResult pick() {
        LocalPlayer local = client.f_91074_;
        player.m_146922_(local.m_146908_());
        player.m_146926_(local.m_146909_());
        player.m_5616_(local.m_146908_());
        Vec3 eye = player.m_146892_();
        // Vanilla reaches 4.5 blocks in survival and 5 in creative, and hits entities only within
        // 3 in survival; here every mode reaches 5, entities included.
        Vec3 end = eye.m_82549_(player.m_20252_(1f).m_82490_(REACH));
        BlockHitResult block = level.m_45547_(
                new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        Vec3 reach = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        Entity ride = player.m_20201_();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, reach,
                player.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.0),
                e -> !e.m_5833_() && e.m_6087_()
                        && (e instanceof PartEntity<?> part ? part.getParent() : e).m_20201_() != ride, 0f);
        return entity != null ? entity : block;
    }

    /**
     * Right click: an entity looked at is interacted with; a block gets the item's useOn; when
     * neither took the click, RightClickItem is posted and (not cancelled, not cooling down) the
     * item is used. Ignored while an item is held in use.
     */
    private void use(InteractionHand hand) {
        if (player.m_6117_()) return;
        HitResult hit = pick();
        if (hit instanceof EntityHitResult e) {
            if (e.m_82443_().m_6096_(player, hand).m_19077_()) return;
        } else if (hit instanceof BlockHitResult b && hit.m_6662_() == HitResult.Type.BLOCK) {
            // Vanilla lets the clicked block's own use take the click before the item's useOn, and
            // Forge posts RightClickBlock first; here only the held item's useOn is tried.
            ItemStack stack = player.m_21120_(hand);
            if (!stack.m_41619_() && !player.m_36335_().m_41519_(stack.m_41720_())
                    && stack.m_41661_(new UseOnContext(player, hand, b)).m_19077_()) return;
        }
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return;
        if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand))) return;
        ItemStack result = stack.m_41682_(level, player, hand).m_19095_();
        if (result != stack) player.m_21008_(hand, result);
    }

    /** Left click: hits the entity looked at, or in creative breaks the block (BreakEvent first). */
    private void attack() {
        HitResult hit = pick();
        if (hit instanceof EntityHitResult e) {
            player.m_5706_(e.m_82443_());
        } else if (hit instanceof BlockHitResult b && hit.m_6662_() == HitResult.Type.BLOCK && player.m_7500_()) {
            BlockPos pos = b.m_82425_();
            if (!MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player))) {
                level.m_7471_(pos, false);
            }
        }
        player.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Middle click: the item of what the player looks at (an entity's pick result, a block's
     * item); a creative player gets it in hand. Returns it (empty when nothing is looked at).
     */
    public ItemStack pickBlock() {
        HitResult hit = pick();
        ItemStack picked = ItemStack.f_41583_;
        if (hit instanceof EntityHitResult e) {
            ItemStack s = e.m_82443_().m_142340_();
            picked = s == null ? ItemStack.f_41583_ : s;
        } else if (hit instanceof BlockHitResult b && hit.m_6662_() == HitResult.Type.BLOCK) {
            picked = new ItemStack(Item.m_41439_(level.m_8055_(b.m_82425_()).m_60734_()));
        }
        if (!picked.m_41619_() && player.m_7500_()) player.m_21008_(InteractionHand.MAIN_HAND, picked);
        return picked;
    }

    // ---- the client's copy of the world ----------------------------------------------------------

    /**
     * The client moves its own player on foot; the place goes to the server, as the host's
     * move-player packet does, and is not written back.
     */
    private void sendPlayerMove() {
        LocalPlayer local = client.f_91074_;
        if (local.m_20159_() || player.m_20159_()) return;
        player.moveFromClient(local.m_20182_(), local.m_20184_(), local.m_20096_());
        moved = player.m_20182_();
    }

    /**
     * What the server did to the player itself reaches the client, as the host's position and
     * motion packets do: getting off a vehicle, a place other than the client's last move (a
     * teleport, a respawn, the spot a vehicle lets the player off at), and a push.
     */
    private void takeServerMove() {
        LocalPlayer local = client.f_91074_;
        if (player.m_20159_()) return;
        boolean off = local.m_20159_();
        if (off) local.m_8127_();
        if (off || !player.m_20182_().equals(moved)) {
            local.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            moved = player.m_20182_();
        }
        if (player.f_19812_) {
            local.m_20256_(player.m_20184_());
            player.f_19812_ = false;
        }
    }

    /**
     * The vehicle the local player drives is moved by the client; the server's vehicle makes the
     * same move against its own blocks, as the host's move-vehicle packet does.
     */
    private void sendDrivenVehicle() {
        Entity vehicle = client.f_91074_.m_20202_();
        if (vehicle == null || vehicle.m_6688_() != client.f_91074_) return;
        Entity real = level.m_6815_(vehicle.m_19879_());
        if (real == null) return;
        real.m_6478_(MoverType.PLAYER, vehicle.m_20182_().m_82546_(real.m_20182_()));
        real.m_146922_(vehicle.m_146908_());
        real.m_146926_(vehicle.m_146909_());
        real.m_20256_(vehicle.m_20184_());
    }

    /** Feeds the client level a copy of every server entity, as the host's entity tracker does. */
    private void mirror() {
        ClientLevel cl = client.f_91073_;
        cl.setGameTime(level.m_46467_());
        LocalPlayer local = client.f_91074_;
        Entity driven = local.m_20202_() != null && local.m_20202_().m_6688_() == local ? local.m_20202_() : null;
        for (Entity e : level.entities()) {
            if (e.m_213877_()) continue;
            Entity copy = cl.m_6815_(e.m_19879_());
            if (copy == null) {
                copy = e instanceof ServerPlayer other
                        ? new RemotePlayer(cl, other.m_20183_(), other.m_146908_(), other.playerName())
                        : e.m_6095_().m_20615_(cl);
                if (copy == null) continue;
                copy.m_20234_(e.m_19879_());
                copy.m_20084_(e.m_20148_());
                copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
                cl.addEntity(copy);
            }
            copy.m_20088_().assignValues(e.m_20088_().packAll());
            if (copy == local && e.m_20202_() == null) {
                takeServerMove();
            } else if (copy != driven) {
                copy.m_6034_(e.m_20185_(), e.m_20186_(), e.m_20189_());
                copy.m_20256_(e.m_20184_());
                if (copy != local) {
                    copy.m_146922_(e.m_146908_());
                    copy.m_146926_(e.m_146909_());
                }
            }
        }
        // Riding after every copy exists, as the host sends a vehicle's spawn before its passengers.
        for (Entity e : level.entities()) {
            Entity copy = cl.m_6815_(e.m_19879_());
            if (copy == null || e.m_213877_()) continue;
            Entity vehicle = e.m_20202_() == null ? null : cl.m_6815_(e.m_20202_().m_19879_());
            if (copy.m_20202_() != vehicle) {
                if (copy.m_20202_() != null) copy.m_8127_();
                // Forced, as the client rides what the server says, whatever its boarding cooldown.
                if (vehicle != null) copy.startRiding(vehicle, true);
            }
        }
        // The game mode reaches the client, as the host's game-mode packet does.
        if (local.m_5833_() != player.m_5833_() || local.m_7500_() != player.m_7500_()) {
            local.setGameMode(player.m_7500_(), player.m_5833_());
        }
        // The player's look is the client's.
        player.m_146922_(local.m_146908_());
        player.m_146926_(local.m_146909_());
        for (Entity copy : new ArrayList<>(cl.entities())) {
            Entity real = level.m_6815_(copy.m_19879_());
            if (real == null || real.m_213877_()) cl.removeEntity(copy.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
    }

    /** Each client entity through its renderer, as a frame does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities() {
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        for (Entity e : client.f_91073_.entitiesForRendering()) {
            EntityRenderer renderer = e instanceof net.minecraft.client.player.AbstractClientPlayer
                    ? playerRenderer : RENDERERS.get(e.m_6095_());
            if (renderer == null) continue;
            renderer.m_7392_(e, e.m_146908_(), 1f, new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0xF000F0);
        }
        // Then the block entities with a renderer, in the chunks around the camera.
        Vec3 eye = client.f_91063_.m_109153_().m_90583_();
        ChunkPos at = new ChunkPos(BlockPos.m_274446_(eye));
        for (int cx = at.f_45578_ - RENDER_CHUNKS; cx <= at.f_45578_ + RENDER_CHUNKS; cx++) {
            for (int cz = at.f_45579_ - RENDER_CHUNKS; cz <= at.f_45579_ + RENDER_CHUNKS; cz++) {
                LevelChunk chunk = client.f_91073_.m_7726_().getChunk(cx, cz, false);
                if (chunk == null) continue;
                for (BlockEntity be : new ArrayList<>(chunk.blockEntities().values())) {
                    BlockEntityRenderer renderer = BLOCK_ENTITY_RENDERERS.get(be.m_58903_());
                    if (renderer == null || !(renderer.m_5932_(be) || renderer.m_142756_(be, eye))) continue;
                    renderer.m_6922_(be, 1f, new com.mojang.blaze3d.vertex.PoseStack(), buffers, 0xF000F0,
                            OverlayTexture.f_118083_);
                }
            }
        }
    }

    // ---- standard input ------------------------------------------------------------------------

    public static void main(String[] args) throws InterruptedException {
        String world = "flat";
        long seed = 0L;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--world")) world = args[i + 1];
            else if (args[i].equals("--seed")) seed = Long.parseLong(args[i + 1]);
        }
        Launcher game = start(new Settings(world, seed));
        System.out.println("[launcher] " + modId + " loaded; world " + world + ", seed " + seed
                + "; player " + PLAYER_NAME + " at " + game.player.m_20183_());
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // standard input closed
            }
            lines.add("stop");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        net.minecraft.client.gui.screens.Screen shown = null;
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                line = line.strip();
                if (line.isEmpty()) continue;
                if (line.equals("stop") || line.equals("/stop")) {
                    game.stop();
                    System.out.println("[launcher] stopped");
                    System.exit(0);
                }
                System.out.println("> " + line);
                if (line.equals("frame")) {
                    // What the last frame drew: the HUD's and the open screen's text, "x,y: text".
                    game.frame.drawn.forEach(d -> System.out.println("[frame] " + d));
                } else if (!game.input(line)) {
                    game.run(line);
                }
            }
            game.tick();
            if (game.client.f_91080_ != shown) {
                shown = game.client.f_91080_;
                System.out.println("[screen] " + (shown == null ? "closed" : shown.getTitle().getString()));
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
