package dev.quadafen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.quadafen.Quadafen;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Tunnel;
import dev.quadafen.common.perm.OpsPlan;
import dev.quadafen.mixin.PlayerListAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * "You're the host" state: whether this client's SP world is open, its code,
 * visibility/max/requests, and the asks + links for guests knocking.
 */
public final class Hosting {
	private final NgClient client;

	private boolean active;
	/**
	 * The LAN port the world is published on (guest connections land here).
	 */
	private int lanPort = -1;
	private String worldId;
	private String code;
	private Visibility visibility = Visibility.FRIENDS;
	private String group;
	private int max = 8;
	private boolean requests = true;
	private GameType gameType = GameType.SURVIVAL;
	private boolean cheats;
	private final List<JsonObject> asks = new ArrayList<>();
	/** peer uuid → path kind */
	private final Map<String, Tunnel.Path> paths = new LinkedHashMap<>();
	private List<String> lastPlayers = List.of();

	/**
	 * Set while {@link #open} publishes the world itself.
	 */
	public static volatile boolean loopbackPublish;
	
	/**
	 * The nest being hosted, or null for a normal world open.
	 */
	public String nestId;
	/**
	 * UUID → granted permission level.
	 */
	private final Map<String, Integer> grants = new LinkedHashMap<>();
	
	Hosting(NgClient client) {
		this.client = client;
	}
	
	public boolean active() {
		return active;
	}
	
	/**
	 * The live LAN port, or -1 when we're not hosting.
	 */
	public int lanPort() {
		// The field keeps its port after stop(); only worldGone() resets it. This getter hides it
		// while inactive.
		return active ? lanPort : -1;
	}
	
	public String code() {
		return code;
	}
	
	public Visibility visibility() {
		return visibility;
	}
	
	@org.jetbrains.annotations.Nullable
	public String group() {
		return group;
	}
	
	public int max() {
		return max;
	}
	
	public boolean requests() {
		return requests;
	}
	
	public GameType gameType() {
		return gameType;
	}
	
	public boolean cheats() {
		return cheats;
	}
	
	/**
	 * Returns the live list, so callers see and change the pending asks directly.
	 */
	public List<JsonObject> asks() {
		return asks;
	}
	
	/**
	 * The permission levels granted in the open world.
	 */
	public Map<String, Integer> grants() {
		return grants;
	}
	
	/**
	 * Grant or revoke a level (0 = off). For a hosted nest the grant is sent to
	 * the service, and only when this client owns the nest; otherwise it is
	 * written to the open world's grant file.
	 */
	public boolean grant(UUID uuid, int level) {
		// From here on, the normalized level is what gets stored or sent, not the raw argument.
		var normalized = OpsPlan.level(level);
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null || !active) return false;
		if (this.nestId != null) {
			// a hosted nest: only its owner may grant, via nest_update
			var me = client.myUuid();
			var v = client.nestAnywhere(this.nestId);
			var owner = v == null ? null : Wire.obj(v, "owner");
			// Refused when the nest is unknown, has no owner, or is owned by someone else.
			if (owner == null || !me.equals(Wire.str(owner, "uuid", ""))) return false;
			// Copied into a local so the message names the nest that was checked above.
			var hid = this.nestId;
			client.send("nest_update", m -> {
				m.addProperty("nest", hid);
				if (client.supports("grants")) {
					m.add("grant", grantObject(uuid.toString(), normalized));
				} else {
					// without "grants" support: the admin on/off toggle
					var a = new JsonObject();
					a.addProperty("uuid", uuid.toString());
					a.addProperty("on", normalized > 0);
					if (normalized > 0) a.addProperty("level", normalized);
					m.add("admin", a);
				}
			});
			// For a nest, the local grants map is not touched; only the service is told.
			return true;
		}
		if (normalized > 0) grants.put(uuid.toString(), normalized);
		else grants.remove(uuid.toString());
		OpsPlan.writeGrants(NestPerms.worldDir(server), grants);
		NestPerms.recompute();
		client.changed();
		return true;
	}
	
	/**
	 * A single grant in its wire shape.
	 */
	public static JsonObject grantObject(String uuid, int level) {
		var g = new JsonObject();
		g.addProperty("uuid", uuid);
		g.addProperty("level", level);
		return g;
	}
	
	/**
	 * The route a friend's peer took to our tunnel, if they got it.
	 */
	public Tunnel.Path pathOf(UUID uuid) {
		return paths.get(uuid.toString());
	}
	
	/**
	 * Publish the current SP world and open it.
	 */
	public boolean open(Visibility v, GameType mode, boolean cheats, int max, boolean requests) {
		return open(v, null, mode, cheats, max, requests);
	}
	
	public boolean open(Visibility v, @org.jetbrains.annotations.Nullable String group, GameType mode, boolean cheats, int max, boolean requests) {
		var mc = Minecraft.getInstance();
		var server = mc.getSingleplayerServer();
		if (server == null) return false;
		// publish on a free port, or reuse the port of an already published world
		if (!server.isPublished()) {
			var port = HttpUtil.getAvailablePort();
			// Set only for the duration of publishServer. The finally block clears it even if
			// publishing throws.
			loopbackPublish = true;
			boolean published;
			try {
				published = server.publishServer(mode, false, port);
			} finally {
				loopbackPublish = false;
			}
			if (!published) return false;
			// outside production, guests are not authenticated
			if (!FMLEnvironment.production) {
				server.setUsesAuthentication(false);
			}
			// The port is recorded only after a successful publish, so a failed open leaves the
			// previous value in place.
			lanPort = port;
		} else {
			lanPort = server.getPort();
		}
		this.visibility = v;
		// A group is kept only with GROUP visibility, and cleared otherwise.
		this.group = v == Visibility.GROUP ? group : null;
		gameType = mode;
		this.cheats = cheats;
		this.max = max;
		this.requests = requests;
		// the player list's own limit follows ours
		applyMax(server);
		active = true;
		refreshCrown();
		// The code stays null until the service answers and onOpened fills it in.
		code = null;
		// commands are not handed to every player
		server.execute(() -> server.getPlayerList().setAllowCommandsForAllPlayers(false));
		// Grants from a previous open are dropped, so a nest never inherits a world's grant file.
		grants.clear();
		// a normal world loads its grants from its folder; a nest starts with none
		if (this.nestId == null) grants.putAll(OpsPlan.readGrants(NestPerms.worldDir(server)));
		NestPerms.recompute();
		sendOpen();
		client.changed();
		return true;
	}
	
	private void sendOpen() {
		var mc = Minecraft.getInstance();
		var server = mc.getSingleplayerServer();
		// "World" is used when there is no singleplayer server to name.
		var name = server == null ? "World" : server.getWorldData().getLevelName();
		client.send("world_open", m -> {
			m.addProperty("name", name);
			m.addProperty("mode", gameType.getName());
			m.addProperty("visibility", visibility.id());
			// The group is sent only with GROUP visibility and when one was given.
			if (visibility == Visibility.GROUP && group != null) m.addProperty("group", group);
			m.addProperty("max", max);
			m.addProperty("requests", requests);
			m.addProperty("game", SharedConstants.getCurrentVersion().getName());
			m.add("mods", Wire.array(modList()));
			m.add("players", players());
			if (nestId != null) m.addProperty("nest", nestId);
		});
	}
	
	/**
	 * Re-announce the open world's current state.
	 */
	public void resendOpen() {
		if (active && Minecraft.getInstance().getSingleplayerServer() != null)
			sendOpen();
	}
	
	/**
	 * Loaded mods as sorted "id@version" entries.
	 */
	public static List<String> modList() {
		var out = new ArrayList<String>();
		ModList.get().getMods().forEach(m -> out.add(m.getModId() + "@" + m.getVersion()));
		// Sorted, so the list is the same for the same mods regardless of load order.
		out.sort(String::compareTo);
		return out;
	}
	
	/**
	 * After a reconnect: a hosted nest is reclaimed, any other open world is
	 * announced again; without a server the hosting stops.
	 */
	void resendAfterReconnect() {
		if (!active || Minecraft.getInstance().getSingleplayerServer() == null) {
			if (active) stop(false);
			return;
		}
		// A hosted nest is reclaimed instead of being reopened as a plain world.
		if (nestId != null && client.nest.hosting()) client.nest.reclaim();
		else sendOpen();
	}
	
	void onOpened(JsonObject m) {
		worldId = Wire.str(m, "world");
		code = Wire.str(m, "code");
		// An unrecognised visibility from the service keeps the current one.
		visibility = Visibility.of(Wire.str(m, "visibility"), visibility);
		group = visibility == Visibility.GROUP ? Wire.str(m, "group", group) : null;
		client.changed();
	}
	
	public void setVisibility(Visibility v) {
		setVisibility(v, null);
	}
	
	public void setVisibility(Visibility v, @org.jetbrains.annotations.Nullable String group) {
		visibility = v;
		this.group = v == Visibility.GROUP ? group : null;
		client.send("world_update", m -> {
			m.addProperty("visibility", v.id());
			if (v == Visibility.GROUP && group != null) m.addProperty("group", group);
		});
		client.changed();
	}
	
	public void setMax(int n) {
		max = n;
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server != null) applyMax(server);
		client.send("world_update", m -> m.addProperty("max", n));
	}
	
	/**
	 * Sets the player list's max players to our limit, on the server thread.
	 */
	private void applyMax(IntegratedServer server) {
		// max is read now, so the queued task applies the value from this call, not a later one.
		int limit = max;
		server.execute(() -> ((PlayerListAccessor) server.getPlayerList()).quadafen$setMaxPlayers(limit));
	}
	
	/**
	 * The player list's max players, or -1 without a server.
	 */
	public int vanillaMaxPlayers() {
		var server = Minecraft.getInstance().getSingleplayerServer();
		return server == null ? -1 : server.getPlayerList().getMaxPlayers();
	}
	
	public void setRequests(boolean on) {
		requests = on;
		client.send("world_update", m -> m.addProperty("requests", on));
	}
	
	public void newCode() {
		client.send("world_update", m -> m.addProperty("newCode", true));
	}
	
	public void invite(String uuid) {
		client.send("invite", m -> m.addProperty("uuid", uuid));
		Notifications.toast(Component.translatable("quadafen.toast.invite_sent"), null, "icon_invite");
	}
	
	/**
	 * Refreshes the world owner's tab-list name.
	 */
	private void refreshCrown() {
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null) return;
		server.execute(() -> {
			// Snapshot of the players, so the loop does not walk the live list.
			for (var p : List.copyOf(server.getPlayerList().getPlayers())) if (server.isSingleplayerOwner(p.getGameProfile())) p.refreshTabListName();
		});
	}
	
	public void stop(boolean kickGuests) {
		if (!active) return;
		// Cleared before refreshCrown, matching open(), which sets active before refreshing.
		active = false;
		refreshCrown();
		nestId = null;
		NestPerms.clear();
		client.send("world_close", null);
		// There may be no session manager. Live links stay: each ends once its guest's kick is carried.
		if (client.sessions() != null) client.sessions().cancelPending();
		asks.clear();
		paths.clear();
		// Reset so the first tick of the next open always announces the roster.
		lastPlayers = List.of();
		if (kickGuests) {
			var server = Minecraft.getInstance().getSingleplayerServer();
			if (server != null) server.execute(() -> {
				// Snapshot, because disconnecting players changes the live list during the loop.
				for (var p : List.copyOf(server.getPlayerList().getPlayers()))
					if (!server.isSingleplayerOwner(p.getGameProfile()))
						p.connection.disconnect(Component.translatable("quadafen.kick.closed"));
			});
		}
		client.changed();
	}
	
	/**
	 * The world is gone: stop hosting it and forget its LAN port.
	 */
	public void worldGone() {
		if (active) stop(false);
		lanPort = -1;
	}
	
	void onAsk(JsonObject ask) {
		var via = Wire.str(ask, "via", "");
		if (!active) {
			answer(ask, false, "gone");
			return;
		}
		// Full when the joining guest would push the total, owner included, past max. With max 8
		// and 6 guests, 6+1=7 is under 8, so the ask is allowed and the world reaches 8 players.
		// With 7 guests, 8 >= 8, so it is refused.
		if (guestCount() + 1 >= max) {
			answer(ask, false, "full");
			return;
		}
		if ("request".equals(via)) {
			// dedupe by uuid — a reconnect spam shouldn't stack asks
			asks.removeIf(a -> Wire.str(a, "uuid", "").equals(Wire.str(ask, "uuid", "")));
			asks.add(ask);
			Notifications.joinRequest(Wire.str(ask, "name", "?"));
			client.changed();
		} else {
			// any other route is admitted straight away
			answer(ask, true, null);
		}
	}
	
	/**
	 * Answer a pending join request.
	 */
	public void answer(JsonObject ask, boolean accept, String reason) {
		// Harmless when the ask was never queued, as in the direct refusals from onAsk.
		asks.remove(ask);
		client.send("join_answer", m -> {
			m.addProperty("req", Wire.str(ask, "req", ""));
			m.addProperty("accept", accept);
			if (reason != null) m.addProperty("reason", reason);
		});
		client.changed();
	}
	
	void onLinked(JsonObject peer, Tunnel.Path path) {
		// A peer without a uuid is stored under "".
		paths.put(Wire.str(peer, "uuid", ""), path);
		Quadafen.LOG.info("Quadafen: {} linked ({})", Wire.str(peer, "name", "?"), path.id());
		client.changed();
	}
	
	/**
	 * Non-owner players currently on our integrated server.
	 */
	private int guestCount() {
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null) return 0;
		int n = 0;
		// guests are exactly the players who aren't the owner's SP profile
		for (var p : server.getPlayerList().getPlayers())
			if (!server.isSingleplayerOwner(p.getGameProfile())) n++;
		return n;
	}
	
	private JsonArray players() {
		var a = new JsonArray();
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null) return a;
		for (var p : server.getPlayerList().getPlayers()) {
			if (server.isSingleplayerOwner(p.getGameProfile())) continue;
			var o = new JsonObject();
			o.addProperty("uuid", p.getUUID().toString());
			o.addProperty("name", p.getGameProfile().getName());
			a.add(o);
		}
		return a;
	}
	
	/**
	 * Diff the roster periodically and announce changes.
	 */
	void tick() {
		if (!active) return;
		var now = players();
		var names = new ArrayList<String>();
		// The uuids are compared in list order, so a reordered roster also counts as a change.
		now.forEach(e -> names.add(e.getAsJsonObject().get("uuid").getAsString()));
		// world_update is sent only when the roster differs from the last one announced.
		if (!names.equals(lastPlayers)) {
			lastPlayers = names;
			client.send("world_update", m -> m.add("players", now));
			client.changed();
		}
	}
	
	/**
	 * The actual guest players (for the host control panel).
	 */
	public List<ServerPlayer> guests() {
		var server = Minecraft.getInstance().getSingleplayerServer();
		var out = new ArrayList<ServerPlayer>();
		if (server == null) return out;
		for (var p : server.getPlayerList().getPlayers())
			if (!server.isSingleplayerOwner(p.getGameProfile())) out.add(p);
		return out;
	}
	
	/**
	 * Drop a guest. {@code block} additionally sends a block for them.
	 */
	public void kick(UUID uuid, boolean block) {
		var server = Minecraft.getInstance().getSingleplayerServer();
		if (server == null) return;
		if (block) {
			var p = server.getPlayerList().getPlayer(uuid);
			// The name is read here, before the kick. For a player who is not online it is null,
			// and the block goes out without a name.
			var name = p == null ? null : p.getGameProfile().getName();
			client.send("block", m -> {
				m.addProperty("uuid", uuid.toString());
				if (name != null) m.addProperty("name", name);
			});
		}
		// The disconnect runs on the server thread. An offline uuid only gets the block.
		server.execute(() -> {
			var p = server.getPlayerList().getPlayer(uuid);
			if (p != null) p.connection.disconnect(Component.translatable(block ? "quadafen.kick.blocked" : "quadafen.kick.kicked"));
		});
	}
}
