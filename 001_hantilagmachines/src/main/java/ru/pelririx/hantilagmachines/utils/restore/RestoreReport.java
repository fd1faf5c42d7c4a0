/*
 * Carries one restore outcome: status, machine record, block and entity counts.
 */
package ru.pelririx.hantilagmachines.utils.restore;

public record RestoreReport(RestoreStatus status, MachineRecord machine, int blocks, int entities) {
}
