// Stand-in for the Paper server API, written for this project.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    void line(int index, Component line);
}
