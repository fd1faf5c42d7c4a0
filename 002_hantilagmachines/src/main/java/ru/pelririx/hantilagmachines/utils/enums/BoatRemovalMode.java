package ru.pelririx.hantilagmachines.utils.enums;

/**
 * Какие сущности удаляются при очистке лодочной машины.
 */
public enum BoatRemovalMode {
    BUBBLE_BOATS,
    ALL_BOATS,
    BOAT_ITEMS
}
