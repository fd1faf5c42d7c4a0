/*
 * Places a waxed sign near a block to record a lag-machine log entry, tags it with persistent
 * data, and later finds and removes such signs. place picks a spot with findTarget, sets the
 * configured material, and fills the four front lines from config templates using the log's id and
 * date. It then stores a marker byte and the log id on the sign. protectedSign and logId read
 * those tags back. removeAround scans a 9x9 column area from y up to y+4 and clears signs whose
 * stored id matches.
 */
package ru.pelririx.hantilagmachines.managers;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.utils.ComponentSupport;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.WorldHeights;

public final class ProtectionSignManager {
    // Indexed by Material ordinal: true for every sign material.
    private static final boolean[] SIGN_TYPES = signTypes();
    private final Config config;
    private final NamespacedKey markerKey;
    private final NamespacedKey logIdKey;

    public ProtectionSignManager(JavaPlugin plugin, Config config) {
        this.config = config;
        this.markerKey = new NamespacedKey(plugin, "protection_sign");
        this.logIdKey = new NamespacedKey(plugin, "protection_sign_log_id");
    }

    /**
     * Returns silently if the configured material name matches nothing, if no free spot is found,
     * or if the placed block's state is not a Sign.
     */
    public void place(Block origin, LagMachineLog log) {
        Material material = Material.matchMaterial(config.signMaterial);
        if (material == null) {
            return;
        }
        Block target = findTarget(origin);
        if (target == null) {
            return;
        }
        // Physics is off, so neighbours get no update while the sign is being set up.
        target.setType(material, false);
        BlockState state = target.getState();
        if (!(state instanceof Sign sign)) {
            return;
        }
        SignSide front = sign.getSide(Side.FRONT);
        front.line(0, ComponentSupport.fromLegacy(line(config.signLineFirst, log)));
        front.line(1, ComponentSupport.fromLegacy(line(config.signLineSecond, log)));
        front.line(2, ComponentSupport.fromLegacy(line(config.signLineThird, log)));
        front.line(3, ComponentSupport.fromLegacy(line(config.signLineFourth, log)));
        sign.setWaxed(true);
        sign.getPersistentDataContainer().set(markerKey, PersistentDataType.BYTE, (byte) 1);
        sign.getPersistentDataContainer().set(logIdKey, PersistentDataType.STRING, log.id());
        // Lines, wax and both tags are written to the state first and then committed in this
        // single forced update, without physics.
        sign.update(true, false);
    }

    public Sign protectedSign(Block block) {
        // The ordinal lookup rejects non-sign blocks before a block state is read.
        if (!SIGN_TYPES[block.getType().ordinal()]) {
            return null;
        }
        if (!(block.getState(false) instanceof Sign sign)) {
            return null;
        }
        // Only signs carrying the marker count, so ordinary signs return null.
        return sign.getPersistentDataContainer().has(markerKey, PersistentDataType.BYTE) ? sign : null;
    }

    public String logId(Sign sign) {
        // Falls back to an empty string when the id key is absent.
        return sign.getPersistentDataContainer().getOrDefault(logIdKey, PersistentDataType.STRING, "");
    }

    public boolean canBreak(Player player) {
        return player.hasPermission("hantilagmachines.admin");
    }

    public void removeAround(World world, int x, int y, int z, String id) {
        // Clamps the scanned height to the world range. For example, y=10 gives 10..14, while near
        // the build limit maxY is cut down.
        int minY = Math.max(WorldHeights.min(world), y);
        int maxY = Math.min(WorldHeights.maxBlockY(world), y + 4);
        for (int blockX = x - 4; blockX <= x + 4; blockX++) {
            for (int blockY = minY; blockY <= maxY; blockY++) {
                for (int blockZ = z - 4; blockZ <= z + 4; blockZ++) {
                    Block block = world.getBlockAt(blockX, blockY, blockZ);
                    Sign sign = protectedSign(block);
                    if (sign != null && id.equals(logId(sign))) {
                        // Removed without physics, matching how the sign was placed.
                        block.setType(Material.AIR, false);
                    }
                }
            }
        }
    }

    /**
     * The search order is fixed. First comes the origin itself if it is empty with a solid block
     * below. Next are layers 1 to 3 above, each searched in squares of radius 0 to 3, so radius r
     * checks (2r+1)^2 columns and re-checks the inner ones. Last come the origin or the block
     * above, without requiring support. Returns null if none fits.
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

    private Block findAtLayer(Block origin, int yOffset, int radius) {
        World world = origin.getWorld();
        int y = origin.getY() + yOffset;
        // Layers above the build limit are skipped entirely.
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
        // A spot qualifies only when it is usable and the block directly beneath is solid.
        return canUse(block) && block.getRelative(BlockFace.DOWN).getType().isSolid() ? block : null;
    }

    /**
     * True when the block lies inside the world's height range and is empty.
     */
    private boolean canUse(Block block) {
        World world = block.getWorld();
        return block.getY() >= WorldHeights.min(world)
                && block.getY() <= WorldHeights.maxBlockY(world)
                && block.isEmpty();
    }

    private String line(String template, LagMachineLog log) {
        // Substitutes the {id} and {date} placeholders in one template.
        return config.formatLogger(template, "{id}", log.id(), "{date}", log.date());
    }

    /**
     * Built once at class load, with one slot per Material ordinal.
     */
    private static boolean[] signTypes() {
        Material[] materials = Material.values();
        boolean[] result = new boolean[materials.length];
        for (Material material : materials) {
            result[material.ordinal()] = material.name().endsWith("_SIGN");
        }
        return result;
    }
}
