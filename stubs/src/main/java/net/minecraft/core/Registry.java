// Stand-in for Minecraft's Registry: entries by id, both ways.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new LinkedHashMap<>();
    private final Function<Identifier, T> factory;

    /** factory makes the entry for an id never registered (data-driven entries), or is null. */
    public Registry(ResourceKey<? extends Registry<T>> key, Function<Identifier, T> factory) {
        this.key = key;
        this.factory = factory;
    }

    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    public Identifier getKey(T value) { return ids.get(value); }

    public T getValue(Identifier id) { return byId.get(id); }

    public int getId(T value) { return new java.util.ArrayList<>(byId.values()).indexOf(value); }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> entry) {
        T value = byId.get(entry.location());
        // An unknown id is registered from factory here; Minecraft's registry throws for any entry
        // it lacks.
        if (value == null && factory != null) value = register(entry.location(), factory.apply(entry.location()));
        if (value == null) throw new IllegalStateException("Missing " + entry.location() + " in " + key.location());
        // Tags are always empty here, so is(tag) on the holder is always false.
        return new Holder.Reference<>(entry, value, Set.of());
    }
}
