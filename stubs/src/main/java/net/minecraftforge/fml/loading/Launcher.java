// Stand-in for the Forge loader with the Minecraft client and integrated server: loads the mod, runs a world with one player, takes commands from standard input.
package net.minecraftforge.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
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
 * the player's command, or as a key or mouse tap ({@link #input}); {@code stop} ends.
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

    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    public final Commands commands;
    /** Keys and buttons tapped this tick, released after it. */
    private final List<Runnable> releases = new ArrayList<>();
    private boolean stopped;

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
        ForgeChunkManager.validateTickets(level);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        BlockPos spawn = spawnPos();
        player = new ServerPlayer(level, spawn, 0f, PLAYER_NAME);
        level.addNewPlayer(player);
        client = Minecraft.m_91087_();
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
        mirror();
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
        NetworkEvent.runQueuedWork(LogicalSide.CLIENT);
        client.tick();
        client.f_91073_.tickEntities();
        sendDrivenVehicle();
        NetworkEvent.runQueuedWork(LogicalSide.SERVER);
        server.tick();
        if (player.m_21224_()) respawn();
        mirror();
        client.renderFrame(1f, 0, 0);
        renderEntities();
        releases.forEach(Runnable::run);
        releases.clear();
    }

    /**
     * Host input typed on standard input instead of a command: {@code key <k>} taps a keyboard key
     * (a letter, a digit, or space, escape, enter, tab, left, right, up, down, shift, ctrl), {@code click left|right}
     * taps a mouse button, {@code scroll <n>} turns the wheel. Returns false for any other line.
     */
    public boolean input(String line) {
        String[] w = line.split("\\s+");
        if (w.length != 2) return false;
        switch (w[0]) {
            case "key" -> {
                // GLFW codes of letters and digits are their upper-case characters.
                Integer code = w[1].length() == 1 && Character.isLetterOrDigit(w[1].charAt(0))
                        ? (int) Character.toUpperCase(w[1].charAt(0)) : KEY_NAMES.get(w[1]);
                if (code == null) return false;
                client.keyPress(code, true);
                releases.add(() -> client.keyPress(code, false));
            }
            case "click" -> {
                int button = w[1].equals("left") ? 0 : w[1].equals("right") ? 1 : -1;
                if (button < 0) return false;
                client.mouseButton(button, true, 0, 0);
                releases.add(() -> client.mouseButton(button, false, 0, 0));
            }
            case "scroll" -> client.mouseScroll(Double.parseDouble(w[1]), 0, 0);
            default -> {
                return false;
            }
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

    // ---- the client's copy of the world ----------------------------------------------------------

    /** The vehicle the local player drives is moved by the client; its place goes back to the server. */
    private void sendDrivenVehicle() {
        Entity vehicle = client.f_91074_.m_20202_();
        if (vehicle == null || vehicle.m_6688_() != client.f_91074_) return;
        Entity real = level.m_6815_(vehicle.m_19879_());
        if (real == null) return;
        real.m_6034_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_());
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
                copy = e.m_6095_().m_20615_(cl);
                if (copy == null) continue;
                copy.m_20234_(e.m_19879_());
                copy.m_20084_(e.m_20148_());
                copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
                cl.addEntity(copy);
            }
            copy.m_20088_().assignValues(e.m_20088_().packAll());
            if (copy != driven) {
                copy.m_6034_(e.m_20185_(), e.m_20186_(), e.m_20189_());
                copy.m_20256_(e.m_20184_());
                if (copy != local) {
                    copy.m_146922_(e.m_146908_());
                    copy.m_146926_(e.m_146909_());
                }
            }
            Entity vehicle = e.m_20202_() == null ? null : cl.m_6815_(e.m_20202_().m_19879_());
            if (copy.m_20202_() != vehicle) {
                if (copy.m_20202_() != null) copy.m_8127_();
                if (vehicle != null) copy.m_20329_(vehicle);
            }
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
                if (!game.input(line)) game.run(line);
            }
            game.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
