/*
 * Guards blocks against breaking through the sign manager. A break whose block unprotectedSign
 * accepts passes untouched. Any other break is cancelled unless canBreak allows the player.
 */
package ru.pelririx.hantilagmachines.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;

public final class ProtectionSignListener implements Listener {

    private final ProtectionSignManager signManager;

    public ProtectionSignListener(ProtectionSignManager signManager) {
        this.signManager = signManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (signManager.unprotectedSign(event.getBlock())) {
            return;
        }
        if (!signManager.canBreak(event.getPlayer())) {
            event.setCancelled(true);
        }
    }
}
