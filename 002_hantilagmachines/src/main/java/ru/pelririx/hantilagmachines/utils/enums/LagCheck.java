package ru.pelririx.hantilagmachines.utils.enums;

import java.util.Locale;

/**
 * Идентификаторы проверок.
 * Значения приводятся к нижнему регистру.
 */
public enum LagCheck {
    /** Редстоун-сетки. */
    REDSTONE_GRID("redstoneGrid"),
    /** Падающие блоки и паутина. */
    GRAVITY_COBWEB("gravityCobweb"),
    /** Вагонетки на рельсах. */
    MINECART_RAIL("minecartRail"),
    /** Стойки для брони у поршней. */
    PISTON_ARMOR_STAND("pistonArmorStand"),
    /** Поршни со стенами из слизи. */
    PISTON_SLIME_WALL("pistonSlimeWall"),
    /** Быстро срабатывающие поршни. */
    PISTON_RAPID("pistonRapid"),
    /** Частое переключение рычагов. */
    LEVER_SPAM("leverSpam"),
    /** Лодки в пузырьковых столбах и их предметы. */
    BOAT_BUBBLE("boatBubble"),
    /** Лимит мобов в чанке. */
    MOB_CHUNK_LIMIT("mobChunkLimit"),
    /** Sculk Sensor. */
    SCULK_SENSOR("sculkSensor");

    public final String normalizedId;

    LagCheck(String id) {
        this.normalizedId = id.toLowerCase(Locale.ROOT);
    }
}
