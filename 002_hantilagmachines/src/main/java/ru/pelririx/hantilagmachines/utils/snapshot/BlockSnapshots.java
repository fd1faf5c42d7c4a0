/*
 * Asks the database to save block snapshots under a log's id, then removes those blocks and
 * returns how many were passed in.
 */
package ru.pelririx.hantilagmachines.utils.snapshot;

import java.util.List;

import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.removal.RemovalBatcher;

public final class BlockSnapshots {
    public static int removeSaved(LagMachineDatabase database, LagMachineLog log, List<BlockSnapshot> blocks) {
        database.saveBlocksAsync(log.id(), blocks);
        // Removal is started only after the save call; the returned count is the list size, not a
        // tally of blocks removed.
        RemovalBatcher.removeBlocks(blocks);
        return blocks.size();
    }
}
