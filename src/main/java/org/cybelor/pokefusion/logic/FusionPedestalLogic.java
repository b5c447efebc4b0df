/*
 * A single shared object that forwards block interactions to the mod's fusion service and returns
 * the service's boolean result unchanged. The overloads that take a controller position and a side
 * name target one named input slot. The position-only overloads leave the service to work out what
 * was clicked. The class keeps no state of its own; each call fetches the service through
 * PokeFusionMod and lets it do all the work.
 */
package org.cybelor.pokefusion.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.cybelor.pokefusion.PokeFusionMod;

public final class FusionPedestalLogic {
    /**
     * Created eagerly when the class loads, so get always returns this same object.
     */
    private static final FusionPedestalLogic INSTANCE = new FusionPedestalLogic();

    public static FusionPedestalLogic get() {
        return INSTANCE;
    }

    /**
     * The service methods take the player first, so the arguments are reordered here.
     */
    public boolean handleInputUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onInputInteract(player, world, pos);
    }

    public boolean handleInputAddUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onInputAddInteract(player, world, pos);
    }

    public boolean handleInputAddUse(ServerLevel world, BlockPos controllerPos, String side, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onInputAddInteractForSide(player, world, controllerPos, side);
    }

    public boolean handleInputRemoveUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onInputRemoveInteract(player, world, pos);
    }

    public boolean handleInputRemoveUse(ServerLevel world, BlockPos controllerPos, String side, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onInputRemoveInteractForSide(player, world, controllerPos, side);
    }

    public boolean handleOutputUse(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onOutputInteract(player, world, pos);
    }

    /**
     * A read-only query with no player involved, answered entirely by the service.
     */
    public boolean hasOutput(ServerLevel world, BlockPos pos) {
        return PokeFusionMod.get().fusionService().hasOutputAt(world, pos);
    }

    public boolean handleFusionTrigger(ServerLevel world, BlockPos pos, ServerPlayer player) {
        return PokeFusionMod.get().fusionService().onFusionTriggerInteract(player, world, pos);
    }
}
