// Stand-in for Minecraft's Entity: position, rotation, sneaking and life of anything in a level.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    protected Level level;
    private final UUID uuid;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean alive = true;

    public Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    /**
     * Uses the Java class name, where the game names an entity by its custom name or its type.
     */
    public Component getName() { return Component.literal(getClass().getSimpleName()); }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    /** Yaw in degrees: 0 faces south, 90 west, 180 north, 270 east. */
    public void setYRot(float yRot) { this.yRot = yRot; }

    /** Pitch in degrees: negative looks up, positive down. */
    public void setXRot(float xRot) { this.xRot = xRot; }

    public float getXRot() { return xRot; }

    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }

    public boolean isAlive() { return alive; }

    protected void setAlive(boolean alive) { this.alive = alive; }
}
