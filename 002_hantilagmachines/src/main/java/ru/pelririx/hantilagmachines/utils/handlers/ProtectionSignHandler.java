/*
 * Guards protection signs: breaking one is cancelled unless the player passes
 * signManager.canBreak, and right-clicking one never interacts with it but shows permitted players
 * the stored machine record whose id the sign carries.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import org.bukkit.block.Sign;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.restore.MachineRecord;

public final class ProtectionSignHandler {
    private final ProtectionSignManager signManager;
    private final LagMachineDatabase database;
    private final Config config;

    public ProtectionSignHandler(ProtectionSignManager signManager,
                                 LagMachineDatabase database,
                                 Config config) {
        this.signManager = signManager;
        this.database = database;
        this.config = config;
    }

    public void handleBlockBreak(BlockBreakEvent event) {
        Sign sign = signManager.protectedSign(event.getBlock());
        // Blocks that are not protected signs pass through unchanged.
        if (sign == null) {
            return;
        }

        if (signManager.canBreak(event.getPlayer())) {
            return;
        }

        event.setCancelled(true);
    }

    public void handleInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        Sign sign = signManager.protectedSign(event.getClickedBlock());
        if (sign == null) {
            return;
        }

        // Cancelled before the permission check, so every player's right-click on a protected sign
        // is suppressed, and only permitted players get the lookup.
        event.setCancelled(true);
        if (!signManager.canBreak(event.getPlayer())) {
            return;
        }

        String id = signManager.logId(sign);
        MachineRecord machine = database.machine(id);
        // An id with no record in the database produces the missing message naming that id rather
        // than failing.
        if (machine == null) {
            event.getPlayer().sendMessage(config.formatLogger(config.signInspectMissing, "{id}", id));
            return;
        }

        // Coordinates are converted with String.valueOf because the replacements are passed as
        // strings.
        event.getPlayer().sendMessage(config.formatLogger(config.signInspectFound,
                "{id}", machine.id(),
                "{time}", machine.time(),
                "{title}", machine.title(),
                "{world}", machine.world(),
                "{x}", String.valueOf(machine.x()),
                "{y}", String.valueOf(machine.y()),
                "{z}", String.valueOf(machine.z())));
    }
}
