/*
 * Checks the per-chunk mob limits, a cap for each type and a cap on all mobs in a chunk, and that
 * an unknown type under limit.types is warned about and skipped while the other entries still
 * apply.
 */
package ru.pelririx.hantilagmachines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MobChunkLimitTest extends ServerTest {

    @Test
    void mobsPastTheirTypeLimitOrTheChunkLimitAreCancelled() {
        // x 0.5 and 16.5 fall in different chunks, so each takes its own 12 zombies.
        assertEquals("spawned 12 of 13 ZOMBIE", run("summon world zombie 0.5 64 0.5 13").trim());
        assertEquals("spawned 12 of 12 ZOMBIE", run("summon world zombie 16.5 64 0.5 12").trim());
        assertEquals("spawned 13 of 14 CREEPER", run("summon world creeper 15.5 64 15.5 14").trim());
        run("tick 3");

        // The creeper at 8.5 8.5 lands in the crowded chunk at 0 0 and is cancelled; the one at
        // 24.5 goes to the next chunk and spawns.
        assertEquals("spawned 0 of 1 CREEPER", run("summon world creeper 8.5 64 8.5").trim());
        assertEquals("spawned 1 of 1 CREEPER", run("summon world creeper 24.5 64 8.5").trim());
        assertEquals("CREEPER=14, ZOMBIE=24", run("entities world").trim());
    }

    @Test
    void unknownTypeUnderLimitTypesIsWarnedAndTheOthersKept() throws Exception {
        // The lowercase zombie entry still applies, with a limit of 1.
        restartWith("modules/mobChunkLimit.yml", "limit: {types: {DRAGONN: 2, zombie: 1}}\n");

        assertTrue(logs(l -> l.contains("DRAGONN")).contains("[WARN] mobChunkLimit limit.types: unknown entity type DRAGONN, skipped"));
        assertEquals("spawned 1 of 2 ZOMBIE", run("summon world zombie 0.5 64 0.5 2").trim());
    }
}
