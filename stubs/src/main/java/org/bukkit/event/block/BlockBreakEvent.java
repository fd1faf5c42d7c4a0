// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.stub.CancellableEvent;

/**
 * Unlike Paper's event, this stub has no drop-item or experience settings.
 */
public class BlockBreakEvent extends CancellableEvent {
    private final Block block;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }
}
