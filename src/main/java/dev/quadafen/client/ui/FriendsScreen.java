/*
 * Builds and draws the Quadafen hub: a row of five tabs, a scrollable list of rows for the chosen
 * tab, and a bottom bar of actions. build() turns NgClient's JSON lists into Row records and keeps
 * only the rows that fit after scrolling. It places each of those rows' buttons and stores the
 * rows in visibleRows, so renderContent draws text and icons at the same offsets; buttonsWidth
 * mirrors addRowButtons so text clips before the buttons. Button handlers mostly send a named
 * message through NgClient or open another screen, then ask for a rebuild. The static lastTab,
 * lastGroup and selectNewAfter outlive each screen, so the chosen tab and group carry over to the
 * next opening, while the Code tab skips the list and has its own field, buttons and drawing.
 */
package dev.quadafen.client.ui;

import com.google.gson.JsonObject;

import dev.quadafen.client.ClientSetup;
import dev.quadafen.client.Hosting;
import dev.quadafen.client.NgClient;
import dev.quadafen.client.ServerIcons;
import dev.quadafen.common.Codes;
import dev.quadafen.common.Wire;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The Quadafen hub: tabs for friends, servers, groups, requests and join codes.
 */
public final class FriendsScreen extends NgScreen {

    /** The tab last shown, reopened the next time the hub is opened. */
    private static Tab lastTab = Tab.FRIENDS;
    /** The group shown on the Groups tab, kept across openings of the hub. */
    private static String lastGroup;

    /**
     * Declaration order matters: openTab indexes Tab.values() and build lays the tabs out left to
     * right in this order, so FRIENDS is index 0 and CODE index 4.
     */
    enum Tab { FRIENDS, SERVERS, GROUPS, REQUESTS, CODE }

    /**
     * Height of one list row in pixels; rows are drawn ROW_H - 1 tall, leaving a one-pixel gap,
     * and build, renderContent and the scroll thumb all divide listH by it to count how many rows
     * fit.
     */
    private static final int ROW_H = 25;

    /**
     * Current tab, seeded from lastTab in the constructor; switchTab writes both, so the choice
     * survives closing the hub.
     */
    private Tab tab;
    /**
     * Index of the first row shown; build clamps it to 0..maxScroll each time, so a list that
     * shrinks never leaves it past the end.
     */
    private int scroll;

    /**
     * Whether the bottom bar shows the add-friend field with Send and cancel instead of the Add
     * Friend button; switchTab, sendAdd and the cancel button reset it.
     */
    private boolean adding;
    /**
     * Created the first time the field opens and reused afterwards, so typed text survives
     * rebuilds while it stays open.
     */
    private EditBox addBox;
    /** The join-by-code field on the Code tab. */
    private EditBox codeBox;
    /**
     * Translation key of the message under the code field, or null for none; a failed joinCode
     * sets it and switchTab clears it.
     */
    private String codeError;

    /**
     * Rows that fit on screen after scrolling, filled by build and read by renderContent, so
     * rendering matches the buttons build placed.
     */
    private final List<Row> visibleRows = new ArrayList<>();
    /**
     * List area bounds computed in build and reused by row button placement, rendering and the
     * scroll bar.
     */
    private int listX, listY, listW, listH;
    /**
     * Largest scroll value, the number of rows that do not fit; zero hides the scroll bar and lets
     * mouseScrolled fall through to the parent.
     */
    private int maxScroll;

    public FriendsScreen(Screen parent) {
        super(Component.literal("Quadafen"), parent, 340, 236);
        // Starts on the tab that was shown when the hub was last used.
        this.tab = lastTab;
    }

    /** Total items waiting on the player. */
    public static int badgeCount() {
        // Sums four pending lists: world invites, incoming friend requests, join requests while
        // hosting, and group invites; outgoing requests and blocked players are not counted. For
        // instance two invites and one group invite give 3.
        NgClient ng = NgClient.get();
        return ng.invites().size() + ng.incoming().size()
                + ng.hosting.asks().size() + ng.groupInvites().size();
    }

    /**
     * Remembers the ids of the current groups, so that the next group that appears
     * (one not in this snapshot) is the one shown on the Groups tab.
     */
    public static void selectNewGroup(NgClient ng) {
        // Collects every current group id, using an empty string for a group without one, into a
        // fresh set.
        Set<String> ids = new HashSet<>();
        for (JsonObject g : ng.groups()) ids.add(Wire.str(g, "id", ""));
        // Arms shownGroup: while this set is non-null, the first group whose id is missing from it
        // becomes lastGroup and the set is dropped.
        selectNewAfter = ids;
    }

    /**
     * Snapshot of group ids taken by selectNewGroup, or null when no new group is awaited.
     */
    private static Set<String> selectNewAfter;

    /**
     * Picks the group for the Groups tab, called from rows during each build. A pending snapshot
     * is resolved first; then lastGroup is looked up, and if no group matches, the first group is
     * taken and remembered, or null when there are no groups.
     */
    private static JsonObject shownGroup(NgClient ng) {
        if (selectNewAfter != null) {
            // keep waiting until a group not in the snapshot shows up
            for (JsonObject g : ng.groups()) {
                // If the new group has not arrived yet, no id is missing, so the snapshot stays
                // armed and the next build checks again.
                if (!selectNewAfter.contains(Wire.str(g, "id", ""))) {
                    lastGroup = Wire.str(g, "id", null);
                    selectNewAfter = null;
                    break;
                }
            }
        }
        JsonObject g = ng.groupById(lastGroup);
        // Falls back when the remembered group is gone, for example after leaving it: the first
        // group is shown and its id saved as lastGroup.
        if (g == null) {
            List<JsonObject> all = ng.groups();
            g = all.isEmpty() ? null : all.get(0);
            lastGroup = g == null ? null : Wire.str(g, "id", null);
        }
        return g;
    }

    /** Show this group on the Groups tab. */
    public static void showGroup(String id) {
        // Only records the id; shownGroup picks it up on the next build, and if no group has that
        // id the first group is shown instead.
        lastGroup = id;
    }

    @Override
    protected void build() {
        NgClient ng = NgClient.get();
        Minecraft mc = Minecraft.getInstance();

        // tabs — per-tab badge count of pending items.
        Tab[] tabs = Tab.values();
        // Five tabs share the width minus two 8 px margins and four 3 px gaps, so tw = (pw - 28) /
        // 5; with pw of 128, tw is 20, and integer division can leave a few pixels unused at the
        // right.
        int tx = px + 8;
        int tw = (pw - 16 - 3 * (tabs.length - 1)) / tabs.length;
        for (Tab t : tabs) {
            Component label = Component.translatable("quadafen.tab." + t.name().toLowerCase());
            // Only Requests (incoming friend requests plus join requests) and Groups (group
            // invites) get badges; world invites, though counted by badgeCount, add no badge to
            // the Friends tab.
            int count = switch (t) {
                case REQUESTS -> ng.incoming().size() + ng.hosting.asks().size();
                case GROUPS -> ng.groupInvites().size();
                default -> 0;
            };
            // The handler captures this loop's tab, so each button switches to its own tab.
            PxButton b = new PxButton(tx, py + 18, tw, 16, label, "tab", x -> switchTab(t)).selected(tab == t);
            // count is fixed when the tab is built, so the badge supplier returns that value
            // rather than a live figure.
            if (count > 0) b.badge(() -> count);
            addRenderableWidget(b);
            tx += tw + 3;
        }

        listX = px + 8;
        listY = py + 38;
        listW = pw - 16;
        // The list fills the space between the tab row and the bottom bar: listH is ph minus the
        // 38 above the list and the 30 left for the bar.
        listH = ph - 38 - 30;

        // The Code tab has no list, so visibleRows and maxScroll keep their previous values;
        // renderContent returns before using them and mouseScrolled ignores them on this tab.
        if (tab == Tab.CODE) {
            buildCode(ng);
        } else {
            List<Row> rows = rows(ng);
            // At least one row is shown even in a tiny list. For example listH 130 gives 5 visible
            // rows; 12 rows then give maxScroll 7, and a saved scroll of 9 is clamped to 7.
            int visible = Math.max(1, listH / ROW_H);
            maxScroll = Math.max(0, rows.size() - visible);
            scroll = Math.max(0, Math.min(scroll, maxScroll));
            visibleRows.clear();
            // Only the visible slice gets buttons, each placed at its offset from listY, so
            // off-screen rows have no widgets to click.
            for (int i = scroll; i < Math.min(rows.size(), scroll + visible); i++) {
                Row r = rows.get(i);
                visibleRows.add(r);
                addRowButtons(r, listY + (i - scroll) * ROW_H, ng);
            }
        }

        // bottom bar
        int by = py + ph - 26;
        // The bar is laid out from the right edge leftwards: Close (50 wide), then the voice icon,
        // then the owner's allow-list icon, then the host button, each step moving right by the
        // item's width plus a 4 px gap.
        int right = px + pw - 8;
        addRenderableWidget(PxButton.of(right - 50, by, 50, 20, Component.translatable("quadafen.button.close"),
                false, b -> onClose()));
        right -= 54;
        addRenderableWidget(PxButton.icon(right - 20, by, "icon_mic",
                Component.translatable("quadafen.voice.button"),
                b -> mc.setScreen(new VoiceScreen(this))));
        right -= 24;
        // The crown icon appears only when ng.isOwner(); without it the host button moves 24 px to
        // the right.
        if (ng.isOwner()) {
            addRenderableWidget(PxButton.icon(right - 20, by, "icon_crown",
                    Component.translatable("quadafen.allow.button"),
                    b -> mc.setScreen(new AllowListScreen(this))));
            right -= 24;
        }
        // Opening the world is offered only while an integrated server runs; the label reads
        // Hosting while ng.hosting is active, and either way the button opens HostScreen.
        if (mc.hasSingleplayerServer()) {
            boolean hosting = ng.hosting.active();
            Component label = Component.translatable(hosting ? "quadafen.button.hosting" : "quadafen.button.open_world");
            addRenderableWidget(PxButton.of(right - 130, by, 130, 20, label, !hosting,
                    b -> mc.setScreen(new HostScreen(this))).icon("icon_logo"));
            right -= 134;
        }

        // The left end of the bar shows one thing: the beta key button while gated, else Reconnect
        // while offline, else the current tab's own actions, so a gated or offline player never
        // sees the tab actions.
        if (ng.gated()) {
            addRenderableWidget(PxButton.of(px + 8, by, 130, 20, Component.translatable("quadafen.beta.enter_short"),
                    true, b -> mc.setScreen(new BetaGateScreen(this))).icon("icon_key"));
        } else if (!ng.online()) {
            addRenderableWidget(PxButton.of(px + 8, by, 80, 20, Component.translatable("quadafen.button.reconnect"),
                    false, b -> ng.connect()).icon("icon_refresh"));
        } else if (tab == Tab.FRIENDS) {
            if (adding) {
                // Created once and kept, so the field, its settings and its typed text outlive
                // rebuilds while adding.
                if (addBox == null) {
                    addBox = new EditBox(Px.font(), 0, 0, 100, 14, Component.translatable("quadafen.add.hint"));
                    // 16 characters, the same upper bound as the pattern sendAdd checks.
                    addBox.setMaxLength(16);
                    addBox.setBordered(false);
                    addBox.setTextColor(NgTheme.FIELD_TEXT);
                    addBox.setHint(Component.translatable("quadafen.add.hint"));
                }
                // The field takes the space left of what the right side used, minus room for Send
                // (44 + 4) and the cancel icon (20 + 4), but never less than 60 px; Send sits 4 px
                // after the field and cancel 2 px after Send.
                int w = Math.max(60, right - px - 8 - 4 - 46 - 24);
                // The box sits 4 px inside the field sprite that renderContent draws at px + 8,
                // which is 8 px wider than the box, hence the width of w - 8.
                addBox.setX(px + 12);
                addBox.setY(by + 6);
                addBox.setWidth(w - 8);
                addRenderableWidget(addBox);
                // Focus starts in the field so the player can type at once; Enter in keyPressed
                // sends it.
                setInitialFocus(addBox);
                addRenderableWidget(PxButton.of(px + 8 + w + 4, by, 44, 20,
                        Component.translatable("quadafen.button.send"), true, b -> sendAdd()));
                addRenderableWidget(PxButton.icon(px + 8 + w + 50, by, "icon_cross",
                        Component.translatable("quadafen.button.cancel"), b -> { adding = false; rebuild(); }));
            } else {
                addRenderableWidget(PxButton.of(px + 8, by, 100, 20, Component.translatable("quadafen.button.add_friend"),
                        false, b -> { adding = true; rebuild(); }).icon("icon_add_friend"));
            }
        } else if (tab == Tab.SERVERS) {
            PxButton make = PxButton.of(px + 8, by, 110, 20, Component.translatable("quadafen.nest.create"),
                    false, b -> mc.setScreen(new CreateServerScreen(this))).icon("icon_server");
            // While a world is loaded, creating a server is disabled with a tooltip rather than
            // hidden.
            if (mc.level != null) {
                make.enabled(false).tip(Component.translatable("quadafen.nest.create.title_only"));
            }
            addRenderableWidget(make);
            // slots button, only when slots are required
            int lx = px + 8 + 114;
            if (ng.slotsRequired()) {
                addRenderableWidget(PxButton.icon(lx, by, "icon_key",
                        Component.translatable("quadafen.slots.button"),
                        b -> mc.setScreen(new SlotsScreen(this, null))));
                lx += 24;
            }
            // trashed servers, behind their own button: shown only when there is one to show
            if (!Wire.objs(ng.social(), "trash").isEmpty()) {
                addRenderableWidget(PxButton.icon(lx, by, "icon_trash",
                        Component.translatable("quadafen.nest.trash_button"),
                        b -> mc.setScreen(new ServerTrashScreen(this))));
            }
        } else if (tab == Tab.GROUPS) {
            // Create is disabled, not hidden, when groups are unsupported — the tooltip says why
            PxButton make = PxButton.of(px + 8, by, 110, 20, Component.translatable("quadafen.group.create"),
                    false, b -> mc.setScreen(new GroupCreateScreen(this))).icon("icon_plus");
            if (!ng.groupsSupported()) {
                make.enabled(false).tip(Component.translatable("quadafen.group.unsupported"));
            }
            addRenderableWidget(make);
        }
    }

    /** Opens the tab with the given index. */
    public void openTab(int index) {
        // index follows the Tab declaration order, 0 for Friends up to 4 for Code; any other index
        // throws ArrayIndexOutOfBoundsException from the array access.
        switchTab(Tab.values()[index]);
    }

    /**
     * Resets per-tab state (scroll, the open add field and the code error) so nothing carries into
     * the new tab, and stores the tab in lastTab for the next opening.
     */
    private void switchTab(Tab t) {
        tab = t;
        lastTab = t;
        scroll = 0;
        adding = false;
        codeError = null;
        rebuild();
    }

    private void sendAdd() {
        // A missing box reads as empty text, which the pattern below rejects.
        String name = addBox == null ? "" : addBox.getValue().trim();
        // Only 1 to 16 letters, digits and underscores are sent; anything else, such as an empty
        // field or a name with a space, returns quietly and leaves the field open with its text.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) return;
        // Sends friend_add with the trimmed name, then empties and closes the field.
        NgClient.get().send("friend_add", m -> m.addProperty("name", name));
        addBox.setValue("");
        adding = false;
        rebuild();
    }

    // ===== rows =====

    /** Step to the next (+1) or previous (-1) group, wrapping around. */
    private void stepGroup(List<JsonObject> all, int by) {
        // Finds the index of lastGroup; if no group has that id, at stays 0 and stepping starts
        // from the first group, and with duplicate ids the last match wins.
        int at = 0;
        for (int i = 0; i < all.size(); i++) {
            if (Wire.str(all.get(i), "id", "").equals(lastGroup)) at = i;
        }
        // floorMod wraps both ways: with three groups, at 0 and by -1 gives 2, and at 2 and by +1
        // gives 0. The list is non-empty here because the arrows are only built when there is more
        // than one group.
        lastGroup = Wire.str(all.get(Math.floorMod(at + by, all.size())), "id", null);
        // Scroll resets so the new group's selector row is at the top.
        scroll = 0;
        rebuild();
    }

    /**
     * Builds the full row list for the current tab before scrolling; build then takes the visible
     * slice. The Code tab yields no rows.
     */
    private List<Row> rows(NgClient ng) {
        List<Row> rows = new ArrayList<>();
        switch (tab) {
            case FRIENDS -> {
                // world invites first, then one row per friend
                for (JsonObject inv : ng.invites()) rows.add(new Row(Kind.INVITE, inv, null));
                for (JsonObject f : ng.friends()) rows.add(new Row(Kind.FRIEND, f, null));
            }
            case SERVERS -> {
                for (JsonObject h : ng.nests()) {
                    rows.add(new Row(Kind.NEST, h, null));
                }
            }
            case GROUPS -> {
                if (!ng.groupsSupported()) {
                    // The server does not support groups: say so, instead of rendering nothing
                    rows.add(new Row(Kind.NOTE, null, "quadafen.group.unsupported"));
                    // break leaves the switch, so no other group rows follow the note.
                    break;
                }
                // Pending group invites get their own section even when the player belongs to no
                // group yet.
                section(rows, "quadafen.section.group_invites", Kind.GINVITE, ng.groupInvites());
                // The group shown is the one the arrows step through, defaulting to the first.
                // Its members, its worlds, then the servers assigned to it.
                JsonObject g = shownGroup(ng);
                // With no groups only the invites section, if any, remains; an empty result shows
                // the empty Groups text instead.
                if (g == null) break;
                rows.add(new Row(Kind.GSELECT, g, null));
                List<JsonObject> members = Wire.objs(g, "members");
                // Only this header carries the group object, so renderRow appends the member count
                // and maximum to its title.
                rows.add(new Row(Kind.HEADER, g, "quadafen.section.group_members"));
                for (JsonObject m : members) {
                    rows.add(new Row(Kind.GMEMBER, m, null));
                }
                rows.add(new Row(Kind.HEADER, null, "quadafen.section.group_worlds"));
                List<JsonObject> worlds = Wire.objs(g, "worlds");
                if (worlds.isEmpty()) {
                    rows.add(new Row(Kind.NOTE, null, "quadafen.empty.group_worlds"));
                }
                for (JsonObject w : worlds) {
                    rows.add(new Row(Kind.GWORLD, w, null));
                }
                rows.add(new Row(Kind.HEADER, null, "quadafen.section.group_servers"));
                // A server belongs to the shown group when its group field equals the group's id;
                // both sides default to an empty string when absent.
                String gid = Wire.str(g, "id", "");
                List<Row> servers = new ArrayList<>();
                for (JsonObject h : ng.nests()) {
                    if (gid.equals(Wire.str(h, "group", ""))) servers.add(new Row(Kind.NEST, h, null));
                }
                // Servers are gathered first so the empty note can go in before them when none
                // match.
                if (servers.isEmpty()) {
                    rows.add(new Row(Kind.NOTE, null, "quadafen.empty.group_servers"));
                }
                rows.addAll(servers);
            }
            case REQUESTS -> {
                // Join requests come first, then friend requests, then blocked players.
                section(rows, "quadafen.section.join_requests", Kind.ASK, ng.hosting.asks());
                section(rows, "quadafen.section.incoming", Kind.INCOMING, ng.incoming());
                // Outgoing requests are listed here but counted neither by badgeCount nor by the
                // Requests tab badge.
                section(rows, "quadafen.section.outgoing", Kind.OUTGOING, ng.outgoing());
                section(rows, "quadafen.section.blocked", Kind.BLOCKED, ng.blocked());
            }
            case CODE -> { }
        }
        return rows;
    }

    /**
     * Adds a header row with the section key and one row per item, or nothing at all for an empty
     * list, so no header is left standing alone.
     */
    private static void section(List<Row> rows, String key, Kind kind, List<JsonObject> items) {
        if (items.isEmpty()) return;
        rows.add(new Row(Kind.HEADER, null, key));
        for (JsonObject o : items) rows.add(new Row(kind, o, null));
    }

    /**
     * Places one row's buttons with the row's top at y, packed from the list's right edge
     * leftwards; right shrinks by each button's width plus a 4 px gap. These widths must stay in
     * step with buttonsWidth, which renderRow uses to clip text.
     */
    private void addRowButtons(Row r, int y, NgClient ng) {
        int right = listX + listW - 3;
        // Buttons are 20 tall, set 2 px below the row top inside the 24 px row body.
        int by = y + 2;
        Minecraft mc = Minecraft.getInstance();
        JsonObject d = r.data();
        switch (r.kind()) {
            case INVITE -> {
                // The invite's world object is handed to joinWorld as it came.
                JsonObject w = Wire.obj(d, "world");
                addRenderableWidget(PxButton.of(right - 44, by, 44, 20, Component.translatable("quadafen.button.join"),
                        true, b -> ng.joining.joinWorld(w)));
            }
            case FRIEND -> {
                // Remove, then Join or Request depending on what their world allows,
                // then Invite when you are hosting and they are online without a world.
                String uuid = Wire.str(d, "uuid", "");
                String name = Wire.str(d, "name", "?");
                // Removal goes through a confirm screen; on either answer the player comes back to
                // this hub, and friend_remove is sent only on yes.
                addRenderableWidget(PxButton.icon(right - 20, by, "icon_cross",
                        Component.translatable("quadafen.button.remove_friend"),
                        b -> mc.setScreen(new NgConfirmScreen(yes -> {
                            if (yes) ng.send("friend_remove", m -> m.addProperty("uuid", uuid));
                            mc.setScreen(this);
                        }, Component.translatable("quadafen.confirm.remove", name),
                                Component.translatable("quadafen.confirm.remove.detail")))));
                right -= 24;
                JsonObject w = Wire.obj(d, "world");
                // joinable takes precedence over requestable; both buttons call the same joinWorld
                // with the world object and differ only in label and width.
                if (w != null && Wire.bool(w, "joinable", false)) {
                    addRenderableWidget(PxButton.of(right - 44, by, 44, 20,
                            Component.translatable("quadafen.button.join"), true,
                            b -> ng.joining.joinWorld(w)));
                    right -= 48;
                } else if (w != null && Wire.bool(w, "requestable", false)) {
                    addRenderableWidget(PxButton.of(right - 60, by, 60, 20,
                            Component.translatable("quadafen.button.request"), false,
                            b -> ng.joining.joinWorld(w)));
                    right -= 64;
                }
                // The invite icon needs all three: this player hosting, the friend online, and the
                // friend in no world.
                if (ng.hosting.active() && Wire.bool(d, "online", false) && w == null) {
                    addRenderableWidget(PxButton.icon(right - 20, by, "icon_invite",
                            Component.translatable("quadafen.button.invite"),
                            b -> ng.hosting.invite(uuid)));
                }
            }
            case NEST -> {
                // gear for owner/admin, download where hasDownloadButton allows it
                String role = Wire.str(d, "role", "guest");
                // Only owners and admins get the settings gear; a missing role counts as guest.
                if (role.equals("owner") || role.equals("admin")) {
                    addRenderableWidget(PxButton.icon(right - 20, by, "icon_gear",
                            Component.translatable("quadafen.nest.settings"),
                            b -> mc.setScreen(new ServerSettingsScreen(this, Wire.str(d, "id", "")))));
                    right -= 24;
                }
                String state = Wire.str(d, "state", "idle");
                // mine is true when this row is the server ng.nest tracks and that server is
                // hosting or busy, which disables the play button below.
                boolean mine = ng.nest.id() != null && ng.nest.id().equals(Wire.str(d, "id", ""))
                        && (ng.nest.hosting() || ng.nest.busy());
                // A locked server that is not being hosted shows its owner a renewal
                // button instead of the play button.
                boolean locked = Wire.bool(d, "locked", false);
                if (locked && role.equals("owner") && !state.equals("hosting")) {
                    String hid = Wire.str(d, "id", "");
                    addRenderableWidget(PxButton.of(right - 52, by, 52, 20,
                            Component.translatable("quadafen.nest.renew"), true,
                            b -> mc.setScreen(new SlotsScreen(this, hid))));
                } else {
                    // Label by state: hosting gives Join, idle gives Play; any other state shows
                    // the locked label on locked servers and Wait otherwise.
                    String key = state.equals("hosting") ? "quadafen.button.join"
                            : state.equals("idle") ? "quadafen.nest.play"
                            : locked ? "quadafen.nest.row.locked" : "quadafen.nest.wait";
                    PxButton play = PxButton.of(right - 52, by, 52, 20, Component.translatable(key),
                            state.equals("idle") || state.equals("hosting"), b -> ng.joining.playNest(d));
                    // Play is disabled when the row is not joinable, when it is mine, or when the
                    // state is empty, whatever its label.
                    if (!Wire.bool(d, "joinable", false) || mine || state.equals("empty")) play.enabled(false);
                    addRenderableWidget(play);
                }
                if (hasDownloadButton(d)) {
                    String hid = Wire.str(d, "id", "");
                    // The download icon sits at right - 76, left of the 52 px play or renew button
                    // and a 4 px gap, so it lines up whether or not the gear moved right.
                    addRenderableWidget(PxButton.icon(right - 76, by, "icon_download",
                            Component.translatable("quadafen.export.button"),
                            b -> mc.setScreen(new ServerDownloadScreen(this, hid, 0, null))));
                }
            }
            case GINVITE -> {
                // Group invite rows carry the group id in their group field, and both answers send
                // it.
                String gid = Wire.str(d, "group", "");
                addRenderableWidget(PxButton.of(right - 40, by, 40, 20, Component.translatable("quadafen.button.deny"),
                        false, b -> ng.send("group_decline", m -> m.addProperty("group", gid))));
                addRenderableWidget(PxButton.of(right - 84, by, 42, 20, Component.translatable("quadafen.button.accept"),
                        true, b -> {
                            // Accepting also sets lastGroup, so shownGroup shows that group once
                            // it appears in groups(); until then the first group is shown.
                            ng.send("group_accept", m -> m.addProperty("group", gid));
                            // show the group you joined
                            lastGroup = gid;
                        }));
            }
            case GSELECT -> {
                // Settings, then next/previous to step through the groups you belong to
                // without scrolling.
                String gid = Wire.str(d, "id", "");
                addRenderableWidget(PxButton.icon(right - 20, by, "icon_gear",
                        Component.translatable("quadafen.group.settings"),
                        b -> mc.setScreen(new GroupSettingsScreen(this, gid))));
                right -= 24;
                // The list is captured when the arrows are built, so they step through the groups
                // as they stood at that build; ">" and "<" take 18 + 4 + 18 px.
                List<JsonObject> all = ng.groups();
                if (all.size() > 1) {
                    addRenderableWidget(PxButton.of(right - 18, by, 18, 20, Component.literal(">"),
                            false, b -> stepGroup(all, 1)).tip(Component.translatable("quadafen.group.next")));
                    addRenderableWidget(PxButton.of(right - 40, by, 18, 20, Component.literal("<"),
                            false, b -> stepGroup(all, -1)).tip(Component.translatable("quadafen.group.prev")));
                }
            }
            // A group world's Join button is drawn either way but enabled only when the world says
            // joinable.
            case GWORLD -> addRenderableWidget(PxButton.of(right - 44, by, 44, 20,
                    Component.translatable("quadafen.button.join"), true, b -> ng.joining.joinWorld(d))
                    .enabled(Wire.bool(d, "joinable", false)));
            case ASK -> {
                // Deny answers the join request with false and the declined reason, Allow with
                // true and no reason.
                addRenderableWidget(PxButton.of(right - 40, by, 40, 20, Component.translatable("quadafen.button.deny"),
                        false, b -> ng.hosting.answer(d, false, "declined")));
                addRenderableWidget(PxButton.of(right - 84, by, 42, 20, Component.translatable("quadafen.button.allow"),
                        true, b -> ng.hosting.answer(d, true, null)));
            }
            case INCOMING -> {
                String uuid = Wire.str(d, "uuid", "");
                // Block, Deny and Accept from right to left: 20 + 4 + 40 + 4 + 42 = 110 px, within
                // the 112 that buttonsWidth reserves.
                addRenderableWidget(PxButton.icon(right - 20, by, "icon_block",
                        Component.translatable("quadafen.button.block"),
                        b -> ng.send("block", m -> m.addProperty("uuid", uuid))));
                addRenderableWidget(PxButton.of(right - 64, by, 40, 20, Component.translatable("quadafen.button.deny"),
                        false, b -> ng.send("friend_decline", m -> m.addProperty("uuid", uuid))));
                addRenderableWidget(PxButton.of(right - 108, by, 42, 20, Component.translatable("quadafen.button.accept"),
                        true, b -> ng.send("friend_accept", m -> m.addProperty("uuid", uuid))));
            }
            case OUTGOING -> {
                String uuid = Wire.str(d, "uuid", "");
                // Withdrawing an outgoing request sends the same friend_decline message used to
                // refuse an incoming one, with the other player's uuid.
                addRenderableWidget(PxButton.of(right - 48, by, 48, 20, Component.translatable("quadafen.button.withdraw"),
                        false, b -> ng.send("friend_decline", m -> m.addProperty("uuid", uuid))));
            }
            case BLOCKED -> {
                String uuid = Wire.str(d, "uuid", "");
                addRenderableWidget(PxButton.of(right - 48, by, 48, 20, Component.translatable("quadafen.button.unblock"),
                        false, b -> ng.send("unblock", m -> m.addProperty("uuid", uuid))));
            }
            default -> { }
        }
    }

    private void buildCode(NgClient ng) {
        // Centre x of the Code tab; every widget below is placed relative to it and to listY,
        // matching the drawing in renderCode.
        int cx = px + pw / 2;
        if (codeBox == null) {
            codeBox = new EditBox(Px.font(), 0, 0, 80, 14, Component.translatable("quadafen.code.hint"));
            codeBox.setMaxLength(7); // ABC-123
            codeBox.setBordered(false);
            codeBox.setTextColor(NgTheme.FIELD_KEY);
            codeBox.setHint(Component.literal("ABC-123"));
        }
        // The box sits 6 px in from the 88 by 20 field sprite that renderCode draws at cx - 72,
        // listY + 24, with its text line at listY + 30.
        codeBox.setX(cx - 66);
        codeBox.setY(listY + 30);
        codeBox.setWidth(76);
        addRenderableWidget(codeBox);
        addRenderableWidget(PxButton.of(cx + 20, listY + 24, 54, 20, Component.translatable("quadafen.button.join"),
                true, b -> {
                    // A false return from joinCode shows the invalid message; on success the field
                    // is emptied.
                    if (!ng.joining.joinCode(codeBox.getValue())) codeError = "quadafen.code.invalid";
                    else codeBox.setValue("");
                }));
        // Copy and New Code exist only while hosting with a code; Copy puts the Codes.pretty form
        // of the code on the clipboard.
        if (ng.hosting.active() && ng.hosting.code() != null) {
            int y = listY + 104;
            addRenderableWidget(PxButton.of(cx - 92, y, 88, 20, Component.translatable("quadafen.button.copy"),
                    false, b -> Minecraft.getInstance().keyboardHandler.setClipboard(Codes.pretty(ng.hosting.code())))
                    .icon("icon_copy"));
            addRenderableWidget(PxButton.of(cx + 4, y, 88, 20, Component.translatable("quadafen.button.new_code"),
                    false, b -> ng.hosting.newCode()).icon("icon_refresh"));
        }
    }

    // ===== render =====

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // renderServerState runs first on every tab, including Code.
        renderServerState(g);
        NgClient ng = NgClient.get();
        if (tab == Tab.CODE) {
            renderCode(g, ng);
            return;
        }

        // The inset frame reaches 2 px beyond the list on the left, right and top, and ends at the
        // list's bottom edge.
        Atlas.draw(g, "inset", listX - 2, listY - 2, listW + 4, listH + 2);
        if (visibleRows.isEmpty()) {
            // The empty message depends on tab and connection: Friends, Servers and Groups share
            // the offline text while offline, and Requests always uses its own empty text.
            String key = switch (tab) {
                case FRIENDS -> ng.online() ? "quadafen.empty.friends" : "quadafen.empty.offline";
                case SERVERS -> ng.online() ? "quadafen.empty.servers" : "quadafen.empty.offline";
                case GROUPS -> ng.online() ? "quadafen.empty.groups" : "quadafen.empty.offline";
                default -> "quadafen.empty.requests";
            };
            Px.wrapped(g, Component.translatable(key), px + pw / 2, listY + listH / 2 - 10,
                    listW - 40, 3, NgTheme.MUTED);
            // On the empty online Friends tab, a logo sits above the text (never behind it)
            // when the box is tall enough.
            if (tab == Tab.FRIENDS && ng.online()) {
                // Space above the text: half the list less the text's 10 px lift, an 8 px top
                // margin and 4 px spacing. For example listH 130 gives 65 - 22 = 43, which picks
                // logo_32; 64 or more picks logo_64, and below 32 no logo is drawn.
                int room = listH / 2 - 10 - 8 - 4;
                String logo = room >= 64 ? "logo_64" : room >= 32 ? "logo_32" : null;
                if (logo != null) {
                    Atlas.draw(g, logo, px + pw / 2 - Atlas.width(logo) / 2, listY + 8);
                }
            }
        }
        // Rows draw at the same offsets build used for their buttons, because visibleRows holds
        // the slice from the last build.
        for (int i = 0; i < visibleRows.size(); i++) {
            renderRow(g, visibleRows.get(i), listY + i * ROW_H, mouseX, mouseY, ng);
        }
        if (maxScroll > 0) {
            int sx = listX + listW + 1;
            Atlas.draw(g, "scroll", sx, listY, 4, listH - 2);
            // Thumb height is the visible share of the track, at least 12 px: with listH 130 (5
            // visible rows) and maxScroll 7, it is 128 * 5 / 12 = 53.
            int th = Math.max(12, (listH - 2) * (listH / ROW_H) / (listH / ROW_H + maxScroll));
            // The thumb slides over the rest of the track in proportion to scroll: with th 53 and
            // maxScroll 7, scroll 7 puts it 75 px down, flush with the bottom.
            int ty = listY + (listH - 2 - th) * scroll / maxScroll;
            Atlas.draw(g, "scroll_thumb", sx - 1, ty, 6, th);
        }
        // The field sprite behind the add box is drawn here at the same py + ph - 26 bar position
        // build uses, 8 px wider than the box.
        if (adding) {
            Atlas.draw(g, (addBox != null && addBox.isFocused()) ? "field_focus" : "field",
                    px + 8, py + ph - 26, addBox == null ? 100 : addBox.getWidth() + 8, 20);
        }
    }

    private void renderRow(GuiGraphics g, Row r, int y, int mouseX, int mouseY, NgClient ng) {
        // Headers and notes return early, with no background, hover or buttons.
        if (r.kind() == Kind.HEADER) {
            // A group's members header carries the member count next to its title (4/20).
            Component title = Component.translatable(r.header());
            // Only the members header has data; its title gains a count such as (4/20), from the
            // members array length and max, which is 0 when absent.
            if (r.data() != null) {
                title = Component.translatable(r.header())
                        .append(" (" + Wire.objs(r.data(), "members").size()
                                + "/" + Wire.num(r.data(), "max", 0) + ")");
            }
            Px.text(g, title, listX + 4, y + 12, NgTheme.ACCENT_TEXT, listW - 8);
            // A one-pixel rule just above the header row's bottom gap.
            g.fill(listX + 4, y + ROW_H - 3, listX + listW - 4, y + ROW_H - 2, NgTheme.LINE);
            return;
        }
        if (r.kind() == Kind.NOTE) {
            Px.text(g, Component.translatable(r.header()), listX + 8, y + 8, NgTheme.MUTED, listW - 16);
            return;
        }
        // Hover excludes the one-pixel gap at the bottom of each row.
        boolean hover = mouseX >= listX && mouseX < listX + listW && mouseY >= y && mouseY < y + ROW_H - 1;
        // Invites, group invites and the group selector always use the lit background, hovered or
        // not.
        boolean alwaysLit = r.kind() == Kind.INVITE || r.kind() == Kind.GINVITE || r.kind() == Kind.GSELECT;
        Atlas.draw(g, alwaysLit ? "row_on" : (hover ? "row_hover" : "row"), listX, y, listW, ROW_H - 1);

        JsonObject d = r.data();
        // Text width leaves 30 px for the head and margins plus whatever the row's buttons take; a
        // friend with a joinable world, for example, gets listW - 30 - 72.
        int textW = listW - 30 - buttonsWidth(r, ng);
        int tx = listX + 26;
        switch (r.kind()) {
            case INVITE -> {
                JsonObject from = Wire.obj(d, "from");
                JsonObject w = Wire.obj(d, "world");
                Heads.draw(g, Wire.str(from, "uuid", ""), Wire.str(from, "name", "?"), listX + 5, y + 4);
                Atlas.draw(g, "icon_invite", tx, y + 1);
                Px.text(g, Component.translatable("quadafen.row.invite", Wire.str(from, "name", "?")),
                        tx + 18, y + 3, NgTheme.ACCENT_TEXT, textW - 18);
                Px.text(g, worldLine(w), tx, y + 13, NgTheme.INK, textW);
            }
            case FRIEND -> {
                Heads.draw(g, Wire.str(d, "uuid", ""), Wire.str(d, "name", "?"), listX + 5, y + 4);
                // where they are: their world if they have one, a private world, or their state
                JsonObject w = Wire.obj(d, "world");
                boolean online = Wire.bool(d, "online", false);
                String state = Wire.str(d, "state", "offline");
                // With a world the icon is the open_ sprite with the suffix from Px.frame(4, 150);
                // without one it is the presence dot from dotFor.
                Atlas.draw(g, w != null ? "open_" + Px.frame(4, 150) : dotFor(state, online), tx, y + 3);
                Px.text(g, Wire.str(d, "name", "?"), tx + 11, y + 3, online ? NgTheme.INK : NgTheme.MUTED, textW - 11);
                Component sub;
                int color;
                // A private world shows a fixed line instead of its details; other worlds show
                // name, players and mode through worldLine.
                if (w != null && Wire.bool(w, "private", false)) {
                    sub = Component.translatable("quadafen.status.private_world");
                    color = NgTheme.ACCENT_TEXT;
                } else if (w != null) {
                    sub = worldLine(w);
                    color = NgTheme.ACCENT_TEXT;
                } else {
                    // The translation key is built from the state string, so each state the server
                    // sends needs a matching quadafen.status.* key.
                    sub = Component.translatable("quadafen.status." + (online ? state : "offline"));
                    color = online ? NgTheme.MUTED : NgTheme.DISABLED;
                }
                Px.text(g, sub, tx, y + 13, color, textW);
            }
            case NEST -> {
                // the server's icon inside a head frame
                Atlas.draw(g, "head_frame", listX + 3, y + 2);
                ServerIcons.draw(g, d, listX + 5, y + 4, 16);
                String state = Wire.str(d, "state", "idle");
                JsonObject host = Wire.obj(d, "host");
                String hostName = host == null ? "?" : Wire.str(host, "name", "?");
                // a hosted server gets the animated open icon before its name
                if (state.equals("hosting")) {
                    Atlas.draw(g, "open_" + Px.frame(4, 150), tx, y + 3);
                }
                // The name shifts 11 px right to clear the open icon when hosting.
                int nx = tx + (state.equals("hosting") ? 11 : 0);
                boolean locked = Wire.bool(d, "locked", false);
                // Name width keeps 34 px free on the right for the player count or the locked
                // badge.
                Px.text(g, Wire.str(d, "name", "?"), nx, y + 3, locked ? NgTheme.MUTED : NgTheme.INK,
                        textW - (nx - tx) - 34);
                if (state.equals("hosting")) {
                    // Player count falls back to 1/8 when players or max is missing.
                    String players = Wire.num(d, "players", 1) + "/" + Wire.num(d, "max", 8);
                    g.drawString(Px.font(), players, tx + textW - Px.font().width(players), y + 3, NgTheme.ACCENT_TEXT, false);
                } else if (locked) {
                    // the locked badge, flush right like a player count
                    Component badge = Component.translatable("quadafen.nest.row.locked");
                    g.drawString(Px.font(), badge, tx + textW - Px.font().width(badge), y + 3, NgTheme.RED_TEXT, false);
                }
                // the line under the name describes the server's state
                int color = NgTheme.MUTED;
                Component sub;
                switch (state) {
                    case "hosting" -> {
                        sub = Component.translatable("quadafen.nest.row.hosting", hostName);
                        color = NgTheme.ACCENT_TEXT;
                    }
                    // preparing and creating share a line, as do closing and resume; both name the
                    // host, or ? without one.
                    case "preparing", "creating" -> sub = Component.translatable("quadafen.nest.row.preparing", hostName);
                    case "closing", "resume" -> sub = Component.translatable("quadafen.nest.row.closing", hostName);
                    case "empty" -> sub = Component.translatable("quadafen.nest.row.empty");
                    case "locked" -> {
                        // Uses the .owner key with the deleteInDays value when that field is
                        // present, and the .member key otherwise.
                        sub = d.has("deleteInDays")
                                ? Component.translatable("quadafen.nest.row.locked.owner",
                                        Wire.num(d, "deleteInDays", 0))
                                : Component.translatable("quadafen.nest.row.locked.member");
                        color = NgTheme.RED_TEXT;
                    }
                    default -> {
                        // idle: when it was last played, and by whom if known
                        long at = Wire.lnum(d, "lastPlayed", 0);
                        JsonObject last = Wire.obj(d, "lastHost");
                        sub = at <= 0 ? Component.translatable("quadafen.nest.row.never")
                                : last == null
                                        ? Component.translatable("quadafen.nest.row.saved", when(at))
                                        : Component.translatable("quadafen.nest.row.idle", when(at),
                                                Wire.str(last, "name", "?"));
                    }
                }
                // Days left, right-aligned on the second line; red at 3 days or fewer.
                int daysW = 0;
                // Locked servers skip the days text.
                if (!locked && d.has("daysLeft")) {
                    int left = Wire.num(d, "daysLeft", 0);
                    Component days = Component.translatable("quadafen.nest.row.days", left);
                    // daysW includes 6 px of spacing, so the days text ends flush right and the
                    // state line is clipped 4 + daysW short of the end.
                    daysW = Px.font().width(days) + 6;
                    g.drawString(Px.font(), days, tx + textW - daysW + 6, y + 13,
                            left <= 3 ? NgTheme.RED_TEXT : NgTheme.MUTED, false);
                }
                Px.text(g, sub, tx, y + 13, color, textW - 4 - daysW);
            }
            case GINVITE -> {
                JsonObject from = Wire.obj(d, "from");
                Heads.draw(g, Wire.str(from, "uuid", ""), Wire.str(from, "name", "?"), listX + 5, y + 4);
                Atlas.draw(g, "icon_people", tx, y + 1);
                Px.text(g, Component.translatable("quadafen.row.group_invite", Wire.str(from, "name", "?")),
                        tx + 18, y + 3, NgTheme.ACCENT_TEXT, textW - 18);
                // The second line is the group's name as the invite gives it.
                Px.text(g, Wire.str(d, "name", "?"), tx, y + 13, NgTheme.INK, textW);
            }
            case GSELECT -> {
                // The group being shown, its name, and whose it is — your own or someone else's.
                JsonObject owner = Wire.obj(d, "owner");
                Atlas.draw(g, "icon_people", listX + 5, y + 4);
                Px.text(g, Wire.str(d, "name", "?"), tx, y + 3, NgTheme.ACCENT_TEXT, textW);
                // Role owner shows the own-group line; any other role names the owner, or ? when
                // the owner object is missing.
                boolean mine = "owner".equals(Wire.str(d, "role", ""));
                Px.text(g, mine
                        ? Component.translatable("quadafen.group.you_own")
                        : Component.translatable("quadafen.group.owned_by", Wire.str(owner, "name", "?")),
                        tx, y + 13, NgTheme.MUTED, textW);
            }
            case GMEMBER -> {
                Heads.draw(g, Wire.str(d, "uuid", ""), Wire.str(d, "name", "?"), listX + 5, y + 4);
                boolean online = Wire.bool(d, "online", false);
                // state dot like the friend rows; the owner gets a crown at the right end
                String state = Wire.str(d, "state", "offline");
                Atlas.draw(g, dotFor(state, online), tx, y + 3);
                Px.text(g, Wire.str(d, "name", "?"), tx + 11, y + 3, online ? NgTheme.INK : NgTheme.MUTED,
                        textW - 11 - (Wire.bool(d, "owner", false) ? 18 : 0));
                if (Wire.bool(d, "owner", false)) {
                    Atlas.draw(g, "icon_crown", tx + textW - 16, y);
                }
                // Offline members always show the offline status, whatever state says, matching
                // the friend rows.
                Px.text(g, Component.translatable("quadafen.status." + (online ? state : "offline")),
                        tx, y + 13, online ? NgTheme.MUTED : NgTheme.DISABLED, textW);
            }
            case GWORLD -> {
                JsonObject host = Wire.obj(d, "host");
                Heads.draw(g, Wire.str(host, "uuid", ""), Wire.str(host, "name", "?"), listX + 5, y + 4);
                Atlas.draw(g, "open_" + Px.frame(4, 150), tx, y + 3);
                Px.text(g, Wire.str(d, "name", "?"), tx + 11, y + 3, NgTheme.INK, textW - 11 - 34);
                // Counts the world's mods that are absent locally; zero picks the green OK label,
                // anything else the red missing label with the count, under the player count.
                int missing = missingMods(d);
                String players = Wire.num(d, "players", 1) + "/" + Wire.num(d, "max", 8);
                g.drawString(Px.font(), players, tx + textW - Px.font().width(players), y + 3, NgTheme.ACCENT_TEXT, false);
                // who shared it, and the game mode
                Component sub = Component.translatable("quadafen.row.public_sub",
                        Wire.str(host, "name", "?"), mode(Wire.str(d, "mode", "")));
                // 46 px are held back on the right of the subline for the mods label.
                Px.text(g, sub, tx, y + 13, NgTheme.MUTED, textW - 46);
                // MODS OK / MODS MISSING, bottom right, below the player count
                Component mods = missing == 0 ? Component.translatable("quadafen.mods.ok")
                        : Component.translatable("quadafen.mods.missing", missing);
                int mw = Px.font().width(mods);
                g.drawString(Px.font(), mods, tx + textW - mw, y + 13,
                        missing == 0 ? NgTheme.GREEN_TEXT : NgTheme.RED_TEXT, false);
            }
            case ASK -> {
                Heads.draw(g, Wire.str(d, "uuid", ""), Wire.str(d, "name", "?"), listX + 5, y + 4);
                Px.text(g, Wire.str(d, "name", "?"), tx, y + 3, NgTheme.INK, textW);
                Px.text(g, Component.translatable("quadafen.row.asks"), tx, y + 13, NgTheme.ACCENT_TEXT, textW);
            }
            default -> {
                // INCOMING, OUTGOING, BLOCKED
                Heads.draw(g, Wire.str(d, "uuid", ""), Wire.str(d, "name", "?"), listX + 5, y + 4);
                boolean online = Wire.bool(d, "online", false);
                // These rows use only the online and offline dots, not the presence states dotFor
                // maps.
                Atlas.draw(g, online ? "dot_online" : "dot_offline", tx, y + 3);
                Px.text(g, Wire.str(d, "name", "?"), tx + 11, y + 3, NgTheme.INK, textW - 11);
                String key = switch (r.kind()) {
                    case INCOMING -> "quadafen.row.incoming";
                    case OUTGOING -> "quadafen.row.outgoing";
                    default -> "quadafen.row.blocked";
                };
                Px.text(g, Component.translatable(key), tx, y + 13, NgTheme.MUTED, textW);
            }
        }
    }

    /** The status dot sprite for a presence state. */
    private static String dotFor(String state, boolean online) {
        // Offline wins over any state. When online: single gives dot_single, multiplayer and
        // joined give dot_multi, hosting gives dot_busy, and anything else dot_online.
        if (!online) return "dot_offline";
        return switch (state) {
            case "single" -> "dot_single";
            case "multiplayer", "joined" -> "dot_multi";
            case "hosting" -> "dot_busy";
            default -> "dot_online";
        };
    }

    /**
     * The download button shows on joinable servers, and on locked ones the player owns
     * that have a saved version.
     */
    private static boolean hasDownloadButton(JsonObject d) {
        // Joinable rows always get it; otherwise it needs locked, role owner and a version above 0
        // together.
        if (Wire.bool(d, "joinable", false)) return true;
        return Wire.bool(d, "locked", false) && "owner".equals(Wire.str(d, "role", ""))
                && Wire.num(d, "version", 0) > 0;
    }

    /** The horizontal space the row's buttons take, so the text clips before them. */
    private int buttonsWidth(Row r, NgClient ng) {
        // Mirrors addRowButtons, each figure being the buttons' widths plus 4 px gaps: an owner's
        // NEST row with a download gives 56 + 24 + 24 = 104.
        return switch (r.kind()) {
            case INVITE, GWORLD -> 48;
            case FRIEND -> {
                JsonObject w = Wire.obj(r.data(), "world");
                int n = 24; // remove
                if (w != null && Wire.bool(w, "joinable", false)) n += 48;
                else if (w != null && Wire.bool(w, "requestable", false)) n += 64;
                if (ng.hosting.active() && Wire.bool(r.data(), "online", false) && w == null) n += 24;
                yield n;
            }
            case NEST -> 56 + ((Wire.str(r.data(), "role", "guest").equals("owner")
                    || Wire.str(r.data(), "role", "guest").equals("admin")) ? 24 : 0)
                    + (hasDownloadButton(r.data()) ? 24 : 0);
            case GINVITE -> 88;
            // The gear (24), plus the two arrows when there is more than one group: 18 + 4 + 18 +
            // 4 = 44.
            case GSELECT -> 24 + (ng.groups().size() > 1 ? 44 : 0);
            case GMEMBER -> 20;
            case ASK -> 88;
            case INCOMING -> 112;
            case OUTGOING, BLOCKED -> 52;
            default -> 0;
        };
    }

    /**
     * Formats epoch milliseconds in the system default time zone as month/day hour:minute, without
     * the year.
     */
    static String when(long at) {
        LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
        return t.format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));
    }

    /** A world's game mode, or nothing when the mode is unknown. */
    static Component mode(String id) {
        // Builds the gameMode.<id> key, so survival becomes gameMode.survival; an empty id gives
        // an empty literal.
        return id.isEmpty() ? Component.literal("") : Component.translatable("gameMode." + id);
    }

    static Component worldLine(JsonObject w) {
        // A null world gives an empty line.
        if (w == null) return Component.empty();
        // Name defaults to ?, players and max to 1 and 8.
        return Component.translatable("quadafen.row.world",
                Wire.str(w, "name", "?"), Wire.num(w, "players", 1) + "/" + Wire.num(w, "max", 8),
                mode(Wire.str(w, "mode", "")));
    }

    /** Mods the world advertises that we do not have (rough id match on the "@version" form). */
    static int missingMods(JsonObject w) {
        List<String> mine = new ArrayList<>();
        for (String s : Hosting.modList()) mine.add(s.contains("@") ? s.substring(0, s.indexOf('@')) : s);
        int n = 0;
        for (String s : Wire.strs(w, "mods")) {
            String id = s.contains("@") ? s.substring(0, s.indexOf('@')) : s;
            // Only ids are compared, so a different version of a present mod is not counted; each
            // listed mod not found locally adds one.
            if (!mine.contains(id)) n++;
        }
        return n;
    }

    private void renderCode(GuiGraphics g, NgClient ng) {
        int cx = px + pw / 2;
        // Positions mirror buildCode: title at listY + 8, field sprite at listY + 24, error at
        // listY + 50, divider at listY + 64.
        Px.centered(g, Component.translatable("quadafen.code.join_title"), cx, listY + 8, NgTheme.ACCENT_TEXT);
        Atlas.draw(g, (codeBox != null && codeBox.isFocused()) ? "field_focus" : "field", cx - 72, listY + 24, 88, 20);
        if (codeError != null) Px.centered(g, Component.translatable(codeError), cx, listY + 50, NgTheme.RED_TEXT);

        g.fill(px + 20, listY + 64, px + pw - 20, listY + 65, NgTheme.LINE);
        // Your code is drawn only while hosting with a code; otherwise the open_first text shows
        // when an integrated server runs, and the code.what text when none does.
        if (ng.hosting.active() && ng.hosting.code() != null) {
            Px.centered(g, Component.translatable("quadafen.code.yours"), cx, listY + 70, NgTheme.ACCENT_TEXT);
            String code = ng.hosting.code();
            // six character slots, 14 px wide with 2 px between them, and a dash after the third
            int slotW = 14, gap = 2, dash = 8;
            // Total width 6 * 14 + 5 * 2 + 8 = 102 px, so x starts 51 px left of centre.
            int total = 6 * slotW + 5 * gap + dash;
            int x = cx - total / 2;
            for (int i = 0; i < 6; i++) {
                // Before the fourth character the dash is drawn and x advances 8 px more; the 2 px
                // gap after the third slot still applies.
                if (i == 3) {
                    g.drawString(Px.font(), "-", x + 1, listY + 87, NgTheme.MUTED, false);
                    x += dash;
                }
                Atlas.draw(g, "slot", x, listY + 82, slotW, 18);
                // Reads characters 0 to 5, so the hosting code must hold at least six characters;
                // the raw code is shown here, while Copy uses Codes.pretty.
                String ch = String.valueOf(code.charAt(i));
                // Each character is centred in its slot, nudged 1 px right.
                g.drawString(Px.font(), ch, x + (slotW - Px.font().width(ch)) / 2 + 1, listY + 87, NgTheme.ACCENT_TEXT, false);
                x += slotW + gap;
            }
            Px.centered(g, Component.translatable("quadafen.code.share"), cx, listY + 130, NgTheme.MUTED);
        } else {
            String key = Minecraft.getInstance().hasSingleplayerServer()
                    ? "quadafen.code.open_first" : "quadafen.code.what";
            Px.wrapped(g, Component.translatable(key), cx, listY + 78, pw - 40, 3, NgTheme.MUTED);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double delta) {
        // On list tabs with overflow, each wheel event moves one row: positive delta scrolls up,
        // negative down, clamped to 0..maxScroll, then a rebuild takes the new slice; the event is
        // consumed, so super is not called.
        if (tab != Tab.CODE && maxScroll > 0) {
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(delta)));
            rebuild();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Enter sends the add field when it has focus, or tries the code on the Code tab; a failed
        // code sets the error message.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            if (adding && addBox != null && addBox.isFocused()) { sendAdd(); return true; }
            if (tab == Tab.CODE && codeBox != null && codeBox.isFocused()) {
                if (!NgClient.get().joining.joinCode(codeBox.getValue())) codeError = "quadafen.code.invalid";
                return true;
            }
        }
        // The hub's open key also closes it, unless a text field has focus, so the key can still
        // be typed there.
        if (ClientSetup.OPEN.matches(key, scan) && (getFocused() == null || !(getFocused() instanceof EditBox))) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    protected boolean rebuildOnChange() {
        // no rebuild while the add box is focused, or while the focused code box holds text
        return (adding && addBox != null && addBox.isFocused())
                || (tab == Tab.CODE && codeBox != null && codeBox.isFocused() && !codeBox.getValue().isEmpty())
                ? false : true;
    }

    /**
     * HEADER and NOTE rows carry a translation key and get no buttons; every other kind stands for
     * one JSON item with its own buttons and drawing.
     */
    private enum Kind { HEADER, NOTE, INVITE, FRIEND, NEST, GINVITE, GSELECT, GMEMBER, GWORLD, ASK, INCOMING, OUTGOING, BLOCKED }

    /**
     * data is the JSON item, null for notes and for headers other than the members one; header is
     * the translation key for HEADER and NOTE rows and null otherwise.
     */
    private record Row(Kind kind, JsonObject data, String header) { }
}
