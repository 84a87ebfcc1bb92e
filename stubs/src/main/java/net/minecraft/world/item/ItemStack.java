// Stand-in for Minecraft's ItemStack: an item with a count, damage and enchantment levels.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<ResourceKey<Enchantment>, Integer> enchantments = new HashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return !isEmpty() && item.is(tag); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void grow(int n) { count += n; }

    public void shrink(int n) { count -= n; }

    public int getMaxStackSize() { return item.getMaxStackSize(); }

    public boolean isDamageableItem() { return !isEmpty() && item.getMaxDamage() > 0; }

    public int getDamageValue() { return damage; }

    public void setDamageValue(int damage) { this.damage = damage; }

    public int getMaxDamage() { return item.getMaxDamage(); }

    /** Wears the stack; it breaks (count 0) once its damage reaches its maximum. */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // The entity and slot are ignored, so Unbreaking never spares a point and a creative
        // holder still wears the tool, both of which the game handles.
        if (!isDamageableItem() || amount <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            damage = 0;
        }
    }

    public ItemUseAnimation getInteractAnimation() { return ItemUseAnimation.NONE; }

    public float getDestroySpeed(BlockState state) { return isEmpty() ? 1f : item.getDestroySpeed(state); }

    public boolean isCorrectToolForDrops(BlockState state) { return !isEmpty() && item.isCorrectToolForDrops(state); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        // Only a Holder.Reference works here; any other holder fails the cast, which the game's
        // enchant would accept.
        enchantments.put(((Holder.Reference<Enchantment>) enchantment).key(), level);
    }

    public int getEnchantmentLevel(ResourceKey<Enchantment> key) { return enchantments.getOrDefault(key, 0); }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        ItemStack out = new ItemStack(item, n);
        out.damage = damage;
        out.enchantments.putAll(enchantments);
        return out;
    }

    /** Same item, damage and enchantments. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.damage == b.damage && a.enchantments.equals(b.enchantments);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
