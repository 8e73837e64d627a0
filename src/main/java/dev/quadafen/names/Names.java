package dev.quadafen.names;

import com.mojang.authlib.GameProfile;

import dev.quadafen.common.perm.NameRules;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Player customisation: a nickname, a colour, a prefix and a title per player.
 *
 * <p>The server stamps the styled name onto the live player through
 * {@link PlayerEvent.NameFormat} and {@link PlayerEvent.TabListNameFormat};
 * {@link #apply} refreshes both after a change, and {@link #onLogin} refreshes them the
 * moment a player appears.
 *
 * <h3>Network</h3>
 * {@link Sync} pushes the whole table (plus whether the receiver may edit others) to the
 * client after any change, on login, or on {@link Ask}. {@link Edit} is the client's
 * change request.
 */
public final class Names {

    private Names() {}

    /** The client's cached name table. */
    public static volatile Map<UUID, NameStyle> clientTable = Map.of();

    /**
     * Server-side {@code uuid → username} map of further known players, checked so a nickname
     * cannot shadow their names either. Empty by default.
     */
    public static volatile java.util.function.Supplier<Map<String, String>> extraKnown =
            Map::of;

    /**
     * Whether the <em>local</em> player may edit other people's style, as last reported by
     * {@link Sync}. Purely cosmetic: the server re-checks the real rule on {@link Edit}.
     */
    public static volatile boolean clientCanEditOthers;

    /** Registers the s2c {@link Sync}, the c2s {@link Edit}, and the {@link Ask} fetch. */
    public static void init(IEventBus modBus) {
        // optional() lets the connection proceed when the other side lacks these channels. The
        // version "1" string must change whenever any payload layout changes.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1").optional()
                .playToClient(Sync.TYPE, Sync.CODEC, Names::onSync)
                .playToServer(Edit.TYPE, Edit.CODEC, Names::onEdit)
                .playToServer(Ask.TYPE, Ask.CODEC, Names::onAsk));
        // Registers the static @SubscribeEvent handlers below on the game bus.
        NeoForge.EVENT_BUS.register(Names.class);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("quadafen", path);
    }

    // ---- Network ----------------------------------------------------------------------

    /** Full-table state push, server → client. */
    public record Sync(boolean canEditOthers, Map<UUID, NameStyle> styles) implements CustomPacketPayload {

        public static final Type<Sync> TYPE = new Type<>(id("names_sync"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (b, s) -> s.write(b),
                Sync::read);

        void write(FriendlyByteBuf b) {
            b.writeBoolean(canEditOthers);
            // The count comes first, then UUID/style pairs; read() must consume them in exactly
            // this order, and takes at most 4096 of them.
            int n = Math.min(styles.size(), 4096);
            b.writeVarInt(n);
            styles.entrySet().stream().limit(n).forEach(e -> {
                b.writeUUID(e.getKey());
                e.getValue().write(b);
            });
        }

        static Sync read(FriendlyByteBuf b) {
            boolean edit = b.readBoolean();
            // Caps the number of entries read at 4096 whatever count the buffer claims.
            int n = Math.min(b.readVarInt(), 4096);
            Map<UUID, NameStyle> m = new HashMap<>();
            for (int i = 0; i < n; i++) m.put(b.readUUID(), NameStyle.read(b));
            return new Sync(edit, m);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: set {@code target}'s style to {@code style}. Empty removes it. */
    public record Edit(UUID target, NameStyle style) implements CustomPacketPayload {

        public static final Type<Edit> TYPE = new Type<>(id("names_edit"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Edit> CODEC = StreamCodec.of(
                (b, e) -> {
                    b.writeUUID(e.target);
                    e.style.write(b);
                },
                b -> new Edit(b.readUUID(), NameStyle.read(b)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: "send me the table". */
    public record Ask() implements CustomPacketPayload {

        public static final Type<Ask> TYPE = new Type<>(id("names_ask"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Ask> CODEC = StreamCodec.of(
                (b, a) -> {},
                b -> new Ask());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private static void onSync(Sync p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The whole map is swapped for an immutable copy, so render-thread readers see either
            // the old table or the new one, never a half-filled one.
            clientTable = Map.copyOf(p.styles());
            clientCanEditOthers = p.canEditOthers();
            // The dist check keeps a dedicated server from touching the client-only NamesClient
            // class.
            if (FMLEnvironment.dist.isClient()) NamesClient.refreshAll();
        });
    }

    private static void onEdit(Edit p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer from)) return;
            // Any player may edit their own style; others need canEditOthers. A rejected edit
            // resyncs the sender so their view returns to the server's table.
            if (!from.getUUID().equals(p.target()) && !canEditOthers(from)) {
                sync(from);
                return;
            }
            // Reject a nickname that would render invisible.
            if (NameRules.invisible(p.style().nick())) {
                from.sendSystemMessage(Component.translatable("quadafen.names.invisible"));
                sync(from);
                return;
            }
            // Reject a nickname that would shadow another player's name.
            String clash = clashingNick(from.server, p.target(), p.style().nick());
            // The message arguments are the attempted nick, then the name it clashes with.
            if (clash != null) {
                from.sendSystemMessage(Component.translatable("quadafen.names.taken", p.style().nick(), clash));
                sync(from);
                return;
            }
            // Only reached after the permission, invisibility and clash checks have all passed.
            apply(from.server, p.target(), p.style());
        });
    }

    private static void onAsk(Ask p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer from) sync(from);
        });
    }

    // ---- Middle layer -----------------------------------------------------------------

    /**
     * Whether {@code p} may edit another player's style: the world owner in singleplayer, or
     * an operator on a server.
     */
    public static boolean canEditOthers(ServerPlayer p) {
        // Permission level 2 is the usual operator level.
        return p.server.isSingleplayerOwner(p.getGameProfile()) || p.hasPermissions(2);
    }

    /**
     * Whether {@code nick} would shadow ANOTHER player's name, as judged by
     * {@link NameRules#same}. Returns that name, or {@code null} when the nickname is free.
     *
     * <p>Checks online players, then every player who has a saved style, then every player
     * with a playerdata file (resolved through the profile cache), then {@link #extraKnown}.
     *
     * @param target the player being edited — their own name is never "taken"
     */
    public static String clashingNick(MinecraftServer server, UUID target, String nick) {
        // A blank nick means no nickname, so clearing a nick never clashes.
        if (nick == null || nick.isBlank()) return null;

        // Online right now.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // The target is skipped so a player may take a nick that matches their own username.
            if (!p.getUUID().equals(target) && NameRules.same(nick, p.getGameProfile().getName())) {
                return p.getGameProfile().getName();
            }
        }
        // A player whose saved style sets a nick — online or not.
        for (Map.Entry<UUID, NameStyle> e : NameData.get(server).styles.entrySet()) {
            String other = e.getValue().nick();
            // Entries without a nick render under the real name, which the other checks cover.
            if (!e.getKey().equals(target) && !other.isEmpty() && NameRules.same(nick, other)) return other;
        }
        // An offline player's username: each playerdata file is named by uuid, which the
        // profile cache resolves to a name.
        try {
            java.nio.file.Path data = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.PLAYER_DATA_DIR);
            if (java.nio.file.Files.isDirectory(data)) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(data)) {
                    for (java.util.Iterator<java.nio.file.Path> it = files.iterator(); it.hasNext();) {
                        java.nio.file.Path f = it.next();
                        String file = f.getFileName().toString();
                        if (!file.endsWith(".dat")) continue;
                        try {
                            // Strips the 4-char ".dat" extension, so "<uuid>.dat" yields "<uuid>".
                            // A non-UUID stem throws and the file is skipped.
                            UUID u = UUID.fromString(file.substring(0, file.length() - 4));
                            if (u.equals(target)) continue;
                            // UUIDs the profile cache has never seen resolve to no name and are
                            // skipped.
                            String known = server.getProfileCache().get(u).map(GameProfile::getName).orElse(null);
                            if (known != null && NameRules.same(nick, known)) return known;
                        } catch (IllegalArgumentException alsoNotAUuid) {
                            // not a playerdata file
                        }
                    }
                }
            }
        } catch (java.io.IOException | RuntimeException unreadable) {
            // An unreadable datadir just means no offline names were found.
        }

        // Further known usernames.
        try {
            for (Map.Entry<String, String> known : extraKnown.get().entrySet()) {
                // Keys are compared to the target's UUID string ignoring case, so an upper-case
                // key still matches the player being edited.
                if (!known.getKey().equalsIgnoreCase(target.toString())
                        && NameRules.same(nick, known.getValue())) return known.getValue();
            }
        } catch (RuntimeException supplierFailed) {
            // A failing supplier just means no further names were found.
        }
        return null;
    }

    /** Stores {@code style} for {@code target}, re-styles them live, and broadcasts the table. */
    public static void apply(MinecraftServer server, UUID target, NameStyle style) {
        // Stored first: the refreshes below fire NameFormat and TabListNameFormat, which read the
        // table through styleOf.
        NameData.get(server).set(target, style);
        ServerPlayer t = server.getPlayerList().getPlayer(target);
        // An offline target has nothing to refresh here; onLogin restyles them when they join.
        if (t != null) {
            t.refreshDisplayName();      // chat + login name
            t.refreshTabListName();      // tab-list custom name
        }
        // Every online player gets the full table, so the cost grows with players times stored
        // styles.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sync(p); // everyone sees the change
    }

    /** Pushes the current table to one player, iff they speak the protocol. */
    public static void sync(ServerPlayer p) {
        // Connection is null before login completes. Clients without the channel are never sent
        // the payload.
        if (p.connection == null || !p.connection.hasChannel(Sync.TYPE)) return;
        // The copy snapshots the table, so later edits cannot change a packet already handed off.
        PacketDistributor.sendToPlayer(p, new Sync(canEditOthers(p), Map.copyOf(NameData.get(p.server).styles)));
    }

    // ---- Server events ----------------------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Refreshes both names now, so the stored style shows from the first moment rather
            // than only after the next change.
            p.refreshDisplayName();
            p.refreshTabListName();
            sync(p);
        }
    }

    /** Swap the entity's display name for the styled one. */
    @SubscribeEvent
    public static void onNameFormat(PlayerEvent.NameFormat e) {
        NameStyle s = styleOf(e.getEntity());
        // An empty style leaves the event's name untouched, including whatever earlier handlers
        // set.
        if (!s.isEmpty()) e.setDisplayname(s.display(e.getDisplayname()));
    }

    /**
     * Flags the singleplayer host with a gold ♛ on the tab list when this returns true for
     * the server. Off by default.
     */
    public static volatile java.util.function.Predicate<MinecraftServer> hostCrown = s -> false;

    public static final String CROWN = "♛";
    private static final int CROWN_GOLD = 0xE7B63A;

    private static boolean isHost(Player p) {
        // On the client there is no server to ask, so the crown is only ever decided server-side.
        MinecraftServer server = p.level().isClientSide() ? null : p.getServer();
        return server != null && server.isSingleplayerOwner(p.getGameProfile()) && hostCrown.test(server);
    }

    /** Apply the tab-list formatting: the styled name, plus the host crown where it applies. */
    @SubscribeEvent
    public static void onTabListName(PlayerEvent.TabListNameFormat e) {
        NameStyle s = styleOf(e.getEntity());
        // No second crown when the prefix already starts with one.
        boolean crown = isHost(e.getEntity()) && !s.prefix().startsWith(CROWN);
        // With nothing to add, the event is left as it was.
        if (s.isEmpty() && !crown) return;
        Component name = s.isEmpty() ? e.getEntity().getName() : s.display(e.getEntity().getName());
        if (crown) {
            name = Component.empty()
                .append(Component.literal(CROWN + " ").withStyle(Style.EMPTY.withColor(CROWN_GOLD)))
                .append(name);
        }
        e.setDisplayName(name);
    }

    /**
     * The style that applies to {@code p}: the synced table on the client, the persisted
     * table on the server.
     */
    public static NameStyle styleOf(Player p) {
        // The client reads the last synced table; a server-less player falls back to no style.
        if (p.level().isClientSide()) return clientTable.getOrDefault(p.getUUID(), NameStyle.EMPTY);
        MinecraftServer server = p.getServer();
        return server == null ? NameStyle.EMPTY : NameData.get(server).of(p.getUUID());
    }

}
