// Stand-in for Minecraft's PermissionSet: the rights a player or command source holds.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet ofLevel(int level) { return p -> level >= p.level(); }
}
