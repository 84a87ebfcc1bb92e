// Stand-in for Minecraft's Level: block states and block entities by position (air where
// unset) and the entities spawned in it. The client's view shares the server's blocks.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private final boolean clientSide;
    protected final Map<BlockPos, BlockState> blocks;
    protected final Map<BlockPos, BlockEntity> blockEntities;
    /** Entities added to the level (item drops), in order. */
    public final List<Entity> entities;

    /** A level of its own, or, given view, a view of that level's blocks. */
    protected Level(boolean clientSide, Level view) {
        this.clientSide = clientSide;
        this.blocks = view != null ? view.blocks : new ConcurrentHashMap<>();
        this.blockEntities = view != null ? view.blockEntities : new ConcurrentHashMap<>();
        this.entities = new CopyOnWriteArrayList<>();
    }

    public boolean isClientSide() { return clientSide; }

    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    /** Sets the block; a new block type replaces the block entity with its own, if it has one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            BlockEntity entity = state.getBlock().newBlockEntity(pos, state);
            if (entity != null) blockEntities.put(pos, entity);
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean dropResources) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        BlockEntity entity = getBlockEntity(pos);
        setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (dropResources) dropAll(pos, state, entity, Block.getDrops(state, null, pos, entity, null, ItemStack.EMPTY));
        return true;
    }

    /** Spawns the drops, and a container's contents, as item entities at pos. */
    public void dropAll(BlockPos pos, BlockState state, BlockEntity entity, List<ItemStack> drops) {
        for (ItemStack drop : drops) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, drop));
        if (entity instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty()) addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
        }
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public void levelEvent(int type, BlockPos pos, int data) {}

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
}
