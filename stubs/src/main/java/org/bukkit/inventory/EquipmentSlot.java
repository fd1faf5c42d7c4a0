// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Paper also has OFF_HAND and the armor slots.
     */
    HAND
}
