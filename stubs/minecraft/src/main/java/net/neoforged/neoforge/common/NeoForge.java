// Stand-in of NeoForge's NeoForge: the game event bus (the real bus; mod-bus events refused).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type))
            throw new IllegalArgumentException(type + " belongs on a mod bus, not the game bus");
    }).build();

    private NeoForge() {}
}
