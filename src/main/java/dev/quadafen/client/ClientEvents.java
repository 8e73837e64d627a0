/*
 * Client and integrated-server event handlers that drive the NgClient subsystems and add the mod's
 * buttons to vanilla menus. Each client tick connects once on the first tick, handles the open key
 * and ticks the joining, nest and gate parts. Every 20 ticks it also ticks hosting and joining and
 * reports a coarse play state. Logout, shutdown and disconnect events are passed on to joining,
 * nest and hosting. Screen init finds vanilla buttons by their translation key and places new
 * buttons beside them, or swaps them out.
 */
package dev.quadafen.client;

import dev.quadafen.client.ui.FriendsScreen;
import dev.quadafen.client.ui.HostScreen;
import dev.quadafen.client.ui.LeaveServerScreen;
import dev.quadafen.client.ui.NamesScreen;
import dev.quadafen.client.ui.PxButton;
import dev.quadafen.client.ui.VoiceScreen;
import dev.quadafen.names.NamesClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ClientEvents
{
	private ClientEvents() {}

	/**
	 * Set on the first tick, so that connect and DevAutoTest.startIfRequested run only once per
	 * game run.
	 */
	private static boolean started;
	private static int ticks;
	/**
	 * The last state whose send succeeded. It starts empty, so the first computed state always
	 * differs from it and gets sent.
	 */
	private static String lastState = "";

	@SubscribeEvent
	public static void onTick(ClientTickEvent.Post e)
	{
		Minecraft mc = Minecraft.getInstance();
		NgClient ng = NgClient.get();
		if (!started) { started = true; ng.connect(); DevAutoTest.startIfRequested(); }

		// Drains every queued press of the open key. Presses made while any screen is open are
		// used up without opening anything.
		while (ClientSetup.OPEN.consumeClick())
			if (mc.screen == null) mc.setScreen(new FriendsScreen(null));

		// Runs when ticks is 0, 10, 20 and so on, which is every tenth tick, before the counter
		// moves on.
		if (ticks % 10 == 0) ng.joining.kickStuckRead(mc.screen);
		ng.nest.tick();
		ng.tickGate();

		// The pre-increment makes this true on the 20th, 40th and later calls, which is about once
		// a second at the usual 20 ticks per second.
		if (++ticks % 20 == 0)
		{
			ng.hosting.tick();
			ng.joining.tick();
			// Hosting is checked before single because a hosted world also has an integrated
			// server. A remote server counts as "joined" only when joining reports that it was
			// reached through quadafen.
			String state = ng.hosting.active() ? "hosting"
				: mc.hasSingleplayerServer() ? "single"
				: mc.getCurrentServer() != null ? (ng.joining.viaQuadafen() ? "joined" : "multiplayer")
				: "menu";
			// Sends on a change, or every 600 ticks (every 30th pass) as a repeat. lastState is
			// updated only when send returns true, so a failed send is tried again on the next
			// pass.
			if (!state.equals(lastState) || ticks % 600 == 0)
				if (ng.send("status", m -> m.addProperty("state", state))) lastState = state;
		}
		DevAutoTest.tick();
	}

	@SubscribeEvent
	public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e)
	{
		NgClient ng = NgClient.get();
		ng.joining.left();
		ng.nest.onLoggingOut();
		ng.hosting.worldGone();
	}

	@SubscribeEvent public static void onShuttingDown(GameShuttingDownEvent e) { NgClient.get().nest.onGameStopping(); }

	@SubscribeEvent
	public static void onScreenOpening(ScreenEvent.Opening e)
	{
		if (e.getNewScreen() instanceof DisconnectedScreen)
		{
			Screen wait = NgClient.get().joining.takeOverDisconnect(e.getNewScreen());
			if (wait != null) e.setNewScreen(wait);
		}
	}

	@SubscribeEvent
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e)
	{
		if (e.getEntity() instanceof ServerPlayer p && p.server == Minecraft.getInstance().getSingleplayerServer())
			NestPerms.onJoin(p);
	}

	@SubscribeEvent
	public static void onScreenInit(ScreenEvent.Init.Post e)
	{
		Screen screen = e.getScreen();
		Minecraft mc = Minecraft.getInstance();
		// Puts the friends icon 4 px right of the multiplayer button. Without that button it falls
		// back to width/2 + 104 and height/4 + 72; for a width of 427 that gives x = 317.
		if (screen instanceof TitleScreen)
		{
			AbstractWidget multi = find(e.getListenersList(), "menu.multiplayer");
			int x = multi != null ? multi.getX() + multi.getWidth() + 4 : screen.width / 2 + 104;
			int y = multi != null ? multi.getY() : screen.height / 4 + 72;
			e.addListener(PxButton.icon(x, y, "icon_logo", Component.translatable("quadafen.button.friends"),
				b -> mc.setScreen(new FriendsScreen(screen))).badge(FriendsScreen::badgeCount));
		}
		else if (screen instanceof PauseScreen && find(e.getListenersList(), "menu.returnToGame") != null)
		{
			// The branch is entered only when the return-to-game button exists. The names button
			// goes 24 px to its left, a 20 px icon plus a 4 px gap.
			AbstractWidget backBtn = find(e.getListenersList(), "menu.returnToGame");
			if (backBtn != null && NamesClient.available())
				e.addListener(PxButton.icon(backBtn.getX() - 24, backBtn.getY(), "icon_crown",
					Component.translatable("quadafen.names.button"), b -> mc.setScreen(new NamesScreen(screen))));
			if (backBtn != null)
				e.addListener(PxButton.icon(backBtn.getX() + backBtn.getWidth() + 4, backBtn.getY(), "icon_mic",
					Component.translatable("quadafen.voice.button"), b -> mc.setScreen(new VoiceScreen(screen))));
			AbstractWidget quit = find(e.getListenersList(), "menu.returnToMenu");
			// The quit button is replaced by one with the same label and bounds that opens
			// LeaveServerScreen. This happens only while the nest is hosting and hosting has at
			// least one guest.
			if (quit != null && NgClient.get().nest.hosting() && !NgClient.get().hosting.guests().isEmpty())
			{
				e.removeListener(quit);
				e.addListener(Button.builder(quit.getMessage(), b -> mc.setScreen(new LeaveServerScreen(screen)))
					.bounds(quit.getX(), quit.getY(), quit.getWidth(), quit.getHeight()).build());
			}

			if (mc.hasSingleplayerServer())
			{
				AbstractWidget lan = find(e.getListenersList(), "menu.shareToLan");
				boolean hosting = NgClient.get().hosting.active();
				Component label = Component.translatable(hosting ? "quadafen.button.hosting"
					: "quadafen.button.play_with_friends");
				if (lan != null)
				{
					// The LAN button gives way to a host button with the same bounds, lit while
					// hosting, plus a friends icon 4 px to its right.
					e.removeListener(lan);
					e.addListener(PxButton.of(lan.getX(), lan.getY(), lan.getWidth(), lan.getHeight(),
						label, hosting, b -> mc.setScreen(new HostScreen(screen))));
					e.addListener(PxButton.icon(lan.getX() + lan.getWidth() + 4, lan.getY(), "icon_friends",
						Component.translatable("quadafen.button.friends"),
						b -> mc.setScreen(new FriendsScreen(screen))).badge(FriendsScreen::badgeCount));
				}
				else
				{
					// With no LAN button, the pair goes 24 px above return-to-game. The host
					// button is w − 24 wide and the 20 px icon starts at x + w − 20; for w = 204
					// that is a 180 px button and an icon at x + 184.
					AbstractWidget back = find(e.getListenersList(), "menu.returnToGame");
					int w = back != null ? back.getWidth() : 204;
					int x = back != null ? back.getX() : screen.width / 2 - 102;
					int y = back != null ? back.getY() - 24 : 4;
					e.addListener(PxButton.of(x, y, w - 24, 20, label, false,
						b -> mc.setScreen(new HostScreen(screen))).icon("icon_logo"));
					e.addListener(PxButton.icon(x + w - 20, y, "icon_friends",
						Component.translatable("quadafen.button.friends"),
						b -> mc.setScreen(new FriendsScreen(screen))).badge(FriendsScreen::badgeCount));
				}
			}
			else
			{
				// On a remote server the friends icon sits 24 px left of the options button, or at
				// (4, 4) when that button is missing.
				AbstractWidget anchor = find(e.getListenersList(), "menu.options");
				int x = anchor != null ? anchor.getX() - 24 : 4;
				int y = anchor != null ? anchor.getY() : 4;
				e.addListener(PxButton.icon(x, y, "icon_friends", Component.translatable("quadafen.button.friends"),
					b -> mc.setScreen(new FriendsScreen(screen))).badge(FriendsScreen::badgeCount));
			}
		}
	}

	/**
	 * Returns the first Button whose message is a translatable component with this key, or null.
	 * Buttons with literal text never match.
	 */
	private static AbstractWidget find(List<GuiEventListener> list, String key)
	{
		for (GuiEventListener l : list)
			if (l instanceof Button b && b.getMessage().getContents() instanceof TranslatableContents t
				&& t.getKey().equals(key))
				return b;
		return null;
	}
}
