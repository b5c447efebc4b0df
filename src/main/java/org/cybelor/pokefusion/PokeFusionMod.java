/*
 * Sets up a NeoForge mod for Cobblemon fusions and connects it to the game's lifecycle. The
 * constructor registers blocks, block entities and a client-to-server payload, builds the service
 * graph, and subscribes handlers to NeoForge and Cobblemon events. On server start it loads recipe
 * and hologram config, sweeps orphaned holograms, opens the database under the world folder and
 * syncs every loaded level. Chunk loads are queued and drained at one per tick, and
 * fusion-structure blocks are shielded from breaking, with survival left-clicks turned into fusion
 * triggers. A static instance exposes the services to other code through getters.
 */
package org.cybelor.pokefusion;

import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonSentEvent;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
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

import org.cybelor.pokefusion.block.FusionBlocks;
import org.cybelor.pokefusion.block.FusionChamberBlock;
import org.cybelor.pokefusion.block.entity.FusionBlockEntities;
import org.cybelor.pokefusion.client.PokeFusionClient;
import org.cybelor.pokefusion.command.FusionCommandRegistry;
import org.cybelor.pokefusion.db.FusionDatabase;
import org.cybelor.pokefusion.db.FusionRepository;
import org.cybelor.pokefusion.logic.FusionControllerResolver;
import org.cybelor.pokefusion.logic.FusionPedestalLogic;
import org.cybelor.pokefusion.logic.FusionPokemonDataHelper;
import org.cybelor.pokefusion.logic.FusionResultRoller;
import org.cybelor.pokefusion.network.PartySlotSyncC2SPayload;
import org.cybelor.pokefusion.recipe.FusionRecipeConfigManager;
import org.cybelor.pokefusion.recipe.FusionRecipeRegistry;
import org.cybelor.pokefusion.recipe.FusionRecipeReloadListener;
import org.cybelor.pokefusion.service.CobblemonPartyAdapter;
import org.cybelor.pokefusion.service.CobblemonPokemonSerialization;
import org.cybelor.pokefusion.service.FusionFeedbackService;
import org.cybelor.pokefusion.service.FusionPlayerSettingsService;
import org.cybelor.pokefusion.service.FusionService;
import org.cybelor.pokefusion.service.FusionStateSyncService;
import org.cybelor.pokefusion.service.FusionTransactionService;
import org.cybelor.pokefusion.service.PedestalPokemonHologramService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(PokeFusionMod.MOD_ID)
public final class PokeFusionMod {
    public static final String MOD_ID = "cobblemonpokefusion";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Caps the queued chunk syncs run per server tick. With 1, a burst of 50 chunk loads takes 50
     * ticks to drain, so syncChunk work is spread out rather than spiking one tick.
     */
    private static final int MAX_CHUNK_SYNCS_PER_TICK = 1;
    /**
     * Assigned as the first step of the constructor, so get() returns null only before the mod has
     * been constructed.
     */
    private static PokeFusionMod instance;

    /**
     * Built eagerly, but it is only initialized against the world folder in onServerStarted and
     * shut down again in onServerStopping.
     */
    private final FusionDatabase fusionDatabase = new FusionDatabase();
    private FusionRepository fusionRepository;
    private FusionTransactionService fusionTransactionService;
    private FusionStateSyncService fusionStateSyncService;
    private FusionService fusionService;
    private FusionControllerResolver fusionControllerResolver;
    private FusionRecipeRegistry fusionRecipeRegistry;
    private FusionRecipeConfigManager fusionRecipeConfigManager;
    private CobblemonPokemonSerialization cobblemonPokemonSerialization;
    private CobblemonPartyAdapter cobblemonPartyAdapter;
    private FusionPlayerSettingsService fusionPlayerSettingsService;
    private FusionFeedbackService fusionFeedbackService;
    private final PedestalPokemonHologramService pedestalPokemonHologramService = new PedestalPokemonHologramService();
    /**
     * FIFO of chunk loads waiting to be synced. onChunkLoad fills it, onServerTickPost drains it
     * and onServerStopping empties it.
     */
    private final Queue<ChunkSyncRequest> pendingChunkSyncs = new ArrayDeque<>();

    /**
     * Registration runs first, then initServices, and only then are the listeners added. Because
     * of that order, every handler reached through these method references sees non-null service
     * fields.
     */
    public PokeFusionMod(IEventBus modBus) {
        instance = this;

        FusionBlocks.register(modBus);
        FusionBlockEntities.register(modBus);
        modBus.addListener(this::onRegisterPayloadHandlers);
        // Client-only setup is registered only in a client distribution, so a dedicated server
        // never runs it.
        if (FMLEnvironment.dist.isClient()) {
            PokeFusionClient.register(modBus);
        }
        initServices();

        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(this::onChunkLoad);
        NeoForge.EVENT_BUS.addListener(this::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(this::onPlayerJoin);
        NeoForge.EVENT_BUS.addListener(this::onAttackBlock);
        NeoForge.EVENT_BUS.addListener(this::onBeforePlayerBreak);
        // Cobblemon send-out events feed the same preferred-slot setting that the client payload
        // updates.
        CobblemonEvents.POKEMON_SENT_PRE.subscribe(this::onPokemonSentPre);
    }

    /**
     * Bundled default recipes are loaded here so the registry holds recipes before any world
     * starts; onServerStarted repeats the two replace calls after reading the on-disk config.
     * Construction order matters because the party adapter needs the serialization service, and
     * the state-sync and fusion services take the repository, transaction service and resolver
     * built just before them.
     */
    private void initServices() {
        fusionRecipeRegistry = new FusionRecipeRegistry();
        fusionRecipeConfigManager = new FusionRecipeConfigManager();
        fusionRecipeConfigManager.loadDefaults();
        fusionRecipeRegistry.replaceDefaultRecipes(fusionRecipeConfigManager.defaultRecipes());
        fusionRecipeRegistry.replaceConfigRecipes(fusionRecipeConfigManager.configRecipes());

        fusionRepository = new FusionRepository(fusionDatabase);
        fusionTransactionService = new FusionTransactionService(fusionDatabase);
        fusionControllerResolver = new FusionControllerResolver();
        cobblemonPokemonSerialization = new CobblemonPokemonSerialization();
        cobblemonPartyAdapter = new CobblemonPartyAdapter(cobblemonPokemonSerialization);
        fusionPlayerSettingsService = new FusionPlayerSettingsService();
        fusionFeedbackService = new FusionFeedbackService();
        fusionStateSyncService = new FusionStateSyncService(
                fusionRepository,
                fusionTransactionService,
                fusionControllerResolver,
                new FusionPokemonDataHelper()
        );
        fusionService = new FusionService(
                fusionRepository,
                fusionTransactionService,
                fusionStateSyncService,
                fusionControllerResolver,
                fusionRecipeRegistry,
                cobblemonPartyAdapter,
                cobblemonPokemonSerialization,
                fusionPlayerSettingsService,
                fusionFeedbackService,
                new FusionResultRoller()
        );
    }

    private void onRegisterCommands(RegisterCommandsEvent event) {
        FusionCommandRegistry.register(event.getDispatcher());
    }

    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new FusionRecipeReloadListener(fusionRecipeRegistry));
    }

    private void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
        // The channel is registered under version "1". enqueueWork moves the handler onto the main
        // server thread, and payloads from anything other than a ServerPlayer are ignored.
        event.registrar("1")
                .playToServer(
                        PartySlotSyncC2SPayload.ID,
                        PartySlotSyncC2SPayload.CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player player = context.player();
                            if (player instanceof ServerPlayer serverPlayer) {
                                fusionPlayerSettingsService.updatePreferredSlotFromClientSync(serverPlayer, payload.slotOneBased());
                            }
                        })
                );
    }

    /**
     * Order matters: recipe config, then holograms, then the database, and only then world sync.
     * The sync runs last because it needs an initialized database and the current recipes.
     */
    private void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        Path worldRoot = server.getWorldPath(LevelResource.ROOT);
        Path serverConfigRoot = worldRoot.resolve("serverconfig").resolve(MOD_ID);
        Path configRoot = FMLPaths.CONFIGDIR.get().resolve(MOD_ID);
        // A dedicated server reads <world>/serverconfig/cobblemonpokefusion first and falls back
        // to config/cobblemonpokefusion. An integrated server swaps the two.
        Path primaryFusionConfigRoot = server.isDedicatedServer() ? serverConfigRoot : configRoot;
        Path fallbackFusionConfigRoot = server.isDedicatedServer() ? configRoot : serverConfigRoot;
        fusionRecipeConfigManager.loadOrCreate(primaryFusionConfigRoot, fallbackFusionConfigRoot);
        // The fallback root is also asked to hold a config file, not just read as a fallback.
        fusionRecipeConfigManager.ensureConfigFile(fallbackFusionConfigRoot);
        Path roamingCobblemonConfigRoot = resolveRoamingCobblemonConfigRoot();
        // The roaming root is only touched when it differs from both roots already handled, so no
        // directory is processed twice.
        if (roamingCobblemonConfigRoot != null
                && !roamingCobblemonConfigRoot.equals(primaryFusionConfigRoot)
                && !roamingCobblemonConfigRoot.equals(fallbackFusionConfigRoot)) {
            fusionRecipeConfigManager.ensureConfigFile(roamingCobblemonConfigRoot);
        }
        // The registry is pushed again because loadOrCreate may have replaced the recipes loaded
        // from defaults in initServices.
        fusionRecipeRegistry.replaceDefaultRecipes(fusionRecipeConfigManager.defaultRecipes());
        fusionRecipeRegistry.replaceConfigRecipes(fusionRecipeConfigManager.configRecipes());
        Path fusionConfigFile = fusionRecipeConfigManager.configFilePath();
        LOGGER.info(
                "CobblemonPokeFusion fusion recipes source counts: defaults={}, datapack={}, config={}, effective={}, configSource={}",
                fusionRecipeRegistry.defaultRecipeCount(),
                fusionRecipeRegistry.datapackRecipeCount(),
                fusionRecipeRegistry.configRecipeCount(),
                fusionRecipeRegistry.recipeCount(),
                fusionConfigFile == null ? "<defaults>" : fusionConfigFile.toAbsolutePath()
        );
        // Unlike the recipe roots, this argument order is fixed and does not depend on whether the
        // server is dedicated.
        pedestalPokemonHologramService.loadOrCreate(configRoot, serverConfigRoot);
        // Leftover holograms are swept in every level before any state is re-synced.
        for (ServerLevel level : server.getAllLevels()) {
            pedestalPokemonHologramService.sweepOrphanedHolograms(level);
        }
        Path hologramOffsetsFile = pedestalPokemonHologramService.offsetsFilePath();
        LOGGER.info(
                "CobblemonPokeFusion hologram offsets source: {}",
                hologramOffsetsFile == null ? "<defaults>" : hologramOffsetsFile.toAbsolutePath()
        );
        fusionDatabase.initialize(worldRoot);
        // When the database fails to start, the mod only logs a warning and carries on. The world
        // sync below still runs.
        if (fusionDatabase.isAvailable()) {
            String provider = fusionDatabase.getSettings() == null ? "unknown" : fusionDatabase.getSettings().provider();
            LOGGER.info("CobblemonPokeFusion database initialized with provider {}", provider);
        } else {
            LOGGER.warn("CobblemonPokeFusion database unavailable. Mod entered degraded mode");
        }

        // Each loaded level is synced once at startup. Chunks loaded later go through the tick
        // queue instead.
        for (ServerLevel level : server.getAllLevels()) {
            fusionStateSyncService.syncLoadedWorldState(level);
        }
    }

    /**
     * Holograms are removed first. The queue is then dropped, since it holds references to this
     * server's levels, and the database is shut down last.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        pedestalPokemonHologramService.clearAll();
        pendingChunkSyncs.clear();
        fusionDatabase.shutdown();
    }

    private void onServerTickPost(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // A request skipped below still uses up one of the per-tick slots. With a cap of 1, a
        // stale request costs that tick its only sync.
        for (int processed = 0; processed < MAX_CHUNK_SYNCS_PER_TICK; processed++) {
            ChunkSyncRequest request = pendingChunkSyncs.poll();
            if (request == null) {
                return;
            }

            ServerLevel level = request.level();
            // Requests whose level is gone or belongs to a different server instance are
            // discarded.
            if (level == null || level.getServer() != server) {
                continue;
            }
            // Passing false means the chunk is not loaded on demand. A chunk that was unloaded
            // after being queued comes back null and is skipped.
            LevelChunk loadedChunk = level.getChunkSource().getChunk(request.chunkX(), request.chunkZ(), false);
            if (loadedChunk == null) {
                continue;
            }
            fusionStateSyncService.syncChunk(level, loadedChunk);
        }
    }

    private void onChunkLoad(ChunkEvent.Load event) {
        // Only full chunks in server levels are queued. Client levels and proto-chunks are
        // ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        // No sync is queued while nobody is online. onPlayerJoin re-syncs the player's level when
        // someone arrives.
        if (level.getServer() == null || level.getServer().getPlayerList().getPlayerCount() == 0) {
            return;
        }

        // Only the level and coordinates are stored, and the chunk is fetched again at tick time.
        // A request therefore never holds on to a chunk that has since unloaded.
        pendingChunkSyncs.offer(new ChunkSyncRequest(level, chunk.getPos().x, chunk.getPos().z));
    }

    private void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && event.getChunk() instanceof LevelChunk chunk) {
            // Holograms in an unloaded chunk are cleared here, and nothing re-queues them until
            // the chunk loads again.
            pedestalPokemonHologramService.clearChunk(level, chunk);
        }
    }

    private void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Every login re-syncs all loaded state of the level the player joins in, not just the
        // chunks near them.
        if (event.getEntity() instanceof ServerPlayer player && player.level() instanceof ServerLevel level) {
            fusionStateSyncService.syncLoadedWorldState(level);
        }
    }

    /**
     * Protected blocks can never be broken normally. In creative on the server, the break removes
     * the whole structure through its controller, or only the clicked block when no controller is
     * found. In survival the break is simply cancelled.
     */
    private void onBeforePlayerBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        if (player == null || pos == null || state == null) {
            return;
        }

        if (!isFusionStructureBlock(state)) {
            return;
        }
        // Cancelled before the server-level check, so the break is also blocked on a non-server
        // level.
        event.setCanceled(true);
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        if (player.isCreative()) {
            BlockPos controllerPos = resolveControllerForStructureBreak(serverLevel, pos, state);
            if (controllerPos != null) {
                FusionChamberBlock.removeWholeStructure(serverLevel, controllerPos);
            } else {
                // With no controller in reach, only this block is removed, and removeBlock drops
                // no items.
                serverLevel.removeBlock(pos, false);
            }
        }
    }

    /**
     * In survival, left-clicking any structure block triggers a fusion on its controller instead
     * of mining it, once per click (on its start). Every phase of the click is cancelled, even
     * when no controller is found.
     */
    private void onAttackBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockPos pos = event.getPos();
        BlockState state = serverLevel.getBlockState(pos);
        if (!isFusionStructureBlock(state)) {
            return;
        }
        if (player.isCreative()) {
            // Let creative breaking rely on the break event handling instead of triggering fusions.
            return;
        }

        BlockPos controllerPos = resolveControllerForStructureBreak(serverLevel, pos, state);
        // Only the START action triggers a fusion. The later actions of the same held click are
        // cancelled without triggering again.
        if (controllerPos != null && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            FusionChamberBlock.handleFusionTrigger(serverLevel, controllerPos, player);
        }
        event.setCanceled(true);
    }

    /**
     * A chamber is its own controller. Any other structure block asks FusionChamberBlock for the
     * nearest controller, passing 24 as the search distance, and the result is null when none is
     * found.
     */
    private BlockPos resolveControllerForStructureBreak(ServerLevel world, BlockPos pos, BlockState state) {
        if (state.is(FusionBlocks.FUSION_CHAMBER.get())) {
            return pos;
        }
        return FusionChamberBlock.findNearestController(world, pos, 24);
    }

    /**
     * This is the one protected set used by both the break and left-click handlers: the chamber,
     * both pedestals and the five tank parts.
     */
    private boolean isFusionStructureBlock(BlockState state) {
        return state.is(FusionBlocks.FUSION_CHAMBER.get())
                || state.is(FusionBlocks.INPUT_PEDESTAL.get())
                || state.is(FusionBlocks.OUTPUT_PEDESTAL.get())
                || isProtectedTankAuxiliary(state);
    }

    private boolean isProtectedTankAuxiliary(BlockState state) {
        return state.is(FusionBlocks.FUSION_TANK_INTERACTION.get())
                || state.is(FusionBlocks.FUSION_TANK_PHYSICS.get())
                || state.is(FusionBlocks.FUSION_TANK_LEFT.get())
                || state.is(FusionBlocks.FUSION_TANK_MIDDLE.get())
                || state.is(FusionBlocks.FUSION_TANK_RIGHT.get());
    }

    private void onPokemonSentPre(PokemonSentEvent.Pre event) {
        // The event or its level may be absent, and either case is ignored.
        if (event == null || event.getLevel() == null) {
            return;
        }

        updatePreferredSlotFromPokemon(event.getLevel().getServer(), event.getPokemon());
    }

    /**
     * Finds the online owner, then asks the party adapter for the slot holding this Pokémon's
     * UUID. Results below 1 mean the Pokémon was not found in the party and are skipped. Both
     * sources end in the same settings method the client payload uses, so a send-out overrides the
     * last client sync and vice versa.
     */
    private void updatePreferredSlotFromPokemon(MinecraftServer server, Pokemon pokemon) {
        if (server == null || pokemon == null || pokemon.getUuid() == null || pokemon.getOwnerUUID() == null) {
            return;
        }

        // An owner who is offline is not online in the player list, so lookup returns null and
        // nothing is updated.
        ServerPlayer owner = server.getPlayerList().getPlayer(pokemon.getOwnerUUID());
        if (owner == null) {
            return;
        }

        int slotOneBased = cobblemonPartyAdapter.findSlotOneBasedByPokemonUuid(owner, pokemon.getUuid().toString());
        if (slotOneBased < 1) {
            return;
        }

        fusionPlayerSettingsService.updatePreferredSlotFromClientSync(owner, slotOneBased);
    }

    /**
     * Null until the constructor has run.
     */
    public static PokeFusionMod get() {
        return instance;
    }

    public FusionDatabase fusionDatabase() {
        return fusionDatabase;
    }

    public FusionRepository fusionRepository() {
        return fusionRepository;
    }

    public FusionTransactionService fusionTransactionService() {
        return fusionTransactionService;
    }

    public FusionStateSyncService fusionStateSyncService() {
        return fusionStateSyncService;
    }

    public FusionService fusionService() {
        return fusionService;
    }

    public FusionControllerResolver fusionControllerResolver() {
        return fusionControllerResolver;
    }

    public FusionRecipeRegistry fusionRecipeRegistry() {
        return fusionRecipeRegistry;
    }

    public CobblemonPartyAdapter cobblemonPartyAdapter() {
        return cobblemonPartyAdapter;
    }

    public CobblemonPokemonSerialization cobblemonPokemonSerialization() {
        return cobblemonPokemonSerialization;
    }

    public FusionPlayerSettingsService fusionPlayerSettingsService() {
        return fusionPlayerSettingsService;
    }

    public FusionFeedbackService fusionFeedbackService() {
        return fusionFeedbackService;
    }

    public PedestalPokemonHologramService pedestalPokemonHologramService() {
        return pedestalPokemonHologramService;
    }

    /**
     * Returns FusionPedestalLogic's own static instance. The mod keeps no field for it.
     */
    public FusionPedestalLogic pedestalLogic() {
        return FusionPedestalLogic.get();
    }

    public List<Item> giveAllItems() {
        return FusionBlocks.giveAllItems();
    }

    /**
     * APPDATA is read from the environment. When it is unset or blank, or the path cannot be built
     * (Path.of throws InvalidPathException, a RuntimeException), the result is null and
     * onServerStarted skips this root.
     */
    private Path resolveRoamingCobblemonConfigRoot() {
        String appData = System.getenv("APPDATA");
        if (appData == null || appData.isBlank()) {
            return null;
        }
        try {
            return Path.of(appData, ".minecraft", "Cobblemon", "config", MOD_ID);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Holds the level reference plus chunk coordinates, so the chunk is fetched again when the
     * request is processed.
     */
    private record ChunkSyncRequest(ServerLevel level, int chunkX, int chunkZ) {
    }
}
