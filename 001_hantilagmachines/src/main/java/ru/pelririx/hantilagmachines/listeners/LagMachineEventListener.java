/*
 * Routes Bukkit block, player, entity and vehicle events to a fixed set of anti-lag handlers, each
 * injected through the constructor. Every handler except the protection-sign one may be null, and
 * a null handler is skipped, so a feature is switched off by passing null. Most events are just
 * forwarded to each present handler in a fixed order. The two piston events differ: the listener
 * asks the piston handlers for a verdict and cancels the move itself when one of them says so.
 */
package ru.pelririx.hantilagmachines.listeners;

import java.util.List;

import org.bukkit.block.Block;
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
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleCreateEvent;
import org.bukkit.event.vehicle.VehicleUpdateEvent;

import ru.pelririx.hantilagmachines.utils.handlers.GravityCobwebHandler;
import ru.pelririx.hantilagmachines.utils.handlers.LeverSpamHandler;
import ru.pelririx.hantilagmachines.utils.handlers.MinecartRailHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonArmorStandHandler;
import ru.pelririx.hantilagmachines.utils.handlers.PistonSlimeWallHandler;
import ru.pelririx.hantilagmachines.utils.handlers.ProtectionSignHandler;
import ru.pelririx.hantilagmachines.utils.handlers.RedstoneGridHandler;
import ru.pelririx.hantilagmachines.utils.handlers.SculkSensorHandler;
import ru.pelririx.hantilagmachines.utils.piston.PistonRapidHandler;

public final class LagMachineEventListener implements Listener {
	
	private final ProtectionSignHandler protectionSign;
	private final RedstoneGridHandler redstoneGrid;
	private final GravityCobwebHandler gravityCobweb;
	private final MinecartRailHandler minecartRail;
	private final PistonArmorStandHandler pistonArmorStand;
	private final PistonSlimeWallHandler pistonSlimeWall;
	private final PistonRapidHandler pistonRapid;
	private final LeverSpamHandler leverSpam;
	private final SculkSensorHandler sculkSensor;
	
	/**
	 * protectionSign is later called without a null check, so it must be non-null; any of the
	 * other eight arguments may be null.
	 */
	public LagMachineEventListener(ProtectionSignHandler protectionSign, RedstoneGridHandler redstoneGrid, GravityCobwebHandler gravityCobweb,
								   MinecartRailHandler minecartRail, PistonArmorStandHandler pistonArmorStand, PistonSlimeWallHandler pistonSlimeWall,
								   PistonRapidHandler pistonRapid, LeverSpamHandler leverSpam, SculkSensorHandler sculkSensor) {
		this.protectionSign = protectionSign;
		this.redstoneGrid = redstoneGrid;
		this.gravityCobweb = gravityCobweb;
		this.minecartRail = minecartRail;
		this.pistonArmorStand = pistonArmorStand;
		this.pistonSlimeWall = pistonSlimeWall;
		this.pistonRapid = pistonRapid;
		this.leverSpam = leverSpam;
		this.sculkSensor = sculkSensor;
	}
	
	/**
	 * HIGHEST priority makes these handlers run after lower-priority listeners. ignoreCancelled
	 * means an event already cancelled by such a listener never reaches them.
	 */
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockPlace(BlockPlaceEvent event) {
		// Handlers run in the order written and share the same event object, so a handler can see
		// changes made by the ones before it.
		if (redstoneGrid != null) {
			redstoneGrid.handleBlockPlace(event);
		}
		if (pistonArmorStand != null) {
			pistonArmorStand.handleBlockPlace(event);
		}
		if (pistonSlimeWall != null) {
			pistonSlimeWall.handleBlockPlace(event);
		}
		if (sculkSensor != null) {
			sculkSensor.handleBlockPlace(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onBlockBreak(BlockBreakEvent event) {
		// Runs before the cobweb handler, which then still gets the event in the same call.
		protectionSign.handleBlockBreak(event);
		if (gravityCobweb != null) {
			gravityCobweb.handleBlockBreak(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onInteract(PlayerInteractEvent event) {
		protectionSign.handleInteract(event);
		if (minecartRail != null) {
			minecartRail.handleMinecartPlace(event);
		}
		if (leverSpam != null) {
			leverSpam.handleInteract(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onEntitySpawn(EntitySpawnEvent event) {
		if (gravityCobweb != null) {
			gravityCobweb.handleEntitySpawn(event);
		}
		if (pistonArmorStand != null) {
			pistonArmorStand.handleArmorStandSpawn(event);
		}
	}
	
	/**
	 * Declared without ignoreCancelled, so the redstone handlers see every firing of this event.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onRedstone(BlockRedstoneEvent event) {
		if (redstoneGrid != null) {
			redstoneGrid.handleRedstone(event);
		}
		if (sculkSensor != null) {
			sculkSensor.handleRedstone(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPhysics(BlockPhysicsEvent event) {
		if (sculkSensor != null) {
			sculkSensor.handlePhysics(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onVehicleCreate(VehicleCreateEvent event) {
		if (minecartRail != null) {
			minecartRail.handleVehicleCreate(event);
		}
	}
	
	/**
	 * Also lacks ignoreCancelled, so every firing of the vehicle update event reaches the minecart
	 * handler.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onVehicleUpdate(VehicleUpdateEvent event) {
		if (minecartRail != null) {
			minecartRail.handleVehicleUpdate(event);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPistonExtend(BlockPistonExtendEvent event) {
		// The handlers only return a verdict; the listener does the cancelling itself.
		if (handlePiston(event.getBlock(), event.getBlocks())) {
			event.setCancelled(true);
		}
	}
	
	@EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
	public void onPistonRetract(BlockPistonRetractEvent event) {
		if (handlePiston(event.getBlock(), event.getBlocks())) {
			event.setCancelled(true);
		}
	}
	
	/**
	 * Returns true when the piston move should be cancelled. The checks short-circuit in a fixed
	 * order: rapid firing, then armor stand, then slime wall. If the rapid handler returns true,
	 * the other two are never called for that event. Only the slime-wall check receives the list
	 * of moved blocks.
	 */
	private boolean handlePiston(Block piston, List<Block> movedBlocks) {
		if (pistonRapid != null && pistonRapid.handlePiston(piston)) {
			return true;
		}
		if (pistonArmorStand != null && pistonArmorStand.handlePiston(piston)) {
			return true;
		}
		// False when the slime-wall handler is absent and neither earlier check fired.
		return pistonSlimeWall != null && pistonSlimeWall.handlePiston(piston, movedBlocks);
	}
}
