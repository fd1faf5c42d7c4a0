/*
 * Lists the detection checks; each constant carries its id lowercased, so PISTON_ARMOR_STAND gets
 * "pistonarmorstand".
 */
package ru.pelririx.hantilagmachines.utils;

import java.util.Locale;

public enum LagCheck {
    REDSTONE_GRID("redstoneGrid"),
    GRAVITY_COBWEB("gravityCobweb"),
    MINECART_RAIL("minecartRail"),
    PISTON_ARMOR_STAND("pistonArmorStand"),
    PISTON_SLIME_WALL("pistonSlimeWall"),
    PISTON_RAPID("pistonRapid"),
    LEVER_SPAM("leverSpam"),
    SCULK_SENSOR("sculkSensor");

    public final String normalizedId;

    LagCheck(String normalizedId) {
        // Locale.ROOT keeps the lowercasing identical whatever the default locale is.
        this.normalizedId = normalizedId.toLowerCase(Locale.ROOT);
    }

}
