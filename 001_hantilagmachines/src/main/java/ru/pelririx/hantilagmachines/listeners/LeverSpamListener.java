/*
 * Stops players from rapidly toggling levers, in two stages tracked per player and lever.
 * Main-hand right-clicks count as fast when each follows the previous within
 * quarantineMaxIntervalMillis. Reaching quarantineClicks cancels the click and quarantines that
 * lever block for quarantineMillis, logging at most once per log cooldown. While the lever is
 * quarantined, every click on it is cancelled and counted against removeMaxIntervalMillis;
 * reaching removeClicks removes the lever with a saved snapshot, logs it, places a protection sign
 * and clears the lever's quarantine and the clicking player's state.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.LeverSpamConfig;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.LagMachineDatabase;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.utils.BlockKey;
import ru.pelririx.hantilagmachines.utils.LagCheck;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.storage.BlockSnapshots;

public final class LeverSpamListener implements Listener {
    private final Config config;
    private final LeverSpamConfig leverConfig;
    private final LagLogManager logManager;
    private final LagMachineDatabase database;
    private final ProtectionSignManager signManager;
    private final WorldGuardHook worldGuardHook;

    /**
     * Keyed by player and lever, so two players clicking the same lever build separate counts. The
     * quarantine below is keyed by the lever alone and therefore blocks everyone.
     */
    private final Map<ClickKey, ClickState> clickStates = new HashMap<>();
    private final ExpiringMap<BlockKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Keeps repeated quarantines of the same lever from logging again until the cooldown passes.
     */
    private final ExpiringMap<BlockKey> logCooldownUntil = new ExpiringMap<>();

    private long nextMapCleanupAt;

    public LeverSpamListener(
            final Config config,
            final LagLogManager logManager,
            final LagMachineDatabase database,
            final ProtectionSignManager signManager,
            final WorldGuardHook worldGuardHook
    ) {
        this.config = config;
        this.leverConfig = config.leverSpam;
        this.logManager = logManager;
        this.database = database;
        this.signManager = signManager;
        this.worldGuardHook = worldGuardHook;
    }

    public void onDisable() {
        clickStates.clear();
        quarantineUntil.clear();
        logCooldownUntil.clear();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(final PlayerInteractEvent event) {
        final Block lever = event.getClickedBlock();
        // Only main-hand clicks are counted; PlayerInteractEvent can also fire for the off hand,
        // which would otherwise count one click twice.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND
                || lever == null
                || !config.materialsLevers.contains(lever.getType())) {
            return;
        }

        if (worldGuardHook.bypass(lever, LagCheck.LEVER_SPAM)) {
            return;
        }

        final long now = System.currentTimeMillis();
        cleanupMaps(now);

        final BlockKey blockKey = BlockKey.from(lever);
        final ClickKey clickKey = new ClickKey(event.getPlayer().getUniqueId(), blockKey);
        ClickState state = clickStates.get(clickKey);
        if (state == null) {
            state = new ClickState();
            clickStates.put(clickKey, state);
        }
        // Updated before the quarantine branch, so clicks during quarantine also keep the state
        // from being expired by expireClickStates.
        state.lastTouchedAt = now;

        // During quarantine the click is always cancelled, and the normal counter is not advanced.
        if (quarantineUntil.active(blockKey, now)) {
            event.setCancelled(true);
            handleQuarantinedClick(lever, event.getPlayer(), blockKey, clickKey, state, now);
            return;
        }

        // With a 200 ms interval and quarantineClicks 3, clicks at 1000, 1150 and 1300 ms count 1,
        // 2 and 3, and the third quarantines the lever. Any gap over 200 ms restarts the count at
        // 1.
        state.addNormal(now, leverConfig.quarantineMaxIntervalMillis);
        if (state.normalClicks < leverConfig.quarantineClicks) {
            return;
        }

        event.setCancelled(true);
        quarantineLever(lever, event.getPlayer(), blockKey, state, now);
    }

    /**
     * Counts consecutive fast clicks made during quarantine; the lever is removed only when this
     * one player reaches removeClicks.
     */
    private void handleQuarantinedClick(
            final Block lever,
            final Player player,
            final BlockKey blockKey,
            final ClickKey clickKey,
            final ClickState state,
            final long now
    ) {
        state.addQuarantined(now, leverConfig.removeMaxIntervalMillis);
        if (state.quarantineClicks < leverConfig.removeClicks) {
            return;
        }

        removeLever(lever, player, clickKey, blockKey, state);
    }

    /**
     * The quarantine deadline and the counter reset happen before the log cooldown check. A
     * re-quarantine within the cooldown therefore still takes effect, just without a new log
     * entry.
     */
    private void quarantineLever(
            final Block lever,
            final Player player,
            final BlockKey blockKey,
            final ClickState state,
            final long now
    ) {
        quarantineUntil.put(blockKey, now + leverConfig.quarantineMillis);
        // Clears the quarantine counter, so removal needs a fresh run of removeClicks fast clicks
        // after each quarantine.
        state.resetQuarantine(now);

        if (logCooldownUntil.active(blockKey, now)) {
            return;
        }
        logCooldownUntil.put(blockKey, now + leverConfig.logCooldownMillis);

        final String details = details(
                leverConfig.detailsQuarantine,
                player,
                state.normalClicks,
                leverConfig.quarantineMaxIntervalMillis,
                leverConfig.reasonQuarantine
        );
        final LagMachineLog log = logManager.logMachine(leverConfig.title, lever, details);
        logManager.warning(logManager.formatMachine(leverConfig.loggerQuarantined, lever, log, "{details}", details));
    }

    /**
     * Logs first, so the snapshot saved by BlockSnapshots.removeSaved is tied to the new log
     * entry.
     */
    private void removeLever(
            final Block lever,
            final Player player,
            final ClickKey clickKey,
            final BlockKey blockKey,
            final ClickState state
    ) {
        final String details = details(
                leverConfig.detailsRemoved,
                player,
                state.quarantineClicks,
                leverConfig.removeMaxIntervalMillis,
                leverConfig.reasonRemove
        );
        final LagMachineLog log = logManager.logMachine(leverConfig.title, lever, details);

        final int removed = BlockSnapshots.removeSaved(database, log, List.of(BlockSnapshot.from(lever)));
        logManager.warning(logManager.formatMachine(
                leverConfig.loggerRemoved,
                lever,
                log,
                "{removed}",
                String.valueOf(removed),
                "{details}",
                details
        ));
        signManager.place(lever, log);

        // Clearing the quarantine and this player's counters lets a lever placed here later start
        // unrestricted, though the log cooldown entry stays until it expires.
        quarantineUntil.remove(blockKey);
        clickStates.remove(clickKey);
    }

    /**
     * Fills a details template with the reason, player name, click count, click interval and
     * quarantine duration.
     */
    private String details(
            final String template,
            final Player player,
            final int clicks,
            final int maxIntervalMillis,
            final String reason
    ) {
        return config.formatLogger(
                template,
                "{reason}",
                reason,
                "{player}",
                player.getName(),
                "{clicks}",
                String.valueOf(clicks),
                "{maxIntervalMillis}",
                String.valueOf(maxIntervalMillis),
                "{quarantineMillis}",
                String.valueOf(leverConfig.quarantineMillis)
        );
    }

    /**
     * Runs at most once per mapCleanupIntervalMillis; nextMapCleanupAt starts at zero, so the
     * first handled click prunes.
     */
    private void cleanupMaps(final long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        nextMapCleanupAt = now + leverConfig.mapCleanupIntervalMillis;

        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
        expireClickStates(now);
    }

    private void expireClickStates(final long now) {
        // Drops states that have been idle longer than stateCacheMillis, measured from
        // lastTouchedAt.
        clickStates.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedAt > leverConfig.stateCacheMillis);
    }

    /**
     * Record equality on player id and block key makes this usable as a map key.
     */
    private record ClickKey(UUID playerId, BlockKey blockKey) {
    }

    /**
     * Holds two independent counters with their own timestamps: normalClicks for unquarantined
     * clicks and quarantineClicks for clicks made while quarantined.
     */
    private static final class ClickState {
        private long lastClickAt;
        private long lastQuarantineClickAt;
        private long lastTouchedAt;
        private int normalClicks;
        private int quarantineClicks;

        private void addNormal(final long now, final int maxIntervalMillis) {
            normalClicks = fastClick(lastClickAt, now, maxIntervalMillis) ? normalClicks + 1 : 1;
            lastClickAt = now;
        }

        private void addQuarantined(final long now, final int maxIntervalMillis) {
            quarantineClicks = fastClick(lastQuarantineClickAt, now, maxIntervalMillis) ? quarantineClicks + 1 : 1;
            lastQuarantineClickAt = now;
        }

        private void resetQuarantine(final long now) {
            quarantineClicks = 0;
            lastQuarantineClickAt = now;
        }

        /**
         * A previous time of zero means no earlier click was recorded, so the first click always
         * starts a count of 1. A gap equal to the interval still counts as fast: with 200 ms,
         * clicks 200 ms apart are fast and clicks 201 ms apart are not.
         */
        private boolean fastClick(final long previous, final long now, final int maxIntervalMillis) {
            return previous > 0L && now - previous <= maxIntervalMillis;
        }
    }
}
