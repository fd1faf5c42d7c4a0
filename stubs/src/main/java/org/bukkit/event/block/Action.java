// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

public enum Action {
    /**
     * Paper also has left-click, air and PHYSICAL actions.
     */
    RIGHT_CLICK_BLOCK
}
