// Stand-in for Minecraft's client: the player, the level view, the crosshair target, the screen
// (replacing one calls removed() on the old) and a task queue; each tick runs the tasks,
// ticks the screen, records that tick's gizmos and fires Fabric's end-of-tick event. Here the client's player is
// the server's player object itself.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Player player;
    public ClientLevel level;
    public HitResult hitResult;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final Font font = new Font();
    /** The outlines drawn during the last tick. */
    public final List<Gizmos.Cuboid> perTickGizmos = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    /** The client joins with this player (null leaves the world). */
    public void joinWorld(ServerPlayer self) {
        setScreen(null);
        player = self;
        level = self == null ? null : new ClientLevel(self.level());
        gameMode = self == null ? null : new MultiPlayerGameMode(this);
        hitResult = null;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null) old.removed();
        if (next != null) next.init(this, 480, 270);
    }

    public void setScreenAndShow(Screen next) { setScreen(next); }

    public void execute(Runnable task) { tasks.add(task); }

    public void tick() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
        }
        perTickGizmos.clear();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public Gizmos.TemporaryCollection collectPerTickGizmos() { return new Gizmos.TemporaryCollection(perTickGizmos); }
}
