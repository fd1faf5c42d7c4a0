/*
 * Lists the four outcomes a restore report can carry as status.
 */
package ru.pelririx.hantilagmachines.utils.restore;

public enum RestoreStatus {
    SUCCESS,
    NOT_FOUND,
    ALREADY_RESTORED,
    FAILED
}
