/*
 * Registers the mod's blocks and their item forms under the "cobblemonpokefusion" namespace
 * through two deferred registers, whose holders stay empty until register(modBus) attaches them to
 * the mod event bus and registration runs. Both pedestals share one base property set and differ
 * only in light level, the chamber has its own tougher settings, and the five tank blocks share a
 * property set that makes them unbreakable, lootless and non-solid to light and vision. Only the
 * pedestals and the chamber get items, and giveAllItems must run after registration because it
 * resolves those holders.
 */
package org.cybelor.pokefusion.block;

import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FusionBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("cobblemonpokefusion");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("cobblemonpokefusion");

    /**
     * The input pedestal emits light level 4 and the output pedestal 8; the lambda ignores the
     * block state, so the level is constant.
     */
    public static final DeferredBlock<InputPedestalBlock> INPUT_PEDESTAL = BLOCKS.register("input_pedestal",
        () -> new InputPedestalBlock(baseSettings().lightLevel(state -> 4)));
    public static final DeferredBlock<OutputPedestalBlock> OUTPUT_PEDESTAL = BLOCKS.register("output_pedestal",
        () -> new OutputPedestalBlock(baseSettings().lightLevel(state -> 8)));
    public static final DeferredBlock<FusionChamberBlock> FUSION_CHAMBER = BLOCKS.register("fusion_chamber",
        () -> new FusionChamberBlock(BlockBehaviour.Properties.of()
            .strength(5f, 6f)
            .requiresCorrectToolForDrops()
            .noOcclusion()));
    /**
     * The five tank entries have no item forms, so they can only appear through code that places
     * them; the left, middle and right variants reuse FusionTankPhysicsBlock under separate ids.
     */
    public static final DeferredBlock<FusionTankPhysicsBlock> FUSION_TANK_PHYSICS = BLOCKS.register("fusion_tank_physics",
        () -> new FusionTankPhysicsBlock(tankAuxiliarySettings()));
    public static final DeferredBlock<FusionTankInteractionBlock> FUSION_TANK_INTERACTION = BLOCKS.register("fusion_tank_interaction",
        () -> new FusionTankInteractionBlock(tankAuxiliarySettings()));
    public static final DeferredBlock<FusionTankPhysicsBlock> FUSION_TANK_LEFT = BLOCKS.register("fusion_tank_left",
        () -> new FusionTankPhysicsBlock(tankAuxiliarySettings()));
    public static final DeferredBlock<FusionTankPhysicsBlock> FUSION_TANK_MIDDLE = BLOCKS.register("fusion_tank_middle",
        () -> new FusionTankPhysicsBlock(tankAuxiliarySettings()));
    public static final DeferredBlock<FusionTankPhysicsBlock> FUSION_TANK_RIGHT = BLOCKS.register("fusion_tank_right",
        () -> new FusionTankPhysicsBlock(tankAuxiliarySettings()));

    /**
     * The supplier calls INPUT_PEDESTAL.get() lazily, so it only runs during item registration,
     * after the block holder has been filled.
     */
    public static final DeferredItem<BlockItem> INPUT_PEDESTAL_ITEM = ITEMS.register("input_pedestal",
        () -> new BlockItem(INPUT_PEDESTAL.get(), new Item.Properties()));
    public static final DeferredItem<BlockItem> OUTPUT_PEDESTAL_ITEM = ITEMS.register("output_pedestal",
        () -> new BlockItem(OUTPUT_PEDESTAL.get(), new Item.Properties()));
    public static final DeferredItem<FusionChamberBlockItem> FUSION_CHAMBER_ITEM = ITEMS.register("fusion_chamber",
        () -> new FusionChamberBlockItem(FUSION_CHAMBER.get(), new Item.Properties()));

    private FusionBlocks() {
    }

    /**
     * Both registers have to be attached before the registry events fire, so this is called once
     * while the mod is being set up.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /**
     * Calling this before registration completes fails on the get() calls; the returned List.of
     * result cannot be modified.
     */
    public static List<Item> giveAllItems() {
        return List.of(
            INPUT_PEDESTAL_ITEM.get(),
            OUTPUT_PEDESTAL_ITEM.get(),
            FUSION_CHAMBER_ITEM.get()
        );
    }

    /**
     * A fresh Properties object is built on every call, so the lightLevel added for one pedestal
     * does not leak into the other.
     */
    private static BlockBehaviour.Properties baseSettings() {
        return BlockBehaviour.Properties.of()
            .strength(2.0F, 6.0F)
            .sound(SoundType.STONE)
            .noOcclusion();
    }

    /**
     * Hardness -1 makes the block unbreakable by mining and 3,600,000 resistance resists
     * explosions; with no loot table nothing drops, and the three false predicates stop the block
     * from carrying redstone, suffocating entities inside it or blocking their view.
     */
    private static BlockBehaviour.Properties tankAuxiliarySettings() {
        return BlockBehaviour.Properties.of()
            .strength(-1.0F, 3_600_000.0F)
            .noLootTable()
            .isRedstoneConductor((state, world, pos) -> false)
            .isSuffocating((state, world, pos) -> false)
            .isViewBlocking((state, world, pos) -> false)
            .noOcclusion();
    }
}
