/*
 * Routes block, entity, vehicle, chunk and piston events to the lag-machine handlers passed to the
 * constructor. Any handler except the protection sign handler may be null, and every call to those
 * handlers is guarded by a null check. Most handlers listen at HIGHEST priority and skip events
 * that are already cancelled. Piston events are cancelled here when one of four handlers, asked in
 * a fixed order, reports a match; the rest of the handlers receive the event and act on it
 * themselves.
 */
package ru.pelririx.hantilagmachines.listeners;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

import ru.pelririx.hantilagmachines.utils.handlers.BoatBubbleHandler;
import ru.pelririx.hantilagmachines.utils.handlers.GravityCobwebHandler;
import ru.pelririx.hantilagmachines.utils.handlers.LeverSpamHandler;
import ru.pelririx.hantilagmachines.utils.handlers.MinecartRailHandler;
import ru.pelririx.hantilagmachines.utils.handlers.MobChunkLimitHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonArmorStandHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonSlimeWallHandler;
import ru.pelririx.hantilagmachines.utils.handlers.ProtectionSignHandler;
import ru.pelririx.hantilagmachines.utils.handlers.RedstoneGridHandler;
import ru.pelririx.hantilagmachines.utils.handlers.SculkSensorHandler;
import ru.pelririx.hantilagmachines.utils.piston.PistonRapidHandler;

public final class LagMachineEventListener implements Listener {
    /**
     * Must not be null: it is the one handler dereferenced without a check, in onBlockBreak and
     * onInteract.
     */
    private final ProtectionSignHandler protectionSign;
    private final RedstoneGridHandler redstoneGrid;
    private final GravityCobwebHandler gravityCobweb;
    private final MinecartRailHandler minecartRail;
    private final BoatBubbleHandler boatBubble;
    private final MobChunkLimitHandler mobChunkLimit;
    private final PistonArmorStandHandler pistonArmorStand;
    private final PistonSlimeWallHandler pistonSlimeWall;
    private final PistonRapidHandler pistonRapid;
    private final LeverSpamHandler leverSpam;
    private final SculkSensorHandler sculkSensor;

    /**
     * Handlers are stored as given; passing null for any handler but protectionSign turns off
     * every dispatch to that feature.
     */
    public LagMachineEventListener(
        ProtectionSignHandler protectionSign,
        RedstoneGridHandler redstoneGrid,
        GravityCobwebHandler gravityCobweb,
        MinecartRailHandler minecartRail,
        BoatBubbleHandler boatBubble,
        MobChunkLimitHandler mobChunkLimit,
        PistonArmorStandHandler pistonArmorStand,
        PistonSlimeWallHandler pistonSlimeWall,
        PistonRapidHandler pistonRapid,
        LeverSpamHandler leverSpam,
        SculkSensorHandler sculkSensor
    ) {
        this.protectionSign = protectionSign;
        this.redstoneGrid = redstoneGrid;
        this.gravityCobweb = gravityCobweb;
        this.minecartRail = minecartRail;
        this.boatBubble = boatBubble;
        this.mobChunkLimit = mobChunkLimit;
        this.pistonArmorStand = pistonArmorStand;
        this.pistonSlimeWall = pistonSlimeWall;
        this.pistonRapid = pistonRapid;
        this.leverSpam = leverSpam;
        this.sculkSensor = sculkSensor;
    }

    /**
     * Each non-null handler runs in this order. ignoreCancelled is checked only once, before this
     * method is entered, so later handlers still receive the event after an earlier one cancels
     * it.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (this.minecartRail != null) {
            this.minecartRail.handleRailChange(event.getBlockPlaced());
        }
        if (this.redstoneGrid != null) {
            this.redstoneGrid.handleBlockPlace(event);
        }
        if (this.pistonArmorStand != null) {
            this.pistonArmorStand.handleBlockPlace(event);
        }
        if (this.pistonSlimeWall != null) {
            this.pistonSlimeWall.handleBlockPlace(event);
        }
        if (this.sculkSensor != null) {
            this.sculkSensor.handleBlockPlace(event);
        }
    }

    /**
     * The rail handler sees the broken block before the protection sign handler can cancel the
     * break, so it is told about breaks that may not happen.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (this.minecartRail != null) {
            this.minecartRail.handleRailChange(event.getBlock());
        }
        this.protectionSign.handleBlockBreak(event);
        if (this.gravityCobweb != null) {
            this.gravityCobweb.handleBlockBreak(event);
        }
    }

    /**
     * The protection sign handler runs first, and the rail, boat and lever handlers still receive
     * the event if it cancels.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        this.protectionSign.handleInteract(event);
        if (this.minecartRail != null) {
            this.minecartRail.handleMinecartPlace(event);
        }
        if (this.boatBubble != null) {
            this.boatBubble.handleBoatPlace(event);
        }
        if (this.leverSpam != null) {
            this.leverSpam.handleInteract(event);
        }
    }

    /**
     * The three type tests are separate ifs rather than else-if, so every matching test
     * dispatches, and the pattern variable passes the already cast Mob.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (this.mobChunkLimit != null && event.getEntity() instanceof Mob mob) {
            this.mobChunkLimit.handleSpawn(event, mob);
        }
        if (this.gravityCobweb != null && event.getEntity() instanceof FallingBlock) {
            this.gravityCobweb.handleEntitySpawn(event);
        }
        if (this.pistonArmorStand != null && event.getEntity() instanceof ArmorStand) {
            this.pistonArmorStand.handleArmorStandSpawn(event);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (this.boatBubble != null) {
            this.boatBubble.handleItemSpawn(event);
        }
    }

    /**
     * No ignoreCancelled here. The block and its type are read once and shared by both handlers
     * instead of being looked up again in each.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRedstone(BlockRedstoneEvent event) {
        Block block = event.getBlock();
        Material type = block.getType();
        if (this.redstoneGrid != null) {
            this.redstoneGrid.handleRedstone(event, block, type);
        }
        if (this.sculkSensor != null) {
            this.sculkSensor.handleRedstone(event, block, type);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (this.sculkSensor != null) {
            this.sculkSensor.handlePhysics(event);
        }
    }

    /**
     * Through else-if a vehicle goes to at most one handler; a minecart with the rail handler null
     * falls to the boat test and matches nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleCreate(VehicleCreateEvent event) {
        if (this.minecartRail != null && event.getVehicle() instanceof Minecart minecart) {
            this.minecartRail.handleVehicleCreate(event, minecart);
        } else if (this.boatBubble != null && event.getVehicle() instanceof Boat boat) {
            this.boatBubble.handleVehicleCreate(event, boat);
        }
    }

    /**
     * Together with onEntityRemove, a destroyed minecart or boat may reach handleEntityRemove
     * twice, once from each event.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        if (this.minecartRail != null && event.getVehicle() instanceof Minecart minecart) {
            this.minecartRail.handleEntityRemove(minecart);
        } else if (this.boatBubble != null && event.getVehicle() instanceof Boat boat) {
            this.boatBubble.handleEntityRemove(boat);
        }
    }

    /**
     * Default priority and no ignoreCancelled, so every entity added to a world is seen. The
     * vehicle branch and the mob check are independent, so the mob handler runs whatever the
     * vehicle branch did.
     */
    @EventHandler
    public void onEntityAdd(EntityAddToWorldEvent event) {
        if (this.minecartRail != null && event.getEntity() instanceof Minecart minecart) {
            this.minecartRail.handleEntityAdd(minecart);
        } else if (this.boatBubble != null && event.getEntity() instanceof Boat boat) {
            this.boatBubble.handleEntityAdd(boat);
        }

        if (this.mobChunkLimit != null && event.getEntity() instanceof Mob mob) {
            this.mobChunkLimit.handleEntityAdd(mob);
        }
    }

    /**
     * Mirrors onEntityAdd, so each tracker gets the removal matching the add it saw earlier.
     */
    @EventHandler
    public void onEntityRemove(EntityRemoveFromWorldEvent event) {
        if (this.minecartRail != null && event.getEntity() instanceof Minecart minecart) {
            this.minecartRail.handleEntityRemove(minecart);
        } else if (this.boatBubble != null && event.getEntity() instanceof Boat boat) {
            this.boatBubble.handleEntityRemove(boat);
        }

        if (this.mobChunkLimit != null && event.getEntity() instanceof Mob mob) {
            this.mobChunkLimit.handleEntityRemove(mob);
        }
    }

    /**
     * MONITOR priority runs after every other priority, so the mob handler sees the chunk after
     * all other listeners have acted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (this.mobChunkLimit != null) {
            this.mobChunkLimit.handleChunkUnload(event.getChunk());
        }
    }

    /**
     * The rail handler learns of the moved blocks before the cancel decision, so it is told even
     * when the push ends up cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (this.minecartRail != null) {
            this.minecartRail.handlePistonMovement(event.getBlocks());
        }
        if (handlePiston(event.getBlock(), event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * Same flow as onPistonExtend, using the blocks the retraction moves.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (this.minecartRail != null) {
            this.minecartRail.handlePistonMovement(event.getBlocks());
        }
        if (handlePiston(event.getBlock(), event.getBlocks())) {
            event.setCancelled(true);
        }
    }

    /**
     * The first handler to return true decides, and later ones are not asked; if the redstone grid
     * handler matches, pistonRapid never sees that piston event. pistonRapid gets only the piston
     * block, not the moved blocks. With all four handlers null the result is false and the event
     * goes through.
     */
    private boolean handlePiston(Block piston, List<Block> movedBlocks) {
        if (this.redstoneGrid != null && this.redstoneGrid.handlePiston(piston, movedBlocks)) {
            return true;
        }
        if (this.pistonRapid != null && this.pistonRapid.handlePiston(piston)) {
            return true;
        }
        if (this.pistonArmorStand != null && this.pistonArmorStand.handlePiston(piston, movedBlocks)) {
            return true;
        }
        return this.pistonSlimeWall != null && this.pistonSlimeWall.handlePiston(piston, movedBlocks);
    }
}
