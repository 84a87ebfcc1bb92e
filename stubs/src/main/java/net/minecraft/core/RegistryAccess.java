// Stand-in for Minecraft's RegistryAccess: the registries a level can look up.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        if (key.equals(Registries.ENCHANTMENT)) return (Registry<E>) BuiltInRegistries.ENCHANTMENT;
        if (key.equals(Registries.BLOCK)) return (Registry<E>) BuiltInRegistries.BLOCK;
        if (key.equals(Registries.ITEM)) return (Registry<E>) BuiltInRegistries.ITEM;
        // Any other registry throws here; Minecraft's access holds every built-in and data
        // registry.
        throw new IllegalStateException("No registry " + key.location());
    }
}
