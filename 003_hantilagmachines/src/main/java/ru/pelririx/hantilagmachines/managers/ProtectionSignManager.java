/*
 * Places a marker sign next to a detected machine and recognises such signs later. place resolves
 * the configured material, finds a free spot through findTarget, fills the four lines from
 * templates with the log id and date, and stores a marker flag and the log id in the sign's
 * persistent data. unprotectedSign checks for that flag, and canBreak checks the admin permission.
 */
package ru.pelririx.hantilagmachines.managers;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.WorldHeights;

public final class ProtectionSignManager {
    private final Config config;
    private final NamespacedKey markerKey;
    private final NamespacedKey logIdKey;

    public ProtectionSignManager(JavaPlugin plugin, Config config) {
        this.config = config;
        this.markerKey = new NamespacedKey(plugin, "protection_sign");
        this.logIdKey = new NamespacedKey(plugin, "protection_sign_log_id");
    }

    public void place(Block origin, LagMachineLog log) {
        // An unknown material name gives null, and then no sign is placed.
        Material material = Material.matchMaterial(config.sign_material);

        if (material == null)
            return;

        Block target = findTarget(origin);

        if (target == null)
            return;

        // Physics is off here, so neighbouring blocks receive no update from the change.
        target.setType(material, false);

        BlockState state = target.getState();

        // Lines and data tags can only be written when the placed block's state is a sign.
        if (!(state instanceof Sign sign))
            return;

        sign.setLine(0, line(config.sign_lineFirst, log));
        sign.setLine(1, line(config.sign_lineSecond, log));
        sign.setLine(2, line(config.sign_lineThird, log));
        sign.setLine(3, line(config.sign_lineFourth, log));
        sign.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
        sign.getPersistentDataContainer().set(logIdKey, PersistentDataType.STRING, log.id());
        // Forces the state onto the block, again without triggering a physics update.
        sign.update(true, false);
    }

    public boolean unprotectedSign(Block block) {
        // Any block that is not a sign counts as unprotected; a sign counts as protected only
        // while it carries the marker key.
        if (!(block.getState() instanceof Sign sign))
            return true;

        return !sign.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
    }

    public boolean canBreak(Player player) {
        return player.hasPermission(config.permissions_admin);
    }

    // Prefers a supported spot at the origin, then searches layers above it in growing squares
    private Block findTarget(Block origin) {
        Block direct = supportedTarget(origin);

        if (direct != null)
            return direct;

        // Lower layers are tried first, and within a layer the square grows from 1x1 up to 7x7.
        // Example: for an origin at y 64, the squares at y 65 are tried before any at y 66.
        for (int y = 1; y <= 3; y++)
            for (int radius = 0; radius <= 3; radius++) {
                Block target = findAtLayer(origin, y, radius);

                if (target != null)
                    return target;
            }

        // Falls back to spots without solid support, first the origin and then the block above it.
        if (canUse(origin))
            return origin;

        Block above = origin.getRelative(BlockFace.UP);

        return canUse(above) ? above : null;
    }

    private Block findAtLayer(Block origin, int yOffset, int radius) {
        World world = origin.getWorld();
        int y = origin.getY() + yOffset;

        // Layers above the world's top block yield no spot.
        if (y > WorldHeights.maxBlockY(world))
            return null;

        for (int x = origin.getX() - radius; x <= origin.getX() + radius; x++)
            for (int z = origin.getZ() - radius; z <= origin.getZ() + radius; z++) {
                Block target = world.getBlockAt(x, y, z);

                if (supportedTarget(target) != null)
                    return target;
            }

        return null;
    }

    private Block supportedTarget(Block block) {
        // A spot counts as supported only when it is usable and the block below it is solid.
        return canUse(block) && block.getRelative(BlockFace.DOWN).getType().isSolid() ? block : null;
    }

    private boolean canUse(Block block) {
        World world = block.getWorld();
        // A spot must lie within the world's height range and be empty.
        return block.getY() >= WorldHeights.min(world) && block.getY() <= WorldHeights.maxBlockY(world) && block.isEmpty();
    }

    private String line(String template, LagMachineLog log) {
        // Fills the {id} and {date} placeholders of a configured line template.
        return config.formatLogger(template, "{id}", log.id(), "{date}", log.date());
    }
}
