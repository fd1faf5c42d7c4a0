// Stand-in for the Paper server, written for this project: the cancel flag that the cancellable events share.
package org.bukkit.stub;

public abstract class CancellableEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
