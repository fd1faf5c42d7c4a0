package ru.pelririx.hantilagmachines.utils.enums;

/**
 * Режим очистки стоек для брони у поршневых машин.
 */
public enum PistonArmorStandCleanupMode {
    /**
     * Reordering these constants changes their ordinal() values and compareTo order.
     */
    STANDARD,
    DENSE
}
