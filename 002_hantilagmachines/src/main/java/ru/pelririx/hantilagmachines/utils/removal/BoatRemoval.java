/*
 * Removes boats or dropped boat items around a block and returns the count that
 * EntityRemoval.removeSaved reports. The mode picks the entity type, the radii and cap from
 * BoatBubbleConfig, and which scanner check, if any, filters the candidates. The same database and
 * log are passed through in every case.
 */
package ru.pelririx.hantilagmachines.utils.removal;

import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Item;

import ru.pelririx.hantilagmachines.config.boat.BoatBubbleConfig;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.enums.BoatRemovalMode;
import ru.pelririx.hantilagmachines.utils.scanner.BoatBubbleScanner;

public final class BoatRemoval {

    public static int remove(
            LagMachineDatabase database,
            LagMachineLog log,
            Block center,
            BoatBubbleConfig config,
            BoatBubbleScanner scanner,
            BoatRemovalMode mode
    ) {
        // BOAT_ITEMS works on dropped Item entities, so it uses the item-specific radii and cap
        // and keeps only items that the scanner's boatItem check accepts.
        if (mode == BoatRemovalMode.BOAT_ITEMS) {
            Predicate<Item> filter = scanner::boatItem;
            return EntityRemoval.removeSaved(
                    database,
                    log,
                    center.getLocation(),
                    config.itemCleanupRadiusXz,
                    config.itemCleanupRadiusY,
                    Item.class,
                    config.itemMaxRemovedItems,
                    filter,
                    null
            );
        }

        // Only BUBBLE_BOATS narrows boats with the scanner's bubbleBoat check. Every other mode
        // passes a null filter.
        Predicate<Boat> filter = mode == BoatRemovalMode.BUBBLE_BOATS ? scanner::bubbleBoat : null;
        return EntityRemoval.removeSaved(
                database,
                log,
                center.getLocation(),
                config.cleanupRadiusXz,
                config.cleanupRadiusY,
                Boat.class,
                config.maxRemovedBoats,
                filter,
                null
        );
    }

}
