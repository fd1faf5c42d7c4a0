// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    String getAsString();

    Material getMaterial();
}
