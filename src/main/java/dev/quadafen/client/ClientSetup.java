/*
 * Client setup that must run with the mod event bus before its registration events fire. It
 * registers the key mappings and the atlas reload listener, sets the Names.hostCrown predicate,
 * and registers the static handler classes on the game event bus.
 */
package dev.quadafen.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.quadafen.client.ui.Atlas;
import dev.quadafen.names.Names;
import dev.quadafen.names.NamesClient;
import dev.quadafen.voice.VoiceClient;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class ClientSetup
{
	private ClientSetup() {}

	public static final KeyMapping OPEN = new KeyMapping("key.quadafen.open", InputConstants.Type.KEYSYM,
		GLFW.GLFW_KEY_I, "key.categories.quadafen");

	public static void init(IEventBus modBus)
	{
		modBus.addListener((RegisterKeyMappingsEvent e) ->
		{
			e.register(OPEN);
			e.register(VoiceClient.TALK);
			e.register(VoiceClient.MUTE);
			e.register(VoiceClient.BROADCAST);
		});
		modBus.addListener((RegisterClientReloadListenersEvent e) -> e.registerReloadListener(Atlas.RELOADER));

		// The crown is shown for the integrated server while it is being hosted.
		Names.hostCrown = s -> s == Minecraft.getInstance().getSingleplayerServer()
			&& NgClient.get().hosting.active();

		// Registering the class objects subscribes their static @SubscribeEvent methods.
		NeoForge.EVENT_BUS.register(ClientEvents.class);
		NeoForge.EVENT_BUS.register(NamesClient.class);
		NeoForge.EVENT_BUS.register(VoiceClient.class);
	}
}
