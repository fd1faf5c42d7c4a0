/*
 * Cancels piston extend and retract events when a checker flags the piston. Both handlers share
 * one method that asks the rapid handler, then the armor stand checker, then the slime wall
 * checker, stopping at the first that returns true. A null checker is skipped.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

import ru.pelririx.hantilagmachines.utils.piston.PistonRapidHandler;

public final class PistonMovementListener implements Listener {
    private final PistonArmorStandLagMachineListener armorStandListener;
    private final PistonSlimeWallLagMachineListener slimeWallListener;
    private final PistonRapidHandler rapidHandler;

    public PistonMovementListener(
            PistonArmorStandLagMachineListener armorStandListener,
            PistonSlimeWallLagMachineListener slimeWallListener,
            PistonRapidHandler rapidHandler) {
        this.armorStandListener = armorStandListener;
        this.slimeWallListener = slimeWallListener;
        this.rapidHandler = rapidHandler;
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips events that are
     * already cancelled, so no checker runs for them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (handlePiston(event.getBlock(), event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (handlePiston(event.getBlock(), event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * A true result means cancel. Because of the short-circuit order, later checkers are not
     * called for an event once an earlier one flags it.
     */
    private boolean handlePiston(Block piston, List<Block> movedBlocks) {
        if (rapidHandler != null && rapidHandler.handlePiston(piston)) {
            return true;
        }
        if (armorStandListener != null && armorStandListener.handlePiston(piston)) {
            return true;
        }
        // Only the slime wall check receives the list of moved blocks.
        return slimeWallListener != null && slimeWallListener.handlePiston(piston, movedBlocks);
    }
}
