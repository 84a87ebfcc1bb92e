// Stand-in for Minecraft's GizmoStyle: colour and line width of a debug outline.
package net.minecraft.gizmos;

public record GizmoStyle(int colour, float width) {
    public static GizmoStyle stroke(int colour, float width) { return new GizmoStyle(colour, width); }
}
