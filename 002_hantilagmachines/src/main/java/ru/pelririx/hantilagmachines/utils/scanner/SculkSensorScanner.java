/*
 * Finds sculk-sensor blocks around a block and reports how many there are and how many x/z columns
 * and Y layers they occupy, while removeSensors hands cleanup to BlockRemoval. Sensor materials
 * are tested through a boolean array indexed by Material ordinal, built once in the constructor
 * from the config set. The column and layer arrays are reused between scans, so one instance must
 * not scan concurrently.
 */
package ru.pelririx.hantilagmachines.utils.scanner;

import java.util.Arrays;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.WorldHeights;
import ru.pelririx.hantilagmachines.utils.removal.BlockRemoval;
import ru.pelririx.hantilagmachines.utils.stats.SculkSensorStats;

public final class SculkSensorScanner {
    private final Config config;
    public final Set<Material> sensorTypes;
    /**
     * One slot per Material constant, true for sensor types, so the scan loop tests membership
     * with an array read instead of a Set lookup; it reflects the set's contents at construction.
     */
    public final boolean[] sensorTypesByOrdinal;

    private boolean[] sensorColumns = new boolean[0];
    private boolean[] layers = new boolean[0];

    public SculkSensorScanner(Config config) {
        this.config = config;
        this.sensorTypes = config.materialsSculkSensors;
        this.sensorTypesByOrdinal = new boolean[Material.values().length];
        for (Material sensorType : sensorTypes) {
            sensorTypesByOrdinal[sensorType.ordinal()] = true;
        }
    }

    public SculkSensorStats scan(Block center) {
        World world = center.getWorld();
        int radiusXz = config.sculkScanRadiusXz;
        int radiusY = config.sculkScanRadiusY;
        int minY = Math.max(WorldHeights.min(world), center.getY() - radiusY);
        int maxY = Math.min(WorldHeights.maxBlockY(world), center.getY() + radiusY);
        int width = radiusXz * 2 + 1;

        sensorColumns = buffer(sensorColumns, width * width);
        layers = buffer(layers, maxY - minY + 1);
        int sensors = 0;

        for (int x = center.getX() - radiusXz; x <= center.getX() + radiusXz; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = center.getZ() - radiusXz; z <= center.getZ() + radiusXz; z++) {
                    Material type = world.getType(x, y, z);
                    if (!sensorTypesByOrdinal[type.ordinal()]) {
                        continue;
                    }

                    sensors++;
                    // The column index stays in range because x and z come from the loop bounds,
                    // and the layer index runs from 0 to maxY - minY.
                    sensorColumns[columnIndex(center, x, z, width)] = true;
                    layers[y - minY] = true;
                }
            }
        }

        return new SculkSensorStats(sensors, count(sensorColumns), count(layers));
    }

    public int removeSensors(Block center, LagMachineLog log, LagMachineDatabase database) {
        // Uses the separate cleanup radii and the removal cap rather than the scan radii, passes
        // sensorTypes as the material set, and returns the count from BlockRemoval.removeSaved
        // unchanged.
        return BlockRemoval.removeSaved(database, log, center, config.sculkCleanupRadiusXz,
                config.sculkCleanupRadiusY, config.sculkMaxRemovedSensors, sensorTypes);
    }

    private int columnIndex(Block center, int x, int z, int width) {
        // Offsets use sculkScanRadiusXz, matching the width scan builds from it; with radius 3
        // (width 7), a block at center x + 2, z - 1 gives 5 * 7 + 2 = 37.
        int relativeX = x - center.getX() + config.sculkScanRadiusXz;
        int relativeZ = z - center.getZ() + config.sculkScanRadiusXz;
        return relativeX * width + relativeZ;
    }

    private int count(boolean[] values) {
        int count = 0;
        for (boolean value : values) {
            if (value) {
                count++;
            }
        }

        return count;
    }

    /**
     * Grows only when too small and otherwise clears the whole array, so the counts never pick up
     * marks from a previous scan.
     */
    private boolean[] buffer(boolean[] values, int size) {
        if (values.length < size) {
            return new boolean[size];
        }

        Arrays.fill(values, false);
        return values;
    }
}
