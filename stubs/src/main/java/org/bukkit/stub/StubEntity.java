// Stand-in for the Paper server, written for this project: one entity class, with a subclass per kind so that the kind's interface holds.
package org.bukkit.stub;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import org.bukkit.Location;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class StubEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    final int id = NEXT_ID.getAndIncrement();
    final UUID uuid = UUID.randomUUID();
    EntityType type;
    Location location;
    StubChunk chunk;
    int ticksLived;
    boolean dead;
    BlockData blockData;
    ItemStack item;

    // Minecarts and boats by name, the other kinds by type; every other type is a mob
    static StubEntity of(EntityType type) {
        String name = type.name();
        StubEntity entity = name.endsWith("MINECART") ? new CartEntity()
                : name.endsWith("_BOAT") || name.endsWith("_RAFT") ? new BoatEntity()
                : switch (type) {
                    case ARMOR_STAND -> new StandEntity();
                    case FALLING_BLOCK -> new FallingEntity();
                    case ITEM -> new ItemEntity();
                    case PLAYER -> throw new IllegalArgumentException("players join, they are not spawned");
                    default -> new MobEntity();
                };
        entity.type = type;
        return entity;
    }

    static boolean vehicle(String name) {
        return name.endsWith("MINECART") || name.endsWith("_BOAT") || name.endsWith("_RAFT");
    }

    @Override
    public int getEntityId() {
        return id;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return getLocation(new Location(null, 0, 0, 0, location.getYaw(), location.getPitch()));
    }

    /**
     * Yaw and pitch of the target are left as they were, unlike Bukkit, which copies the entity's
     * facing into the given location too.
     */
    @Override
    public Location getLocation(Location target) {
        target.setWorld(location.getWorld());
        target.setX(location.getX());
        target.setY(location.getY());
        target.setZ(location.getZ());
        return target;
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /**
     * The velocity is always zero in this stub, since entities here never move.
     */
    @Override
    public Vector getVelocity() {
        return new Vector(0, 0, 0);
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    // Marks it dead and takes it out of its chunk; one not yet added to the world never gets there
    @Override
    public void remove() {
        if (dead) {
            return;
        }
        dead = true;
        if (chunk != null) {
            chunk.entities.remove(this);
            StubServer.get().fire(new EntityRemoveFromWorldEvent(this));
        }
    }

    public BlockData getBlockData() {
        return blockData;
    }

    /**
     * The flag is ignored in this stub, unlike Bukkit, where it decides whether the falling block
     * drops an item.
     */
    public void setDropItem(boolean drop) {
    }

    public ItemStack getItemStack() {
        return item;
    }

    public boolean isMarker() {
        return false;
    }

    static final class CartEntity extends StubEntity implements Minecart {
    }

    static final class BoatEntity extends StubEntity implements Boat {
    }

    static final class StandEntity extends StubEntity implements ArmorStand {
    }

    static final class FallingEntity extends StubEntity implements FallingBlock {
    }

    static final class ItemEntity extends StubEntity implements Item {
    }

    static final class MobEntity extends StubEntity implements Mob {
    }

    // A player: op holds every permission; messages go to the console output
    static final class PlayerEntity extends StubEntity implements Player {
        final String name;
        boolean op;

        PlayerEntity(String name) {
            this.name = name;
            this.type = EntityType.PLAYER;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isOnline() {
            return true;
        }

        /**
         * Any permission is answered by op alone, so a non-op player lacks even the permissions
         * that Bukkit grants by default.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(String message) {
            StubServer.get().out("[" + name + "] " + message);
        }
    }
}
