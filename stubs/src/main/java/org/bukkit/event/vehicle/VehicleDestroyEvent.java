// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;

public class VehicleDestroyEvent {
    private final Vehicle vehicle;

    public VehicleDestroyEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
