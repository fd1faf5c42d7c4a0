// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.sign;

public enum Side {
    FRONT
}
