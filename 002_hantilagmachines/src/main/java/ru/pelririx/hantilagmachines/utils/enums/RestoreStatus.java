package ru.pelririx.hantilagmachines.utils.enums;

/**
 * Результат попытки восстановления по записи.
 */
public enum RestoreStatus {
    /** Восстановление выполнено. */
    SUCCESS,
    /** Запись не найдена. */
    NOT_FOUND,
    /** Запись уже восстановлена. */
    ALREADY_RESTORED,
    /** Восстановление не удалось. */
    FAILED
}
