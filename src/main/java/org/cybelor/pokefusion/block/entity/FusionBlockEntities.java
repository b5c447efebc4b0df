/*
 * Registers three block entity types under the "cobblemonpokefusion" namespace through one
 * deferred register, and binds each type to exactly one block from FusionBlocks. The holders
 * resolve only after register has attached the deferred register to the mod event bus and
 * registration has run. Calling get on them before that fails.
 */
package org.cybelor.pokefusion.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.cybelor.pokefusion.block.FusionBlocks;

public final class FusionBlockEntities {
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "cobblemonpokefusion");

    /**
     * Each supplier reads its block with get, so the blocks must already be registered when these
     * types are built. build receives null because no data fixer type is supplied.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FusionChamberBlockEntity>> FUSION_CHAMBER_BE = BLOCK_ENTITY_TYPES.register("fusion_chamber",
            () -> BlockEntityType.Builder.of(FusionChamberBlockEntity::new, FusionBlocks.FUSION_CHAMBER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InputPedestalBlockEntity>> INPUT_PEDESTAL = BLOCK_ENTITY_TYPES.register("input_pedestal",
            () -> BlockEntityType.Builder.of(InputPedestalBlockEntity::new, FusionBlocks.INPUT_PEDESTAL.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OutputPedestalBlockEntity>> OUTPUT_PEDESTAL = BLOCK_ENTITY_TYPES.register("output_pedestal",
            () -> BlockEntityType.Builder.of(OutputPedestalBlockEntity::new, FusionBlocks.OUTPUT_PEDESTAL.get()).build(null));

    private FusionBlockEntities() {
    }

    public static void register(IEventBus modBus) {
        BLOCK_ENTITY_TYPES.register(modBus);
    }
}
