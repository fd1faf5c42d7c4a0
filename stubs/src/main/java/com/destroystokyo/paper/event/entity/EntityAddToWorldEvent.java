// Stand-in for the Paper server API, written for this project.
package com.destroystokyo.paper.event.entity;

import org.bukkit.entity.Entity;

public class EntityAddToWorldEvent {
    private final Entity entity;

    public EntityAddToWorldEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
