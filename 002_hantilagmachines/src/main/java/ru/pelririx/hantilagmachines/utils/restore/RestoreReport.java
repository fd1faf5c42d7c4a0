/*
 * Bundles a restore's status with its machine record and its block and entity counts.
 */
package ru.pelririx.hantilagmachines.utils.restore;

import ru.pelririx.hantilagmachines.utils.enums.RestoreStatus;

public record RestoreReport(
        RestoreStatus status,
        MachineRecord machine,
        int blocks,
        int entities
) {
}
