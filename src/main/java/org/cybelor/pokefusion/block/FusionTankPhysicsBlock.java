/*
 * Makes an invisible full-cube block that gives the tank solid collision and a clickable outline
 * without drawing anything. A right-click on it does nothing except consume the interaction on the
 * server, so clicks on the tank body stop there. The same class backs the physics, left, middle
 * and right tank registrations.
 */
package org.cybelor.pokefusion.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FusionTankPhysicsBlock extends Block {
    public static final MapCodec<FusionTankPhysicsBlock> CODEC = simpleCodec(FusionTankPhysicsBlock::new);
    /**
     * One full-cube shape instance is shared by both the outline and the collision queries.
     */
    private static final VoxelShape FULL_SHAPE = Shapes.block();

    public FusionTankPhysicsBlock(BlockBehaviour.Properties settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends FusionTankPhysicsBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Invisible rendering still leaves the shapes below in effect, so players collide with and
        // can target the block.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return FULL_SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return FULL_SHAPE;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        // Passing skylight down keeps the unseen block from darkening what is below it.
        return true;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos, Player player, BlockHitResult hit) {
        if (world.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.CONSUME;
    }
}
