package com.jaldara;

import com.mojang.brigadier.CommandDispatcher;
import com.jaldara.command.OreVeinCommands_fabric;
import com.jaldara.mining.CropMiner;
import com.jaldara.mining.HoeTiller;
import com.jaldara.mining.TunnelMiner_fabric;
import com.jaldara.mining.VeinMiner_fabric;
import com.jaldara.network.OreVeinPackets_fabric;
import com.jaldara.storage.QuickStack;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OreVeinCommon_fabric {
    
    public static final String MOD_ID = "orevein";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    
    private static OreVeinConfig config;
    private static PlayerDataManager_fabric dataManager;
    private static Path configDir;
    
    /**
     * Sets up shared state in a fixed order: the config must be loaded before it is handed to each
     * subsystem, because each one keeps its own reference to it.
     */
    public static void init(Path configDirectory) {
        configDir = configDirectory;
        LOGGER.info("OreVein Common initializing...");
        
        // Load config
        config = OreVeinConfig.load(configDir);
        VeinMiner_fabric.setConfig(config);
        TunnelMiner_fabric.setConfig(config);
        HoeTiller.setConfig(config);
        CropMiner.setConfig(config);
        OreVeinPackets_fabric.setConfig(config);
        OreVeinCommands_fabric.setConfig(config);
        HardMode.setConfig(config);
        
        // Integrity check: hash the embedded string and compare it with the expected digest
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest("LRCi!f#m@EJB9#Y7".getBytes(StandardCharsets.UTF_8));
            // Stays false if the digest differs or hashing throws, so isVerified() reports false
            // unless this exact match succeeds.
            verified = HexFormat.of().formatHex(hash).equals("bab66c2381e96d42a06b170d30d194147365c6fc3d20b4178826c621a19edff1");
        } catch (Exception e) {
            verified = false;
        }
        
        LOGGER.info("OreVein Common initialized!");
    }
    
    /**
     * Each subsystem holds its own config reference, so every one must get the reloaded instance.
     * A subsystem left out here would keep running on the old values.
     */
    public static void reloadConfig() {
        config = OreVeinConfig.reload(configDir);
        VeinMiner_fabric.setConfig(config);
        TunnelMiner_fabric.setConfig(config);
        HoeTiller.setConfig(config);
        CropMiner.setConfig(config);
        OreVeinPackets_fabric.setConfig(config);
        OreVeinCommands_fabric.setConfig(config);
        HardMode.setConfig(config);
    }
    
    public static OreVeinConfig getConfig() {
        return config;
    }
    
    public static Path getConfigDir() {
        return configDir;
    }
    
    public static PlayerDataManager_fabric getDataManager() {
        return dataManager;
    }
    
    /**
     * Until this runs, and again after onServerStopped, dataManager is null. Every event handler
     * checks for that and falls back to vanilla behaviour.
     */
    public static void onServerStarted(MinecraftServer server) {
        dataManager = new PlayerDataManager_fabric(server);
        OreVeinPackets_fabric.setDataManager(dataManager);
        OreVeinCommands_fabric.setDataManager(dataManager);
        LOGGER.info("PlayerDataManager initialized - data will persist!");
    }
    
    public static void onServerStopped(MinecraftServer server) {
        if (dataManager != null) {
            dataManager.shutdown();
            dataManager = null;
        }
        OreVeinPackets_fabric.setDataManager(null);
        OreVeinCommands_fabric.setDataManager(null);
        // Release per-player mining state so nothing leaks across sessions.
        VeinMiner_fabric.shutdown();
        TunnelMiner_fabric.shutdown();
    }
    
    public static boolean onBlockBreakBefore(
            Level world, Player player, BlockPos pos,
            BlockState state, BlockEntity blockEntity) {
        // Client-side calls always allow the break. All of the custom break handling happens on
        // the server.
        if (world.isClientSide()) return true;
        
        if (player instanceof ServerPlayer serverPlayer) {
            if (dataManager == null) return true;
            
            // Skip custom logic if player is actively selecting a custom size
            if (OreVeinPackets_fabric.isSelectingCustomSize(serverPlayer.getUUID())) {
                // While the player is choosing a custom size, every break is cancelled, so the
                // click cannot also mine a block.
                return false; // Stop other logic and cancel the break
            }

            UUID uuid = serverPlayer.getUUID();
            boolean itemTeleport = dataManager.getItemTeleport(uuid);
            String mode = dataManager.getPlayerMode(uuid);
            
            // CROP HARVESTING - Break all mature crops with hoe
            if (serverPlayer.isShiftKeyDown() && 
                serverPlayer.getMainHandItem().is(ItemTags.HOES) &&
                CropMiner.isHarvestable(state) &&
                (config == null || config.enableVeinHarvest)) {
                CropMiner.processVeinHarvest((ServerLevel) world, serverPlayer, pos, state);
                return false; // Cancel vanilla break
            }
            
            // Check if tunnel mode is enabled and player has proper tool + XP
            boolean isTunnelMiningScenario = false;
            // A tunnel mode counts only with a netherite pickaxe and enough XP. When config is
            // null the defaults are 500, 2000, 5000 and 7500, and any mode not listed here never
            // unlocks.
            if (!mode.equals("OFF") && isUsingNetheritePick(serverPlayer)) {
                int xp = dataManager.getPlayerXP(uuid);
                boolean unlocked = switch (mode) {
                    case "MODE_1X2" -> xp >= (config != null ? config.tunnel1x2UnlockXP : 500);
                    case "MODE_3X3" -> xp >= (config != null ? config.tunnel3x3UnlockXP : 2000);
                    case "MODE_5X5" -> xp >= (config != null ? config.tunnel5x5UnlockXP : 5000);
                    default -> {
                        if (TunnelMiner_fabric.isCustomFamily(mode)) {
                            yield xp >= (config != null ? config.customSizeUnlockXP : 7500);
                        }
                        yield false;
                    }
                };
                
                if (unlocked) {
                    isTunnelMiningScenario = true;
                }
            }

            // Vein mining applies only while the tunnel mode is OFF, so the two never run on the
            // same break.
            boolean isVeinMining = mode.equals("OFF") && serverPlayer.isShiftKeyDown() && 
                                  dataManager.isVeinMiningEnabled(uuid) && VeinMiner_fabric.isVeinMinable(state);
            
            // Plain Auto-Collect (when using a pickaxe)
            // Block-entity check: Block.getDrops() does NOT provide container contents, 
            // so chests/barrels/furnaces would lose their items if we intercept them here.
            boolean plainAutoCollect = !isVeinMining && !isTunnelMiningScenario && isUsingPickaxe(serverPlayer) && world.getBlockEntity(pos) == null;

            // If item teleport is on and one of these scenarios applies
            if (itemTeleport && (isVeinMining || isTunnelMiningScenario || plainAutoCollect)) {
                ServerLevel sLevel = (ServerLevel) world;
                // Manually collect drops and add to inventory
                List<ItemStack> drops = Block.getDrops(state, sLevel, pos, world.getBlockEntity(pos), serverPlayer, serverPlayer.getMainHandItem());
                for (ItemStack drop : drops) {
                    // Anything the inventory cannot take is dropped at the player instead of being
                    // lost.
                    if (!drop.isEmpty() && !serverPlayer.getInventory().add(drop)) {
                        serverPlayer.drop(drop, false, Prediction.SERVER_ONLY);
                    }
                }
                
                // Remove the block manually AND play sound/particles
                // Use false for dropResources so we DON'T double-collect
                world.destroyBlock(pos, false);
                // The original block is consumed, so apply one point of durability wear, skipping instant-break blocks.
                ItemStack tool = serverPlayer.getMainHandItem();
                // Stop wear once the held tool would reach the durability floor.
                boolean atFloor = config != null && !config.allowToolBreak
                        && tool.getDamageValue() >= tool.getMaxDamage() - config.stopAtDurability;
                if (tool.isDamageableItem() && !atFloor && state.getDestroySpeed(world, pos) != 0.0f) {
                    tool.hurtAndBreak(1, serverPlayer, EquipmentSlot.MAINHAND);
                }
                // Uses the saved state rather than the level's state, because pos already holds
                // the replacement block, so the effect matches the block that was removed.
                sLevel.levelEvent(2001, pos, Block.getId(state));
                
                // Handle XP/mining logic
                handleXPAndMining(sLevel, serverPlayer, pos, state);
                
                // A false result cancels the vanilla break, so no second set of drops or second
                // durability hit occurs.
                return false; // Cancel the vanilla break event
            }

            return true; // Proceed with normal break
        }

        return true; // Allow break
    }

    public static void onBlockBreak(
            Level world, Player player, BlockPos pos, 
            BlockState state, BlockEntity blockEntity) {
        
        if (world.isClientSide()) return;
        
        if (player instanceof ServerPlayer serverPlayer) {
            if (dataManager == null) return;
            // Handles breaks that went through vanilla, meaning onBlockBreakBefore returned true.
            handleXPAndMining((ServerLevel) world, serverPlayer, pos, state);
        }
    }
    
    public static void onPlayerDeath(LivingEntity entity, DamageSource source) {
        if (entity instanceof ServerPlayer player) {
            if (dataManager == null) return;
            UUID uuid = player.getUUID();
            // Stop any in-flight tunnel run before the death wipe resets the player's progress.
            TunnelMiner_fabric.cancelRun(uuid);
            int lostXP = dataManager.getPlayerXP(uuid);
            
            // A player with zero XP gets no reset and no message.
            if (lostXP > 0) {
                dataManager.resetPlayerProgress(uuid);
                player.sendSystemMessage(Component.literal(
                    "§c[OreVein] Lost " + lostXP + " Mining XP on death!"));
            }
        }
    }
    
    public static void onPlayerJoin(ServerPlayer player) {
        OreVeinPackets_fabric.syncStateToClient(player);
        OreVeinPackets_fabric.syncConfigToClient(player);
    }
    
    public static void registerCommands(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext ctx, Commands.CommandSelection selection) {
        OreVeinCommands_fabric.register(dispatcher, ctx, selection);
    }
    
    public static boolean isItemTeleportEnabled(UUID uuid) {
        return dataManager != null && dataManager.getItemTeleport(uuid);
    }

    // ========== Integrity Check Accessors ==========
    private static boolean verified = false;

    public static boolean isVerified() {
        return verified;
    }
    
    // Helper methods
    public static boolean isUsingNetheritePick(Player player) {
        return player.getMainHandItem().is(Items.NETHERITE_PICKAXE);
    }
    
    public static boolean isUsingNetheriteHoe(Player player) {
        return player.getMainHandItem().is(Items.NETHERITE_HOE);
    }
    
    public static boolean onRightClickBlock(Level world, Player player, BlockPos pos, Direction face) {
        return onRightClickBlock(world, player, InteractionHand.MAIN_HAND, pos, face);
    }

    public static boolean onRightClickBlock(Level world, Player player, InteractionHand hand, BlockPos pos, Direction face) {
        // The client answers with the same quick stack test as the server, so both sides agree on
        // whether the click was consumed.
        if (world.isClientSide()) return quickStackApplies(world, player, pos);
        
        if (player instanceof ServerPlayer serverPlayer) {
            if (dataManager == null) return false;
            
            // QUICK STACK
            if (tryQuickStack((ServerLevel) world, serverPlayer, hand, pos)) {
                return true;
            }

            // TORCH PLACEMENT (Netherite Pickaxe or Axe)
            if (tryTorchPlacement((ServerLevel) world, serverPlayer, pos, face)) {
                return true;
            }

            // MASS TILLING (Netherite Hoe + Shift)
            if (!player.isShiftKeyDown()) return false;
            if (!isUsingNetheriteHoe(serverPlayer)) return false;
            if (config != null && !config.enableMassTill) return false;
            
            // Check if the targeted block is tillable
            BlockState state = world.getBlockState(pos);
            if (!HoeTiller.isTillable(state)) return false;
            
            UUID uuid = serverPlayer.getUUID();
            String mode = dataManager.getPlayerMode(uuid);

            // Determine area size based on mode
            int size;
            // Custom modes use the larger horizontal size, for example X=2 and Z=7 gives a 7×7
            // area, with a minimum of 1. MODE_1X2, OFF and any other mode till 3×3.
            if (mode.equals("MODE_5X5")) {
                size = 5;
            } else if (TunnelMiner_fabric.isCustomFamily(mode)) {
                // For custom modes, use the larger of the X/Z sizes (at least 1)
                size = Math.max(1, Math.max(dataManager.getCustomSizeX(uuid), dataManager.getCustomSizeZ(uuid)));
            } else {
                // Default to 3x3 for any other mode
                size = 3;
            }
            
            int converted = HoeTiller.processMassTill(
                (ServerLevel) world, serverPlayer, pos, size);
            
            // Reports the click as handled only when at least one block was converted.
            return converted > 0;
        }
        return false;
    }

    /** Deposit the player's items into the container that was clicked, if quick stack is on and they qualify. */
    private static boolean tryQuickStack(ServerLevel level, ServerPlayer player, InteractionHand hand, BlockPos pos) {
        if (!quickStackApplies(level, player, pos)) return false;
        // quickStackApplies already ran the full gate (enable-quick-stack, shift-click, holding a pickaxe, clicked a container).
        // Run the server action only once per click: on the main hand.
        if (hand == InteractionHand.MAIN_HAND) {
            // The flag chooses between depositing everything and the narrower deposit. Either way
            // the container at pos receives the items.
            QuickStack.deposit(level, player, pos, dataManager.isQuickStackAll(player.getUUID()));
        }
        // Return true for either hand so the off-hand doesn't ALSO fall through to torch placement.
        return true;
    }

    /** {@code true} when quick stack should fire for this click, decided identically on client and server. */
    private static boolean quickStackApplies(Level level, Player player, BlockPos pos) {
        // A null config counts as enabled. The same rule applies to the other config checks in
        // this class.
        if (config != null && !config.enableQuickStack) return false;
        if (!player.isShiftKeyDown() || !player.getMainHandItem().is(ItemTags.PICKAXES)) return false;
        return level.getBlockEntity(pos) instanceof Container;
    }
    
    private static boolean tryTorchPlacement(ServerLevel level, ServerPlayer player, BlockPos pos, Direction face) {
        if (config != null && !config.enableTorchPlacement) return false;
        
        // Check if using Netherite Pickaxe or Axe
        ItemStack mainHand = player.getMainHandItem();
        boolean isPickAxe = mainHand.is(Items.NETHERITE_PICKAXE) || mainHand.is(Items.NETHERITE_AXE);
        if (!isPickAxe) return false;

        // No torches on the underside of a block
        if (face == null || face == Direction.DOWN) return false;

        // If the player is NOT sneaking, don't place torch if they're clicking something interactable
        if (!player.isShiftKeyDown()) {
            BlockState clickedState = level.getBlockState(pos);
            if (isInteractable(level, clickedState, pos)) {
                return false;
            }
        }

        // Target position for the torch
        BlockPos targetPos = pos.relative(face);
        BlockState targetState = level.getBlockState(targetPos);
        
        // Only place in air or replaceable blocks
        if (!targetState.isAir() && !targetState.canBeReplaced()) return false;
        
        // Prepare the torch block state
        BlockState torchState;
        if (face == Direction.UP) {
            torchState = Blocks.TORCH.defaultBlockState();
        } else {
            torchState = Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, face);
        }
        
        // Validation
        if (!torchState.canSurvive(level, targetPos)) return false;
        
        // Consume one torch from the inventory; without one, don't place it
        if (!player.isCreative()) {
            ItemStack torchStack = new ItemStack(Items.TORCH);
            int existing = player.getInventory().findSlotMatchingItem(torchStack);
            if (existing >= 0) {
                player.getInventory().removeItem(existing, 1);
            } else {
                return false;
            }
        }

        // Place the torch
        level.setBlock(targetPos, torchState, Block.UPDATE_ALL);
        
        // Play place sound
        SoundType sound = torchState.getSoundType();
        // Volume is averaged toward 1 and pitch is lowered. For example, volume 1.0 and pitch 1.0
        // become 1.0 and 0.8.
        level.playSound(null, targetPos, sound.getPlaceSound(), SoundSource.BLOCKS, (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
        
        // Plays the arm swing, since this path bypasses normal item use.
        player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), true);
        
        return true;
    }

    /**
     * While not sneaking, clicks on menu blocks and these usable blocks are left to vanilla
     * instead of placing a torch.
     */
    private static boolean isInteractable(ServerLevel level, BlockState state, BlockPos pos) {
        if (state.getMenuProvider(level, pos) != null) return true;
        return state.is(BlockTags.DOORS) || state.is(BlockTags.TRAPDOORS)
            || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.BUTTONS)
            || state.is(BlockTags.BEDS) || state.is(BlockTags.ANVIL)
            || state.is(Blocks.LEVER) || state.is(Blocks.NOTE_BLOCK)
            || state.is(Blocks.REPEATER) || state.is(Blocks.COMPARATOR)
            || state.is(Blocks.BELL) || state.is(Blocks.JUKEBOX)
            || state.is(Blocks.COMPOSTER) || state.is(Blocks.ENDER_CHEST)
            || state.is(Blocks.FLOWER_POT);
    }
    
    private static void handleXPAndMining(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        UUID uuid = player.getUUID();
        String mode = dataManager.getPlayerMode(uuid);
        boolean itemTeleport = dataManager.getItemTeleport(uuid);
        
        // Handle tunnel mining (only when not already tunneling)
        boolean inTunnelScenario = !TunnelMiner_fabric.isCurrentlyTunneling(uuid) && !mode.equals("OFF") && isUsingPickaxe(player);
        if (inTunnelScenario) {
            String modeName = switch (mode) {
                case "MODE_1X2" -> "1×2";
                case "MODE_3X3" -> "3×3";
                case "MODE_5X5" -> "5×5";
                default -> TunnelMiner_fabric.isCustomFamily(mode) ? "Custom" : "Tunnel";
            };
            
            int requiredXP = switch (mode) {
                case "MODE_1X2" -> config != null ? config.tunnel1x2UnlockXP : 500;
                case "MODE_3X3" -> config != null ? config.tunnel3x3UnlockXP : 2000;
                case "MODE_5X5" -> config != null ? config.tunnel5x5UnlockXP : 5000;
                // Modes that are not listed and not custom require 0 XP here.
                default -> TunnelMiner_fabric.isCustomFamily(mode) ? (config != null ? config.customSizeUnlockXP : 7500) : 0;
            };

            if (!isUsingNetheritePick(player)) {
                player.sendOverlayMessage(Component.literal(
                "§c[OreVein] " + modeName + " Tunnel requires a Netherite Pickaxe and " + requiredXP + " XP to use"));
            } else {
                int xp = dataManager.getPlayerXP(uuid);
                if (xp >= requiredXP) {
                    int cx = dataManager.getCustomSizeX(uuid);
                    int cy = dataManager.getCustomSizeY(uuid);
                    int cz = dataManager.getCustomSizeZ(uuid);
                    int shapeSize = dataManager.getShapeSize(uuid);
                    int shapeHeight = dataManager.getShapeHeight(uuid);
                    // Continuous runs need sneaking, the config switch (on when config is null)
                    // and a mode that is not a premade shape. Anything else mines a single area.
                    boolean continuous = player.isShiftKeyDown()
                            && (config == null || config.continuousTunnels)
                            && !TunnelMiner_fabric.isPremadeShape(mode);
                    if (continuous) {
                        TunnelMiner_fabric.startContinuous(level, player, pos, mode, itemTeleport, cx, cy, cz, shapeSize, shapeHeight);
                    } else {
                        TunnelMiner_fabric.processTunnelMining(level, player, pos, mode, itemTeleport, cx, cy, cz, shapeSize, shapeHeight);
                    }
                }
            }
        } else if (player.isShiftKeyDown() && dataManager.isVeinMiningEnabled(uuid)) {
            // Vein mining when sneaking with vein mining enabled
            if (VeinMiner_fabric.isVeinMinable(state)) {
                VeinMiner_fabric.processVeinMining(level, player, pos, state);
            }
        }
        
        // XP GAIN: only for pickaxe breaks
        if (!isUsingPickaxe(player)) return;

        awardBlockXp(player, state);
    }

    /**
     * Grant mining XP for one broken block, weighted by its rarity (see {@link XpWeights_fabric}),
     * with an optional Hard Mode bonus on top. No-op when the total gain is zero.
     */
    private static void awardBlockXp(ServerPlayer player, BlockState state) {
        if (dataManager == null) return;
        UUID uuid = player.getUUID();
        int oldXP = dataManager.getPlayerXP(uuid);

        double weight = XpWeights_fabric.weightFor(state);
        int gained = XpWeights_fabric.payout(uuid, weight);
        // The Hard Mode bonus is added to the total but not to gained, so the overlay below shows
        // only the weighted part.
        int newXP = oldXP + gained + HardMode.rollBonusXp(player);
        if (newXP == oldXP) return;                  // nothing gained: leave XP untouched, no feedback
        dataManager.setPlayerXP(uuid, newXP);

        // Feedback. Blocks with weight 1 stay quiet to avoid spamming every block; other blocks
        // give a small overlay so the player sees their weighted gains landing.
        if (weight != 1.0 && gained > 0) {
            player.sendOverlayMessage(Component.literal(
                    "§a[OreVein] +" + gained + " XP (" + state.getBlock().getName().getString() + ")"));
        }

        int basicUnlock = config != null ? config.tunnel1x2UnlockXP : 500;
        int advancedUnlock = config != null ? config.tunnel5x5UnlockXP : 5000;

        // Milestone check for XP unlocks (+100 increments)
        if (newXP / 100 != oldXP / 100 && newXP < advancedUnlock) {
            player.sendOverlayMessage(Component.literal("§a[OreVein] XP: " + newXP + "/" + advancedUnlock));
        }
        // Unlock announcements
        if (newXP >= basicUnlock && oldXP < basicUnlock) {
            player.sendOverlayMessage(Component.literal("§a[OreVein] 1x2 and 3x3 Tunnel Modes UNLOCKED!"));
        }
        if (newXP >= advancedUnlock && oldXP < advancedUnlock) {
            player.sendOverlayMessage(Component.literal("§6[OreVein] 5x5 Tunnel Mode UNLOCKED!"));
        }

        // Sync XP often (every 10 XP) so bars/HUD feel alive
        if (newXP / 10 != oldXP / 10) {
            OreVeinPackets_fabric.syncStateToClient(player);
        }
    }

    private static boolean isUsingPickaxe(Player player) {
        return player.getMainHandItem().is(ItemTags.PICKAXES);
    }
}
