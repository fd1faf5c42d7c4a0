// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

// A kind of spawn event: handlers of EntitySpawnEvent see it too
public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item entity) {
        super(entity);
    }

    @Override
    public Item getEntity() {
        return (Item) super.getEntity();
    }
}
