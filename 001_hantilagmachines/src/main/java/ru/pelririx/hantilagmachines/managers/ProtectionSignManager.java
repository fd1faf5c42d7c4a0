/*
 * Places a configured sign near a block, then tags it in the sign's persistent data with a marker
 * byte and the log id, so that it can later be found or cleared by that id. `place` resolves the
 * material and picks a spot through `findTarget`. It then fills four template lines with the log's
 * id and date and writes the two tags. `unprotectedSign` and `logId` read those tags back from any
 * block whose material name ends in `_SIGN`. `removeAround` scans a box for signs carrying a given
 * id and turns them to air.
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
        // `matchMaterial` gives null for an unknown name; in that case nothing is placed at all.
        Material material = Material.matchMaterial(config.signMaterial);
        if (material == null) {
            return;
        }

        Block target = findTarget(origin);
        if (target == null) {
            return;
        }

        // Physics is off so neighbours are not updated. The type must be set before `getState`, so
        // that the state read next is a `Sign`.
        target.setType(material, false);

        BlockState state = target.getState();
        // If the configured material is not a sign, the block is still changed but gets no lines
        // or tags.
        if (state instanceof Sign sign) {
            sign.setLine(0, line(config.signLineFirst, log));
            sign.setLine(1, line(config.signLineSecond, log));
            sign.setLine(2, line(config.signLineThird, log));
            sign.setLine(3, line(config.signLineFourth, log));
            sign.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
            sign.getPersistentDataContainer().set(logIdKey, PersistentDataType.STRING, log.id());
            // Forced update without physics writes the edited snapshot back; without it the lines
            // and tags set above would stay only on the copy.
            sign.update(true, false);
        }
    }

    /**
     * Only a sign-type block carrying the marker byte returns false; any other block, or a sign
     * without the marker, counts as unprotected.
     */
    public boolean unprotectedSign(Block block) {
        if (notSignType(block.getType())) {
            return true;
        }
        if (block.getState() instanceof Sign sign) {
            return !sign.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE);
        }
        return true;
    }

    /**
     * Gives "" for blocks that are not signs and for signs with no stored id.
     */
    public String logId(Block block) {
        if (notSignType(block.getType())) {
            return "";
        }
        if (block.getState() instanceof Sign sign) {
            return sign.getPersistentDataContainer().getOrDefault(logIdKey, PersistentDataType.STRING, "");
        }
        return "";
    }

    public boolean canBreak(Player player) {
        return player.hasPermission("hantilagmachines.admin");
    }

    /**
     * Scans a 9x9 area centred on x,z, from y up to y+4, clamped to world height. For y=100 that
     * is layers 100 to 104, 405 blocks. Each sign whose stored id equals `id` becomes air without
     * physics.
     */
    public void removeAround(World world, int x, int y, int z, String id) {
        int minY = Math.max(WorldHeights.min(world), y);
        int maxY = Math.min(WorldHeights.maxBlockY(world), y + 4);
        for (int blockX = x - 4; blockX <= x + 4; blockX++) {
            for (int blockY = minY; blockY <= maxY; blockY++) {
                for (int blockZ = z - 4; blockZ <= z + 4; blockZ++) {
                    Block block = world.getBlockAt(blockX, blockY, blockZ);
                    if (id.equals(logId(block))) {
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    /**
     * Tries the origin first, if it is empty and rests on a solid block. Then it tries layers 1 to
     * 3 above, each with radius 0 to 3. As a last resort it takes the origin or the block above if
     * either is empty, even with nothing solid below.
     */
    private Block findTarget(Block origin) {
        Block direct = supportedTarget(origin);
        if (direct != null) {
            return direct;
        }

        for (int y = 1; y <= 3; y++) {
            for (int radius = 0; radius <= 3; radius++) {
                Block target = findAtLayer(origin, y, radius);
                if (target != null) {
                    return target;
                }
            }
        }

        if (canUse(origin)) {
            return origin;
        }

        Block above = origin.getRelative(BlockFace.UP);
        return canUse(above) ? above : null;
    }

    /**
     * Checks the (2r+1)x(2r+1) square at origin height plus `yOffset`, going through x then z, and
     * returns the first usable cell. For example, radius 1 checks 9 cells. It returns null if that
     * layer is above the world.
     */
    private Block findAtLayer(Block origin, int yOffset, int radius) {
        World world = origin.getWorld();
        int y = origin.getY() + yOffset;
        if (y > WorldHeights.maxBlockY(world)) {
            return null;
        }

        for (int x = origin.getX() - radius; x <= origin.getX() + radius; x++) {
            for (int z = origin.getZ() - radius; z <= origin.getZ() + radius; z++) {
                Block target = world.getBlockAt(x, y, z);
                if (supportedTarget(target) != null) {
                    return target;
                }
            }
        }
        return null;
    }

    private Block supportedTarget(Block block) {
        return canUse(block) && block.getRelative(BlockFace.DOWN).getType().isSolid() ? block : null;
    }

    /**
     * A block is usable only if it lies within the world's height bounds and is empty.
     */
    private boolean canUse(Block block) {
        World world = block.getWorld();
        return block.getY() >= WorldHeights.min(world)
            && block.getY() <= WorldHeights.maxBlockY(world)
            && block.isEmpty();
    }

    private String line(String template, LagMachineLog log) {
        return config.formatLogger(template, "{id}", log.id(), "{date}", log.date());
    }

    /**
     * Suffix test, so both standing and wall variants such as OAK_SIGN and OAK_WALL_SIGN count as
     * signs.
     */
    private boolean notSignType(Material type) {
        return !type.name().endsWith("_SIGN");
    }
}
