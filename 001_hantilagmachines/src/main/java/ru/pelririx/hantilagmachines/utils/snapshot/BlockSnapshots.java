package ru.pelririx.hantilagmachines.utils.snapshot;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;

public final class BlockSnapshots {
    public static int removeSaved(LagMachineDatabase database, LagMachineLog log, List<BlockSnapshot> blocks) {
        database.saveBlocksAsync(log.id(), blocks);
        for (BlockSnapshot block : blocks) {
            World world = Bukkit.getWorld(block.world());
            if (world != null) {
                world.getBlockAt(block.x(), block.y(), block.z()).setType(Material.AIR, false);
            }
        }
        return blocks.size();
    }
}
