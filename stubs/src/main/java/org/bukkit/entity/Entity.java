// Stand-in for the Paper server API, written for this project.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public interface Entity {
    int getEntityId();

    Location getLocation();

    Location getLocation(Location target);

    int getTicksLived();

    EntityType getType();

    Vector getVelocity();

    boolean isDead();

    boolean isValid();

    void remove();
}
