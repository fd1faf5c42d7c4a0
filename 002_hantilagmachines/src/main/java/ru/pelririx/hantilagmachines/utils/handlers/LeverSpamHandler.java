/*
 * Watches right-clicks on lever blocks and escalates per player and lever when the clicks come
 * fast. A run of quickly spaced clicks quarantines the lever block for all players, which cancels
 * their clicks on it. A second fast run by one player during quarantine removes the lever through
 * database-backed snapshot removal, logs it and places a protection sign. Click state is keyed by
 * player and block, while quarantine and log cooldown are keyed by block only. A throttled cleanup
 * prunes all three maps on each handled click.
 */
package ru.pelririx.hantilagmachines.utils.handlers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

import ru.pelririx.hantilagmachines.config.Config;
import ru.pelririx.hantilagmachines.config.lever.LeverSpamConfig;
import ru.pelririx.hantilagmachines.hooks.WorldGuardHook;
import ru.pelririx.hantilagmachines.managers.LagLogManager;
import ru.pelririx.hantilagmachines.managers.ProtectionSignManager;
import ru.pelririx.hantilagmachines.storage.LagMachineDatabase;
import ru.pelririx.hantilagmachines.utils.BlockKey;
import ru.pelririx.hantilagmachines.utils.LagMachineLog;
import ru.pelririx.hantilagmachines.utils.cache.ExpiringMap;
import ru.pelririx.hantilagmachines.utils.enums.LagCheck;
import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshot;
import ru.pelririx.hantilagmachines.utils.snapshot.BlockSnapshots;

public final class LeverSpamHandler {

    private final Config config;
    private final LeverSpamConfig leverConfig;
    private final LagLogManager logManager;
    private final LagMachineDatabase database;
    private final ProtectionSignManager signManager;
    private final WorldGuardHook worldGuardHook;

    /**
     * Per player-and-lever counters; a lever clicked by several players has one state per player.
     */
    private final Map<ClickKey, ClickState> clickStates = new HashMap<>();
    /**
     * Values are expiry timestamps; quarantine is per block, so every player's clicks on it are
     * cancelled while it is active.
     */
    private final ExpiringMap<BlockKey> quarantineUntil = new ExpiringMap<>();
    /**
     * Limits quarantine log entries per lever; quarantine itself is still renewed during the
     * cooldown.
     */
    private final ExpiringMap<BlockKey> logCooldownUntil = new ExpiringMap<>();

    /**
     * Zero at start, so the first handled click runs cleanup.
     */
    private long nextMapCleanupAt;

    public LeverSpamHandler(
        Config config,
        LagLogManager logManager,
        LagMachineDatabase database,
        ProtectionSignManager signManager,
        WorldGuardHook worldGuardHook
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

    public void handleInteract(PlayerInteractEvent event) {
        Block lever = event.getClickedBlock();
        // PlayerInteractEvent can fire once per hand, so only the main-hand right-click on a block
        // is counted; the clicked block is used only after its null check.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (lever == null || !config.materialsLevers.contains(lever.getType())) {
            return;
        }
        if (worldGuardHook.bypass(lever, LagCheck.LEVER_SPAM)) {
            return;
        }

        long now = System.currentTimeMillis();
        cleanupMaps(now);

        BlockKey blockKey = BlockKey.from(lever);
        ClickKey clickKey = new ClickKey(event.getPlayer().getUniqueId(), blockKey);
        // lastTouchedAt is set before the quarantine branch, so clicks during quarantine keep the
        // state from being expired by cleanup.
        ClickState state = clickStates.computeIfAbsent(clickKey, ignored -> new ClickState());
        state.lastTouchedAt = now;

        if (quarantineUntil.active(blockKey, now)) {
            event.setCancelled(true);
            handleQuarantinedClick(lever, event.getPlayer(), blockKey, clickKey, state, now);
            return;
        }

        // Example: with 5 quarantine clicks and a 300 ms max interval, clicks at 0, 200, 400, 600
        // and 800 ms count up to 5, and the fifth is cancelled and quarantines the lever. Any gap
        // over 300 ms restarts the count at 1.
        state.addNormal(now, leverConfig.quarantineMaxIntervalMillis);
        if (state.normalClicks < leverConfig.quarantineClicks) {
            return;
        }

        event.setCancelled(true);
        quarantineLever(lever, event.getPlayer(), blockKey, state, now);
    }

    private void handleQuarantinedClick(Block lever, Player player, BlockKey blockKey, ClickKey clickKey, ClickState state, long now) {
        // Quarantined clicks use their own counter and interval, separate from normal clicks; the
        // click is already cancelled whether or not it reaches removeClicks.
        state.addQuarantined(now, leverConfig.removeMaxIntervalMillis);
        if (state.quarantineClicks < leverConfig.removeClicks) {
            return;
        }

        removeLever(lever, player, clickKey, blockKey, state);
    }

    private void quarantineLever(Block lever, Player player, BlockKey blockKey, ClickState state, long now) {
        // Every trigger renews quarantine and resets this player's quarantine counter; logging
        // below is skipped while the per-block cooldown is active.
        quarantineUntil.put(blockKey, now + leverConfig.quarantineMillis);
        // Zeroing the count here means leftover clicks from an earlier quarantine cannot carry
        // into this one.
        state.resetQuarantine(now);

        if (logCooldownUntil.active(blockKey, now)) {
            return;
        }
        logCooldownUntil.put(blockKey, now + leverConfig.logCooldownMillis);

        String details = details(
            leverConfig.detailsQuarantine,
            player,
            state.normalClicks,
            leverConfig.quarantineMaxIntervalMillis,
            leverConfig.reasonQuarantine
        );
        LagMachineLog log = logManager.logMachine(leverConfig.title, lever, details);
        logManager.warning(logManager.formatMachine(leverConfig.loggerQuarantined, lever, log, "{details}", details));
    }

    private void removeLever(Block lever, Player player, ClickKey clickKey, BlockKey blockKey, ClickState state) {
        String details = details(
            leverConfig.detailsRemoved,
            player,
            state.quarantineClicks,
            leverConfig.removeMaxIntervalMillis,
            leverConfig.reasonRemove
        );
        // Removal is logged on every call with no cooldown check; the removed count comes from a
        // snapshot of the lever taken just before removal.
        LagMachineLog log = logManager.logMachine(leverConfig.title, lever, details);
        int removed = BlockSnapshots.removeSaved(database, log, List.of(BlockSnapshot.from(lever)));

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

        // Only the remover's click state is dropped; other players' states on this block stay
        // until cleanup expires them.
        quarantineUntil.remove(blockKey);
        clickStates.remove(clickKey);
    }

    private String details(String template, Player player, int clicks, int maxIntervalMillis, String reason) {
        // Placeholders go to config.formatLogger as name-value pairs; quarantineMillis is included
        // for both the quarantine and removal templates.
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

    private void cleanupMaps(long now) {
        if (now < nextMapCleanupAt) {
            return;
        }
        // Runs at most once per mapCleanupIntervalMillis; the next run time is set before
        // expiring.
        nextMapCleanupAt = now + leverConfig.mapCleanupIntervalMillis;
        quarantineUntil.expire(now);
        logCooldownUntil.expire(now);
        expireClickStates(now);
    }

    private void expireClickStates(long now) {
        // Drops states last touched more than stateCacheMillis ago; one touched exactly that long
        // ago survives, since the test is strictly greater.
        clickStates.entrySet().removeIf(entry -> now - entry.getValue().lastTouchedAt > leverConfig.stateCacheMillis);
    }

    /**
     * Record equality makes clicks by the same player on the same block share one state.
     */
    private record ClickKey(UUID playerId, BlockKey blockKey) {
    }

    /**
     * Timestamps are epoch milliseconds; zero means no earlier click, which fastClick treats as
     * not fast.
     */
    private static final class ClickState {
        private int normalClicks;
        private int quarantineClicks;
        private long lastClickAt;
        private long lastQuarantineClickAt;
        private long lastTouchedAt;

        private void addNormal(long now, int maxIntervalMillis) {
            // The first click, or any click after too long a gap, restarts the run at 1 rather
            // than 0.
            normalClicks = fastClick(lastClickAt, now, maxIntervalMillis) ? normalClicks + 1 : 1;
            lastClickAt = now;
        }

        private void addQuarantined(long now, int maxIntervalMillis) {
            quarantineClicks = fastClick(lastQuarantineClickAt, now, maxIntervalMillis) ? quarantineClicks + 1 : 1;
            lastQuarantineClickAt = now;
        }

        private void resetQuarantine(long now) {
            quarantineClicks = 0;
            lastQuarantineClickAt = now;
        }

        // A click counts as fast only if there was a previous click within the allowed interval
        private boolean fastClick(long previous, long now, int maxIntervalMillis) {
            return previous > 0 && now - previous <= maxIntervalMillis;
        }
    }
}
