// Stand-in for the Paper server, written for this project: the state of a sign block: front lines, waxing, stored data.
package org.bukkit.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// The state is kept by the world, so changes are live; update only confirms them
public final class StubSign implements Sign, SignSide, PersistentDataContainer {
    final Component[] lines = new Component[4];
    final Map<NamespacedKey, Object> data = new HashMap<>();
    boolean waxed;

    StubSign() {
        Arrays.fill(lines, Component.empty());
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public SignSide getSide(Side side) {
        return this;
    }

    @Override
    public void setWaxed(boolean waxed) {
        this.waxed = waxed;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }

    @Override
    public void line(int index, Component line) {
        lines[index] = line;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        data.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return data.containsKey(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) {
        return (C) data.getOrDefault(key, def);
    }
}
