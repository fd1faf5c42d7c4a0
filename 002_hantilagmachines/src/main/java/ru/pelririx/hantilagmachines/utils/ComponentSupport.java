package ru.pelririx.hantilagmachines.utils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Преобразование между Adventure Component и строками с legacy-кодами (§).
 */
public final class ComponentSupport {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Разбирает строку со старыми цветовыми кодами Bukkit в Adventure Component.
     */
    public static Component fromLegacy(String value) {
        return LEGACY.deserialize(value == null ? "" : value);
    }

    /**
     * Разбирает необязательную строку и возвращает {@code null}, если текста нет.
     */
    public static Component fromLegacyNullable(String value) {
        return value == null || value.isEmpty() ? null : LEGACY.deserialize(value);
    }

    /**
     * Сериализует Adventure Component обратно в строку с legacy-кодами.
     */
    public static String toLegacy(Component component) {
        return component == null ? null : LEGACY.serialize(component);
    }
}
