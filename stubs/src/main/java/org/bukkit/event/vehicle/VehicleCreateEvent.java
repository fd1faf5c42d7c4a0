// Stand-in for the Paper server API, written for this project.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.stub.CancellableEvent;

public class VehicleCreateEvent extends CancellableEvent {
    private final Vehicle vehicle;

    public VehicleCreateEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
