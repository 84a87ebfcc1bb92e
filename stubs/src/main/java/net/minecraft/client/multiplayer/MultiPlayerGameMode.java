// Stand-in for Minecraft's MultiPlayerGameMode: the client's part of a player's left and right
// clicks on a block, with Fabric's callbacks fired first; what the client lets through reaches
// the server (the break completes at once).
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Left click; true when the block broke. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        InteractionResult r = AttackBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, InteractionHand.MAIN_HAND, pos, face);
        return r == InteractionResult.PASS && server().gameMode.destroyBlock(pos);
    }

    /** Right click; FAIL stops on the client, anything else is sent on to the server. */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        InteractionResult r = UseBlockCallback.EVENT.invoker().interact(minecraft.player, minecraft.level, hand, hit);
        if (r == InteractionResult.FAIL) return r;
        ServerPlayer player = server();
        InteractionResult onServer = player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), hand, hit);
        return r == InteractionResult.PASS ? onServer : r;
    }

    private ServerPlayer server() { return (ServerPlayer) minecraft.player; }
}
