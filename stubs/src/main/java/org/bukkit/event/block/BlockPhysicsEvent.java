// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.stub.CancellableEvent;

/**
 * Unlike Paper's event, this stub has no separate updated block, only the source block.
 */
public class BlockPhysicsEvent extends CancellableEvent {
    private final Block source;
    private final Material changedType;

    public BlockPhysicsEvent(Block source, Material changedType) {
        this.source = source;
        this.changedType = changedType;
    }

    public Block getSourceBlock() {
        return source;
    }

    public Material getChangedType() {
        return changedType;
    }
}
