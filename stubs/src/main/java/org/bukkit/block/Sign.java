// Stand-in for the Paper server API, written for this project.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.persistence.PersistentDataContainer;

public interface Sign extends BlockState {
    PersistentDataContainer getPersistentDataContainer();

    SignSide getSide(Side side);

    void setWaxed(boolean waxed);

    boolean update(boolean force, boolean applyPhysics);
}
