// The stand-in game: boots the mod once per process as NeoForge would, runs a flat-world server (integrated with a local client, or dedicated) and carries out the actions of README.md.
package standin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSentEvent;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import eu.pb4.polymer.virtualentity.api.attachment.ChunkAttachment;
import eu.pb4.polymer.virtualentity.api.attachment.HolderAttachment;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Game {
    private static final int SPAWN_CHUNK_RADIUS = 8;
    private static final String WORLD_FILE = "blocks.snbt";
    /** The mod is built once per process, as the game builds it once per launch. */
    private static Object mod;

    private final Path gameDir;
    private final Path worldDir;
    private final boolean dedicated;
    private final PrintStream out;
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private MinecraftServer server;
    private ServerLevel level;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private ServerPlayer player;

    public Game(Path gameDir, boolean dedicated, PrintStream out) {
        this.gameDir = gameDir;
        this.worldDir = gameDir.resolve("world");
        this.dedicated = dedicated;
        this.out = out;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return level;
    }

    public ServerPlayer player() {
        return player;
    }

    public static Object mod() {
        return mod;
    }

    /** Boots the mod if needed, starts the server and logs in "Player" at (0.5, 64, 0.5) facing north. */
    public void start() {
        FMLPaths.setGameDir(gameDir);
        if (mod == null) {
            boot();
        }
        try {
            Files.createDirectories(worldDir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        server = new MinecraftServer(worldDir, dedicated);
        ResourceKey<Level> overworld = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("overworld"));
        level = new ServerLevel(server, overworld, worldDir.resolve("data"));
        server.addLevel(level);
        readWorld();
        Cobblemon.INSTANCE.getStorage().loadAll(worldDir.resolve("pokemon"));
        for (int x = -SPAWN_CHUNK_RADIUS; x <= SPAWN_CHUNK_RADIUS; x++) {
            for (int z = -SPAWN_CHUNK_RADIUS; z <= SPAWN_CHUNK_RADIUS; z++) {
                loadChunk(x, z);
            }
        }
        AddReloadListenerEvent reloadEvent = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        reloadListeners.clear();
        reloadListeners.addAll(reloadEvent.getListeners());
        reload();
        dispatcher = new CommandDispatcher<>();
        // The game's own op command, so a dedicated server's console can make a player an operator.
        dispatcher.register(Commands.literal("op").requires(source -> source.hasPermission(3))
                .then(Commands.argument("player", StringArgumentType.word()).executes(context -> {
                    String name = StringArgumentType.getString(context, "player");
                    // Ops the offline UUID of any word given; the game's op resolves a game
                    // profile and fails on an unknown name.
                    server.getPlayerList().op(offlineUuid(name));
                    context.getSource().sendSuccess(() -> Component.literal("Made " + name + " a server operator"), true);
                    return 1;
                })));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Only ServerStartedEvent is posted here; NeoForge also posts ServerAboutToStartEvent and
        // ServerStartingEvent earlier in startup.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        login("Player");
        flush();
    }

    /** Constructs the @Mod class found beside META-INF/neoforge.mods.toml and posts the loading events. */
    private void boot() {
        // As the game's bootstrap does, the vanilla blocks register first, before a saved world names them.
        Objects.requireNonNull(Blocks.AIR);
        FMLEnvironment.dist = dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        IEventBus modBus = BusBuilder.builder().build();
        try {
            // Only a constructor taking the mod bus is tried, and only the first @Mod class found
            // is built; FML can also inject the mod container and dist in any order, and it builds
            // every mod.
            Constructor<?> constructor = findModClass().getConstructor(IEventBus.class);
            mod = constructor.newInstance(modBus);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not construct the mod", exception);
        }
        // RegisterEvent goes out for these three registries only, and no setup events follow; FML
        // fires it for every registry, then runs common and side setup.
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK));
        modBus.post(new RegisterEvent(BuiltInRegistries.ITEM));
        modBus.post(new RegisterEvent(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        modBus.post(new RegisterPayloadHandlersEvent());
        if (!dedicated) {
            modBus.post(new EntityRenderersEvent.RegisterRenderers());
            modBus.post(new RegisterClientExtensionsEvent());
        }
    }

    private static Class<?> findModClass() throws ClassNotFoundException {
        try {
            ClassLoader loader = Game.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                URI uri = url.toURI();
                Path root = "jar".equals(uri.getScheme())
                        ? FileSystems.newFileSystem(uri, Map.of()).getPath("/")
                        : Path.of(uri).getParent().getParent();
                List<Path> classFiles;
                try (Stream<Path> walk = Files.walk(root)) {
                    classFiles = walk.filter(path -> path.toString().endsWith(".class")).toList();
                }
                for (Path classFile : classFiles) {
                    String name = root.relativize(classFile).toString().replace('/', '.').replace(".class", "");
                    Class<?> candidate = Class.forName(name, false, loader);
                    if (candidate.isAnnotationPresent(Mod.class)) {
                        return candidate;
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        throw new ClassNotFoundException("No @Mod class beside META-INF/neoforge.mods.toml");
    }

    /** Runs one action line; what the player sees is printed afterwards. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        try {
            act(trimmed);
        } catch (RuntimeException | CommandSyntaxException exception) {
            out.println("[error] " + exception.getMessage());
        }
        flush();
    }

    private void act(String line) throws CommandSyntaxException {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            command(line.substring(1), player);
            return;
        }
        switch (words[0]) {
            case "console" -> command(line.substring("console".length()).trim().replaceFirst("^/", ""), null);
            case "player" -> {
                if (players.containsKey(words[1])) {
                    player = players.get(words[1]);
                    syncClientPlayer();
                } else {
                    login(words[1]);
                }
            }
            case "tp" -> {
                player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                if (words.length > 4) {
                    player.setYRot(Float.parseFloat(words[4]));
                }
                if (words.length > 5) {
                    player.setXRot(Float.parseFloat(words[5]));
                }
                syncClientPlayer();
            }
            case "gamemode" -> player.setCreative("creative".equals(words[1]));
            case "sneak" -> player.setShiftKeyDown("on".equals(words[1]));
            case "party" -> party(words, line);
            case "select" -> {
                if (dedicated) {
                    throw new IllegalStateException("No client in a dedicated server");
                }
                CobblemonClient.INSTANCE.getStorage().setSelectedSlot(Integer.parseInt(words[1]) - 1);
            }
            case "sendout" -> {
                Pokemon pokemon = party().get(Integer.parseInt(words[1]) - 1);
                if (pokemon == null) {
                    throw new IllegalStateException("No Pokemon in party slot " + words[1]);
                }
                CobblemonEvents.POKEMON_SENT_PRE.emit(new PokemonSentEvent.Pre(pokemon, level));
            }
            case "inventory" -> {
                for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (!stack.isEmpty()) {
                        out.println("[inventory] " + slot + ": " + stack);
                    }
                }
            }
            case "place" -> place(pos(words, 1), words.length > 4 ? Direction.byName(words[4]) : Direction.UP);
            case "use" -> use(pos(words, 1));
            case "attack" -> attack(pos(words, 1));
            case "break" -> breakBlock(pos(words, 1));
            case "setblock" -> {
                String[] parts = line.split("\\s+", 6);
                setBlock(pos(words, 1), words[4], parts.length > 5 ? parts[5] : null);
            }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "block" -> {
                BlockPos pos = pos(words, 1);
                BlockEntity blockEntity = level.getBlockEntity(pos);
                out.println("[block] " + level.getBlockState(pos) + (blockEntity == null ? "" : " " + blockEntity.saveWithoutMetadata(RegistryAccess.EMPTY)));
            }
            case "count" -> count(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 24);
            case "holograms" -> holograms();
            case "entities" -> {
                for (Entity entity : level.getAllEntities()) {
                    out.println("[entity] " + entity.getType() + " at " + entity.position());
                }
            }
            case "load" -> loadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "unload" -> unloadChunk(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "reload" -> reload();
            case "render" -> RenderActions.render(Minecraft.getInstance().level, pos(words, 1)).forEach(out::println);
            case "renderitem" -> RenderActions.renderItem(words[1]).forEach(out::println);
            default -> throw new IllegalArgumentException("Unknown action: " + words[0]);
        }
    }

    private void command(String commandLine, ServerPlayer source) throws CommandSyntaxException {
        dispatcher.execute(commandLine, new CommandSourceStack(server, source));
    }

    private ServerPlayer login(String name) {
        ServerPlayer joined = new ServerPlayer(server, level, name, offlineUuid(name));
        joined.setPos(0.5D, 64.0D, 0.5D);
        joined.setYRot(Direction.NORTH.toYRot());
        players.put(name, joined);
        server.getPlayerList().getPlayers().add(joined);
        level.players().add(joined);
        player = joined;
        syncClientPlayer();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** In single-player the client follows the current player. */
    private void syncClientPlayer() {
        if (dedicated) {
            return;
        }
        ClientLevel clientLevel = Minecraft.getInstance().level != null && Minecraft.getInstance().getSingleplayerServer() == server
                ? Minecraft.getInstance().level
                : new ClientLevel(level);
        LocalPlayer local = new LocalPlayer(clientLevel, player.getName().getString(), player.getUUID());
        local.setPos(player.getX(), player.getY(), player.getZ());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
        Minecraft.getInstance().join(server, clientLevel, local);
        // A fixed 5-block pick at partial tick 0; the game uses the player's block interaction
        // range, which is 4.5 by default outside creative.
        Minecraft.getInstance().hitResult = player.pick(5.0D, 0.0F, false);
    }

    private PlayerPartyStore party() {
        return Cobblemon.INSTANCE.getStorage().getParty(player);
    }

    private void party(String[] words, String line) {
        if (words.length > 2 && "add".equals(words[1])) {
            Pokemon pokemon = PokemonProperties.Companion.parse(line.substring(line.indexOf("add") + 3).trim()).create(player);
            if (!party().add(pokemon)) {
                throw new IllegalStateException("Party is full");
            }
            out.println("[party] added " + pokemon.getSpecies().getName() + " level " + pokemon.getLevel());
            return;
        }
        for (int slot = 0; slot < 6; slot++) {
            Pokemon pokemon = party().get(slot);
            if (pokemon != null) {
                out.println("[party] " + (slot + 1) + ": " + describe(pokemon));
            }
        }
    }

    private static String describe(Pokemon pokemon) {
        StringBuilder ivs = new StringBuilder();
        for (Stats stat : Stats.values()) {
            ivs.append(ivs.length() == 0 ? "" : "/").append(pokemon.getIvs().getOrDefault(stat));
        }
        return pokemon.getSpecies().getName() + " level " + pokemon.getLevel() + " ivs " + ivs
                + " shiny " + pokemon.getShiny() + " uuid " + pokemon.getUuid();
    }

    private void place(BlockPos pos, Direction face) {
        ResourceLocation chamberItem = ResourceLocation.fromNamespaceAndPath("cobblemonpokefusion", "fusion_chamber");
        for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && chamberItem.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
                InteractionResult result = stack.getItem().useOn(new UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit));
                out.println("[place] " + result);
                return;
            }
        }
        throw new IllegalStateException("No fusion chamber item in the inventory");
    }

    /** Right-click: the event on the client then the server side, then the block's own use on the server. */
    private void use(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (!dedicated) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(Minecraft.getInstance().player, InteractionHand.MAIN_HAND, pos, hit));
        }
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        if (event.isCanceled()) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        // Only the block's use without an item runs; the game first offers useItemOn with the held
        // stack and skips the block while the player sneaks holding an item.
        out.println("[use] " + state.getBlock().callUseWithoutItem(state, level, pos, player, hit));
    }

    /** A click released before the block breaks: the press on both sides, then the server hears the release. */
    private void attack(BlockPos pos) {
        if (!dedicated) {
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(Minecraft.getInstance().player, pos, Direction.UP,
                    PlayerInteractEvent.LeftClickBlock.Action.START));
        }
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.ABORT));
    }

    private void breakBlock(BlockPos pos) {
        BlockEvent.BreakEvent event = NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player));
        if (event.isCanceled()) {
            out.println("[break] cancelled");
            return;
        }
        // Removes the block with no drops or destroy hooks; the game runs those after this event
        // when a player breaks a block.
        level.removeBlock(pos, false);
        out.println("[break] removed");
    }

    private void setBlock(BlockPos pos, String stateText, String nbt) throws CommandSyntaxException {
        level.setBlock(pos, parseState(stateText), Block.UPDATE_ALL);
        if (nbt != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity == null) {
                throw new IllegalStateException("No block entity at " + pos);
            }
            blockEntity.loadWithComponents(TagParser.parseTag(nbt), RegistryAccess.EMPTY);
        }
    }

    /** "namespace:path[name=value,...]" as the game writes states. */
    private static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.parse(bracket < 0 ? text : text.substring(0, bracket));
        Block block = BuiltInRegistries.BLOCK.get(id);
        if (block == null) {
            throw new IllegalArgumentException("Unknown block: " + id);
        }
        BlockState state = block.defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=");
                // A property name the block lacks is skipped silently, where the game's
                // block-state parser reports it as unknown.
                for (Property<?> property : block.getStateDefinition().getProperties()) {
                    if (property.getName().equals(parts[0])) {
                        state = withValue(state, property, parts[1]);
                    }
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        for (T possible : property.getPossibleValues()) {
            // Matches toString without regard to case; the game matches each value's serialized
            // name exactly.
            if (possible.toString().equalsIgnoreCase(value)) {
                return state.setValue(property, possible);
            }
        }
        throw new IllegalArgumentException("Bad value " + value + " for " + property.getName());
    }

    /** Server ticks (entities, then the tickers of loaded block entities), and in single-player client ticks with the tickers of the client copies. */
    public void tick(int count) {
        for (int index = 0; index < count; index++) {
            for (Entity entity : List.copyOf(level.getAllEntities())) {
                entity.tick();
            }
            tickBlockEntities(level);
            // Only the Post phase is posted; NeoForge also posts ServerTickEvent.Pre before each
            // server tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (!dedicated) {
                tickBlockEntities(Minecraft.getInstance().level);
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            }
        }
        level.particlesSent.forEach((id, sent) -> out.println("[particles] " + id + " " + sent));
        level.particlesSent.clear();
    }

    /** The tickers of that level's block entities in the loaded chunks; the client level shares the chunks and holds its own copies. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void tickBlockEntities(Level tickLevel) {
        for (LevelChunk chunk : List.copyOf(tickLevel.chunks().values())) {
            if (!chunk.isLoaded()) {
                continue;
            }
            for (BlockPos pos : List.copyOf(chunk.getBlockEntities().keySet())) {
                BlockEntity blockEntity = tickLevel.getBlockEntity(pos);
                BlockState state = blockEntity == null ? null : blockEntity.getBlockState();
                BlockEntityTicker ticker = state != null && !blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock
                        ? entityBlock.getTicker(tickLevel, state, blockEntity.getType())
                        : null;
                if (ticker != null) {
                    ticker.tick(tickLevel, pos, state, blockEntity);
                }
            }
        }
    }

    private void count(String id, int radius) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
        BlockPos center = player.blockPosition();
        int found = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (level.getBlockState(center.offset(x, y, z)).is(block)) {
                        found++;
                    }
                }
            }
        }
        out.println("[count] " + id + " " + found);
    }

    private void holograms() {
        for (HolderAttachment attachment : ChunkAttachment.attached(level)) {
            attachment.holder().getElements().forEach(element -> {
                if (element.entity() instanceof PokemonEntity entity) {
                    out.println("[hologram] " + entity.getPokemon().getSpecies().getName() + " at " + attachment.getPos()
                            + " yaw " + entity.getYRot() + " noGravity " + entity.isNoGravity()
                            + " invulnerable " + entity.isInvulnerable() + " silent " + entity.isSilent());
                }
            });
        }
    }

    private void loadChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = level.chunkAt(chunkX, chunkZ);
        if (!chunk.isLoaded()) {
            chunk.setLoaded(true);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        }
    }

    private void unloadChunk(int chunkX, int chunkZ) {
        LevelChunk chunk = level.chunkAt(chunkX, chunkZ);
        if (chunk.isLoaded()) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
            chunk.setLoaded(false);
        }
    }

    /** Runs the reload listeners over the world's data packs: <world>/datapacks/<pack>/data/<namespace>/<path>. */
    public void reload() {
        ResourceManager manager = this::listResources;
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        for (PreparableReloadListener listener : reloadListeners) {
            // Each listener runs to the end, one after another, with a barrier that passes at once
            // and inline executors; the game runs the listeners' preparations concurrently and
            // waits at the barrier.
            listener.reload(barrier, manager, ProfilerFiller.INACTIVE, ProfilerFiller.INACTIVE, Runnable::run, Runnable::run).join();
        }
    }

    private Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        Path packs = worldDir.resolve("datapacks");
        if (!Files.isDirectory(packs)) {
            return found;
        }
        try (Stream<Path> files = Files.walk(packs)) {
            // Only unpacked folders are read, with no pack.mcmeta needed, and a repeated id keeps
            // the file that comes later in path order, so pack b beats pack a; the game also reads
            // zipped packs and orders packs by the enabled pack list.
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                Path relative = packs.relativize(file);
                // <pack>/data/<namespace>/<path...>
                if (relative.getNameCount() < 4 || !"data".equals(relative.getName(1).toString())) {
                    continue;
                }
                String namespace = relative.getName(2).toString();
                String resourcePath = relative.subpath(3, relative.getNameCount()).toString().replace('\\', '/');
                ResourceLocation id = ResourceLocation.tryParse(namespace + ":" + resourcePath);
                if (id != null && resourcePath.startsWith(path + "/") && filter.test(id)) {
                    found.put(id, new Resource(file));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return found;
    }

    /** Prints what the current player and the console were shown, and forgets what others were. */
    private void flush() {
        for (ServerPlayer each : players.values()) {
            if (each == player) {
                each.seen.forEach(out::println);
            }
            each.seen.clear();
        }
        if (server != null) {
            server.consoleSeen.forEach(out::println);
            server.consoleSeen.clear();
        }
    }

    /** Posts ServerStoppingEvent, then saves the world's blocks, block entity tags, saved data and parties. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        flush();
        ListTag blocks = new ListTag();
        for (LevelChunk chunk : level.chunks().values()) {
            // Only the getChangedStates entries are written, each with its block entity's tag;
            // entities and player data, which the game saves, are not written.
            chunk.getChangedStates().forEach((pos, state) -> {
                CompoundTag entry = new CompoundTag();
                entry.putInt("x", pos.getX());
                entry.putInt("y", pos.getY());
                entry.putInt("z", pos.getZ());
                entry.putString("state", state.toString());
                BlockEntity blockEntity = chunk.getBlockEntities().get(pos);
                if (blockEntity != null) {
                    entry.put("block_entity", blockEntity.saveWithoutMetadata(RegistryAccess.EMPTY));
                }
                blocks.add(entry);
            });
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", blocks);
        try {
            Files.writeString(worldDir.resolve(WORLD_FILE), root.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        level.getDataStorage().save();
        Cobblemon.INSTANCE.getStorage().saveAll(worldDir.resolve("pokemon"));
        // Players are dropped with no PlayerLoggedOutEvent, and no ServerStoppedEvent follows;
        // NeoForge posts both on a real shutdown.
        server.getPlayerList().getPlayers().clear();
        Minecraft.getInstance().join(null, null, null);
    }

    /** Puts the saved blocks back and loads their block entities through their own load code. */
    private void readWorld() {
        Path file = worldDir.resolve(WORLD_FILE);
        if (!Files.exists(file)) {
            return;
        }
        try {
            ListTag blocks = TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8)).getList("blocks", 10);
            for (int index = 0; index < blocks.size(); index++) {
                CompoundTag entry = blocks.getCompound(index);
                BlockPos pos = new BlockPos(entry.getInt("x"), entry.getInt("y"), entry.getInt("z"));
                BlockState state = parseState(entry.getString("state"));
                level.getChunkAt(pos).setBlockStateRaw(pos, state);
                if (state.getBlock() instanceof EntityBlock entityBlock) {
                    // A fresh block entity is made from the block and then loaded, where the game
                    // builds it from the saved id in the tag; an entry without a block_entity tag
                    // loads an empty compound.
                    BlockEntity blockEntity = entityBlock.newBlockEntity(pos, state);
                    level.setBlockEntity(blockEntity);
                    blockEntity.loadWithComponents(entry.getCompound("block_entity"), RegistryAccess.EMPTY);
                }
            }
        } catch (IOException | CommandSyntaxException exception) {
            throw new IllegalStateException("Could not read the saved world", exception);
        }
    }

    private static BlockPos pos(String[] words, int first) {
        return new BlockPos(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }
}
