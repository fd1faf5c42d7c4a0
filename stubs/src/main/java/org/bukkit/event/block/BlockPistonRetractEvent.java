// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.stub.CancellableEvent;

/**
 * Unlike Paper's event, this stub gives handlers no direction or stickiness.
 */
public class BlockPistonRetractEvent extends CancellableEvent {
    private final Block block;
    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block block, List<Block> blocks) {
        this.block = block;
        this.blocks = blocks;
    }

    public Block getBlock() {
        return block;
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
