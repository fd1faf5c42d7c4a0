// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private final int amount;

    /**
     * There is no equals here, so equal type and amount do not make stacks equal as in Paper.
     */
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public Material getType() {
        return type;
    }
}
