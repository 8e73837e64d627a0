// Stand-in of NeoForge's GameShuttingDownEvent: the game is about to exit.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {}
