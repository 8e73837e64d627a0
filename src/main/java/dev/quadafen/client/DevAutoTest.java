/*
 * Runs scripted end-to-end client tests when the quadafen.autotest property is set.
 * startIfRequested picks a suite by name, and that suite's build method appends Step records to
 * one list. tick then walks the list one step at a time: it waits on each step's condition up to
 * its timeout, runs the step's action, and pauses for its delay. Two client processes coordinate
 * through marker files in a shared run-shared folder: one side writes a flag with signal, and the
 * other polls it with has or reads its value. Results pass through check and fail into a report,
 * which finish writes to the game directory before it stops or halts the client.
 */
package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.Quadafen;
import dev.quadafen.client.ui.FriendsScreen;
import dev.quadafen.client.ui.GroupCreateScreen;
import dev.quadafen.client.ui.GroupSettingsScreen;
import dev.quadafen.client.ui.NgConfirmScreen;
import dev.quadafen.client.ui.ServerSettingsScreen;
import dev.quadafen.common.Visibility;
import dev.quadafen.common.Wire;
import dev.quadafen.common.net.Tunnel;
import dev.quadafen.names.NameStyle;
import dev.quadafen.names.NamesClient;
import dev.quadafen.voice.VoiceClient;
import dev.quadafen.voice.VoiceSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Scripted client test runs, switched on by a system property. Each suite
 * drives one client through a flow step by step, meets the other client
 * through marker files, and writes a report of its checks.
 */
final class DevAutoTest {

    /**
     * Boolean.getBoolean is true only when the system property holds "true" in any letter case.
     * While it is false, startIfRequested and tick both return at once, so the rest of the class
     * does nothing.
     */
    static final boolean ENABLED = Boolean.getBoolean("quadafen.autotest");

    /**
     * Selects which build method fills STEPS; the default "host" and any unknown name both lead to
     * buildHost.
     */
    private static final String SUITE = System.getProperty("quadafen.autotest.suite", "host");
    /**
     * Account name of the other test client, compared against the names in friend rows, group
     * members, server hosts and player lists.
     */
    private static final String PEER = System.getProperty("quadafen.autotest.peer", "Bob");
    /** Name of the test world on disk. */
    private static final String WORLD = System.getProperty("quadafen.autotest.world", "NgTest");

    /**
     * One scripted step. tick polls `until` (skipped when null) for at most `timeout` calls, runs
     * `action` if non-null, then idles `delayAfter` calls before looking at the next step. A step
     * that times out is logged as a failure and still runs its action.
     */
    private record Step(String name, BooleanSupplier until, int timeout, Runnable action, int delayAfter) {}

    /**
     * Filled once by the suite's build method before the first step runs; tick reads it strictly
     * in order through index.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Every logged line in order, written out by finish as the report file.
     */
    private static final List<String> REPORT = new ArrayList<>();
    /**
     * Position of the next step in STEPS; it equals STEPS.size() once the script is over.
     */
    private static int index;
    /**
     * Calls still to skip before the current step is looked at. It is set from delayAfter after
     * each step, and to 4 for the clean-shot pause.
     */
    private static int wait;
    /**
     * Calls spent polling the current step's condition; compared with its timeout and reset to 0
     * when the step runs.
     */
    private static int waited;
    /**
     * Count of failed checks, timeouts and step exceptions; zero at finish produces the ALL PASSED
     * line.
     */
    private static int failures;
    /**
     * Sequence number put into each screenshot file name, so the files sort in the order they were
     * taken.
     */
    private static int shot;
    /**
     * Calls to tick since the start, used for the 40-call settle and for the every-60 and every-40
     * resend timers inside some step conditions.
     */
    private static int ticks;
    /**
     * Guards startIfRequested so the script is built only once; a second build would append a
     * duplicate copy of every step.
     */
    private static boolean started;
    /**
     * Set by finish; after that, tick returns immediately.
     */
    private static boolean done;
    /**
     * Read once from the environment. Any value, even an empty one, turns on the clean-shot pause
     * before every step whose name starts with "shot".
     */
    private static final boolean CLEAN_SHOTS = System.getenv("QUADAFEN_CLEAN_SHOTS") != null;
    /**
     * Marks that the clean-shot preparation for the current shot step is done, so the next visit
     * to that step runs its action instead of preparing again.
     */
    private static boolean toastsCleared;

    private DevAutoTest() {}

    /**
     * Entry point for a run, guarded by ENABLED and started. After the hint and GUI-scale settings
     * (quadafen.autotest.guiScale, default 2), it logs the suite, the account and the peer, then
     * builds the suite's step list. Nothing runs until tick is called.
     */
    static void startIfRequested() {
        if (!ENABLED || started) return;
        started = true;
        // Skip the tutorial and the first-server hints.
        Minecraft.getInstance().getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
        Minecraft.getInstance().options.joinedFirstServer = true;

        // Bigger GUI scale so screenshots read well.
        Minecraft.getInstance().options.guiScale().set(
                Integer.getInteger("quadafen.autotest.guiScale", 2));

        log("suite " + SUITE + " as " + Minecraft.getInstance().getUser().getName() + ", peer " + PEER);
        // Each case only appends steps. Suites that end in a deliberate quit or halt set haltAtEnd
        // from their final step.
        switch (SUITE) {
            case "join" -> buildJoin();
            case "server-a" -> buildServerA();
            case "server-b" -> buildServerB();
            case "server-exit" -> buildServerExit();
            // The halt variant shares a build method with the crash variant and passes whether the
            // suite name starts with "server-halt": "server-halt-b" gives true, "server-crash-b"
            // gives false.
            case "server-crash-a", "server-halt-a" -> buildCrashA(SUITE.startsWith("server-halt"));
            case "server-crash-b", "server-halt-b" -> buildCrashB(SUITE.startsWith("server-halt"));
            case "server-crash-c", "server-halt-c" -> buildCrashC(SUITE.startsWith("server-halt"));
            case "server-download-a" -> buildDownloadA();
            case "server-download-b" -> buildDownloadB();
            // Same pattern with the "server-both-halt" prefix: "server-both-halt-c" passes true
            // and "server-both-exit-c" passes false.
            case "server-both-exit-a", "server-both-halt-a" -> buildBothA(SUITE.startsWith("server-both-halt"));
            case "server-both-exit-b", "server-both-halt-b" -> buildBothB(SUITE.startsWith("server-both-halt"));
            case "server-both-exit-c", "server-both-halt-c" -> buildBothC(SUITE.startsWith("server-both-halt"));
            case "server-icon-a" -> buildIconA();
            case "server-icon-b" -> buildIconB();
            case "server-compat-a" -> buildCompatA();
            case "server-compat-b" -> buildCompatB();
            case "beta-a" -> buildBetaA();
            case "entitle-a" -> buildEntitleA();
            case "entitle-b" -> buildEntitleB();
            case "shots-a" -> buildShotsA();
            case "shots-b" -> buildShotsB();
            // Any name not matched above, including "host", runs the host suite.
            default -> buildHost();
        }
    }

    /**
     * Advances the script by at most one step per call. The checks come in this order: the
     * onboarding screen is answered, 40 settle calls pass, any pending delay counts down, the
     * step's condition is polled up to its timeout, the optional clean-shot pause runs, then the
     * action. After the last action it calls finish in the same call.
     */
    static void tick() {
        if (!ENABLED || done) return;
        Minecraft mc = Minecraft.getInstance();
        // Counted before the onboarding and settle checks, so the settle window and the modulo
        // timers inside step conditions keep advancing while steps wait.
        ticks++;
        // The accessibility onboarding of a fresh config is declined and the
        // title screen opened in its place.
        if (mc.screen instanceof net.minecraft.client.gui.screens.AccessibilityOnboardingScreen) {
            mc.options.onboardAccessibility = false;
            mc.options.save();
            mc.setScreen(new TitleScreen());
            return;
        }
        // Give the client some ticks to settle before the first step.
        if (ticks < 40 || index >= STEPS.size()) return;

        // A pending delay uses up the whole call; with delayAfter 20, the next step is first
        // looked at 20 calls later.
        if (wait > 0) { wait--; return; }
        Step s = STEPS.get(index);

        // While the condition is false, the call ends until timeout calls have been spent. On the
        // timeout-th false poll the step is failed, and execution falls through to the clean-shot
        // check and the action. For timeout 600, polls 1 to 599 return early and poll 600 fails
        // and proceeds.
        if (s.until() != null && !s.until().getAsBoolean()) {
            if (++waited < s.timeout()) return;
            fail(s.name() + ": timed out waiting");
        }

        // With QUADAFEN_CLEAN_SHOTS set, clear the toasts and move the mouse
        // away before a shot, then wait a few ticks for the cleared frame.
        if (CLEAN_SHOTS && s.name().startsWith("shot") && !toastsCleared) {
            mc.getToasts().clear();
            // Only when a screen is open.
            if (mc.screen != null) moveMouseAway(mc);
            // The four-call wait lets the cleared toasts and the moved cursor reach a rendered
            // frame. index is unchanged, so the same step is visited again and its condition
            // polled again before the action.
            toastsCleared = true;
            wait = 4;
            return;
        }
        // Reset here so that the next shot step gets its own preparation pass.
        toastsCleared = false;

        waited = 0;
        // An exception from an action counts as one failure and is logged with its stack trace;
        // the script still moves on to the next step.
        try {
            if (s.action() != null) s.action().run();
        } catch (RuntimeException e) {
            fail(s.name() + ": " + e);
            Quadafen.LOG.error("[AutoTest] step failed", e);
        }
        // The delay and the index advance whether the action succeeded or threw.
        wait = s.delayAfter();
        index++;
        // finish runs in the same call as the last action, so the last step's delayAfter never
        // elapses.
        if (index >= STEPS.size()) finish(mc);
    }

    // region Shared flows

    /** Steps every Quadafen test needs: a live connection and the other test user as a friend. */
    private static void common() {
        // Two steps that most suites start with. The first waits up to 600 calls for the
        // connection, the second up to 2400 calls for PEER to appear as a friend. The befriend
        // condition has a side effect: it sends the friend request itself.
        NgClient ng = NgClient.get();
        step("online", ng::online, 600, () -> check(ng.online(), "connected to the Quadafen server"), 10);
        step("befriend " + PEER, () -> {
            boolean asked = ng.outgoing().stream().anyMatch(o -> PEER.equals(Wire.str(o, "name", "")));
            // The request is sent on each call where ticks is a multiple of 60, as long as no
            // outgoing request names PEER. Once one is pending, nothing more is sent.
            if (ticks % 60 == 0 && !asked) ng.send("friend_add", m -> m.addProperty("name", PEER));
            return friend() != null;
        }, 2400, () -> check(friend() != null, "friends with " + PEER), 10);
    }

    /**
     * Scans the friend rows for the first one named PEER. It returns null when none matches,
     * including before the friend list has arrived.
     */
    private static JsonObject friend() {
        for (JsonObject f : NgClient.get().friends()) {
            if (PEER.equals(Wire.str(f, "name", ""))) return f;
        }
        return null;
    }

    /**
     * First group whose name equals the argument exactly, or null. Unlike the cleanup in
     * buildHost, this is not a prefix match.
     */
    private static JsonObject groupNamed(String name) {
        for (JsonObject g : NgClient.get().groups()) {
            if (name.equals(Wire.str(g, "name", ""))) return g;
        }
        return null;
    }

    /**
     * First pending group invitation with that name, or null. The invitation keeps the group's id
     * under its "group" key rather than "id".
     */
    private static JsonObject invitedTo(String name) {
        for (JsonObject i : NgClient.get().groupInvites()) {
            if (name.equals(Wire.str(i, "name", ""))) return i;
        }
        return null;
    }

    /**
     * The first entry of the test group's world list, or null when the group or its list is
     * missing or empty.
     */
    private static JsonObject groupWorld() {
        JsonObject g = groupNamed(GROUP);
        if (g == null) return null;
        List<JsonObject> worlds = Wire.objs(g, "worlds");
        return worlds.isEmpty() ? null : worlds.get(0);
    }

    /**
     * Whether the test group lists a member with that exact name; false while the group itself is
     * unknown.
     */
    private static boolean groupHasMember(String name) {
        JsonObject g = groupNamed(GROUP);
        if (g == null) return false;
        for (JsonObject m : Wire.objs(g, "members")) {
            if (name.equals(Wire.str(m, "name", ""))) return true;
        }
        return false;
    }

    // endregion

    // region Host

    private static void buildHost() {
        // Host suite, paired with buildJoin on the peer. After connecting and befriending, it
        // screenshots the friends UI, replaces old test groups with a fresh one, invites the peer,
        // and opens a new flat world to the group. It then runs the operator, name-style and voice
        // checks, each in lockstep with the guest through marker files. It ends by going private,
        // waiting for the guest to leave, and stopping hosting.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        // Screenshot the friends screen first, while there is nothing to show.
        step("friends screen (title)", () -> mc.setScreen(new FriendsScreen(mc.screen)), 30);
        step("shot friends", () -> screenshot("friends_title"), 5);
        // Deletes every owned group whose name starts with GROUP, which catches leftovers from
        // earlier runs; groups this account does not own are left alone.
        step("old test groups", () -> {
            for (JsonObject g : ng.groups()) {
                if (Wire.str(g, "name", "").startsWith(GROUP) && "owner".equals(Wire.str(g, "role", "")))
                    ng.send("group_delete", m -> m.addProperty("group", Wire.str(g, "id", "")));
            }
        }, 20);
        // No action: it only waits until the exact test name no longer resolves, so the group made
        // next cannot be confused with a stale one.
        step("old test groups are gone", () -> groupNamed(GROUP) == null, 600, null, 5);

        step("create group screen", () -> {
            FriendsScreen.selectNewGroup(ng);
            mc.setScreen(new GroupCreateScreen(null));
        }, 20);
        step("shot create group", () -> screenshot("group_create"), 5);
        // Calls the screen's submit directly instead of clicking it. If another screen is open,
        // the step fails and nothing is created.
        step("make the group", () -> {
            if (mc.screen instanceof GroupCreateScreen s) s.submit(GROUP);
            else fail("the create-group screen is not open");
        }, 5);
        // groupNamed is called again for each use instead of being cached, so every check reads
        // the latest group list.
        step("group is there", () -> groupNamed(GROUP) != null, 600, () -> {
            check(groupNamed(GROUP) != null && "owner".equals(Wire.str(groupNamed(GROUP), "role", "")),
                    "I made the group \"" + GROUP + "\" and own it");
            FriendsScreen.showGroup(Wire.str(groupNamed(GROUP), "id", ""));
            mc.setScreen(new GroupSettingsScreen(null, Wire.str(groupNamed(GROUP), "id", "")));
        }, 20);
        step("shot group settings", () -> screenshot("group_settings"), 5);
        step("invite " + PEER, () -> {
            if (mc.screen instanceof GroupSettingsScreen s) s.inviteByName(PEER);
            else fail("the group settings are not open");
        }, 10);
        step("shot invited", () -> screenshot("group_invited"), 5);
        // The 6000-call timeout covers the peer's whole path, from starting up to accepting the
        // invitation.
        step("peer joined the group", () -> groupHasMember(PEER), 6000, () -> {
            check(groupHasMember(PEER), PEER + " accepted and is in the group");
            mc.setScreen(null);
        }, 10);

        step("groups tab (title)", () -> {
            FriendsScreen s = new FriendsScreen(null);
            mc.setScreen(s);
            clickTab(s, 2);
        }, 20);
        step("shot groups tab", () -> screenshot("groups_tab"), 5);

        // Into a world. Vanilla title screen, create a new singleplayer world.
        step("create world", () -> {
            mc.setScreen(new TitleScreen());
            createWorld(mc);
        }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400,
                () -> log("in world"), 60);

        // The pause menu, for a screenshot.
        step("pause menu", () -> mc.setScreen(new net.minecraft.client.gui.screens.PauseScreen(true)), 20);
        step("shot pause", () -> screenshot("pause_menu"), 5);

        // Host screen for real.
        step("host screen", () -> mc.setScreen(new dev.quadafen.client.ui.HostScreen(null)), 20);
        step("shot host", () -> screenshot("host_screen"), 5);

        // Plant a stale operator entry in the op list, and check that opening
        // the world clears it.
        step("stale operator", () -> {
            // nameUUIDFromBytes gives the same UUID for the same input on every run, so the
            // planted entry is identical each time.
            var profile = new com.mojang.authlib.GameProfile(
                    UUID.nameUUIDFromBytes("stale".getBytes(StandardCharsets.UTF_8)), "StaleOp");
            mc.getSingleplayerServer().getPlayerList().getOps()
                    .add(new net.minecraft.server.players.ServerOpListEntry(profile, 4, false));
            // The size check expects the op list of the freshly created world to hold only the
            // planted entry.
            check(mc.getSingleplayerServer().getPlayerList().getOps().getEntries().size() == 1,
                    "a stale operator is in the op list");
        }, 5);

        // Open the world to the group.
        step("open world", () -> check(ng.hosting.open(Visibility.GROUP,
                        Wire.str(groupNamed(GROUP), "id", ""), GameType.CREATIVE, true, 12, true),
                "world opened to the group"), 10);
        // Polls for up to 200 calls until the planted entry is gone; a timeout here is reported by
        // tick as a failure.
        step("stale operator is gone", () -> mc.getSingleplayerServer().getPlayerList().getOps().getEntries().isEmpty(), 200,
                () -> check(true, "opening the world removed the stale operator from the op list"), 5);
        // The 12 passed to open is expected to show up as the vanilla server's player limit.
        step("max players", () -> check(ng.hosting.vanillaMaxPlayers() == 12,
                "vanilla player limit follows max players (12): " + ng.hosting.vanillaMaxPlayers()), 5);
        // Waits for an invite code before reopening the host screen, so the next screenshot shows
        // the code.
        step("code", () -> ng.hosting.code() != null, 400, () -> {
            check(ng.hosting.code() != null, "invite code " + ng.hosting.code());
            mc.setScreen(new dev.quadafen.client.ui.HostScreen(null));
        }, 20);
        step("shot hosting", () -> screenshot("host_open"), 5);

        // The code tab of the friends screen.
        step("code tab", () -> {
            FriendsScreen s = new FriendsScreen(null);
            mc.setScreen(s);
            clickTab(s, 4);
        }, 20);
        step("shot code", () -> { screenshot("code_tab"); mc.setScreen(null); }, 5);

        // Waits up to 6000 calls for a guest, then checks that a tunnel path is recorded for that
        // guest's UUID. The log prints "?" when there is none.
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 6000, () -> {
            check(!ng.hosting.guests().isEmpty(), "a guest is in the world: " + ng.hosting.guests().get(0).getGameProfile().getName());
            Tunnel.Path path = ng.hosting.pathOf(ng.hosting.guests().get(0).getUUID());
            check(path != null, "guest path " + (path == null ? "?" : path.id()));
        }, 60);

        // The Players screen lists who is in the world.
        step("players screen", () -> mc.setScreen(new dev.quadafen.client.ui.PlayersScreen(null)), 30);
        step("shot players", () -> { screenshot("players"); mc.setScreen(null); }, 5);
        step("shot world", () -> screenshot("host_world_with_guest"), 5);

        // Cheats are on, yet a guest is still no operator.
        step("guest is no operator", () -> has("bob-denied"), 2400, () -> {
            var server = mc.getSingleplayerServer();
            ServerPlayer bob = ng.hosting.guests().get(0);
            // Both conditions must hold: level 0 from getProfilePermissions and absence from the
            // op list, even though the world allows cheats.
            check(server.getProfilePermissions(bob.getGameProfile()) == 0 && !server.getPlayerList().isOp(bob.getGameProfile()),
                    "cheats on, yet the guest is level 0 on the host's server: " + server.getProfilePermissions(bob.getGameProfile()));
            check(!server.getPlayerList().isAllowCommandsForAllPlayers(),
                    "cheats are not switched on for everybody");
            // And the host keeps its own level.
            check(server.getProfilePermissions(mc.player.getGameProfile()) == 4, "the host itself is level 4");
        }, 5);

        // The host makes the guest an operator at level 2.
        step("grant level 2", () -> {
            // Start of the permission handshake with buildJoin. Each signal here releases a
            // matching has wait on the guest, and each guest signal releases the next host step.
            // The order is: guest denied, grant 2, granted, guest proved, revoke, revoked, guest
            // lost, grant again, regranted.
            var server = mc.getSingleplayerServer();
            ServerPlayer bob = ng.hosting.guests().get(0);
            check(ng.hosting.grant(bob.getUUID(), 2), "granted the guest operator level 2");
            check(server.getProfilePermissions(bob.getGameProfile()) == 2,
                    "the guest is level 2 now: " + server.getProfilePermissions(bob.getGameProfile()));
            signal("bob-granted", "1");
        }, 5);
        step("guest used a command", () -> has("bob-proved"), 2400, null, 5);

        // ...and takes it back, without anything left in the op list.
        step("revoke", () -> {
            // Granting level 0 is how a grant is taken back; the check below reads the result in
            // the same call.
            var server = mc.getSingleplayerServer();
            ServerPlayer bob = ng.hosting.guests().get(0);
            ng.hosting.grant(bob.getUUID(), 0);
            check(server.getProfilePermissions(bob.getGameProfile()) == 0
                    && !server.getPlayerList().isOp(bob.getGameProfile()), "revoked: level 0 again");
        }, 5);
        // Wait until the permissions are applied and the op list is empty.
        step("op list settled", () -> NestPerms.whenApplied().isDone()
                && mc.getSingleplayerServer().getPlayerList().getOps().getEntries().isEmpty(), 200, () -> {
            // The wait above also requires NestPerms.whenApplied() to be done, so the op list is
            // read only after the revocation has been applied.
            check(mc.getSingleplayerServer().getPlayerList().getOps().getEntries().isEmpty(),
                    "the server's op list holds nothing of the old grant");
            signal("bob-revoked", "1");
        }, 5);
        step("guest lost it", () -> has("bob-lost"), 2400, null, 5);

        // ...and again at level 2, which the rest of the test runs on.
        step("grant again", () -> {
            // Level 2 is restored because the guest later needs it to teleport next to the host
            // and to manage voice.
            ServerPlayer bob = ng.hosting.guests().get(0);
            ng.hosting.grant(bob.getUUID(), 2);
            // quadafen-ops.json in the world root keeps the grant with the world.
            check(Files.exists(mc.getSingleplayerServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                    .resolve("quadafen-ops.json")), "the grant is kept in the world folder");
            signal("bob-regranted", "1");
        }, 5);

        // Styled names for the host and the guest.
        step("style names", () -> {
            // Gives the host and the guest different styles. Later checks look for the guest's
            // nickname and prefix in the server-side display name, and for the host's prefix at
            // the start of the host's own name.
            UUID bob = ng.hosting.guests().get(0).getUUID();
            NamesClient.edit(mc.player.getUUID(), new NameStyle("", 0xFFAA00,
                    "\u265B", 0xFFFF55,
                    "\u904B\u55B6\u30FB\u8CEA\u554F\u306F\u3053\u3061\u3089", 0xFFFF55));
            NamesClient.edit(bob, new NameStyle("\u307C\u3076", 0x55FFFF,
                    "\u2605", 0xFF55FF, "", -1));
        }, 20);
        // The client name table holding at least two entries is taken as both styles having
        // arrived.
        step("styles synced", () -> dev.quadafen.names.Names.clientTable.size() >= 2, 400, () -> {
            ServerPlayer bob = ng.hosting.guests().get(0);
            String shown = bob.getDisplayName().getString();
            check(shown.contains("\u2605") && shown.contains("\u307C\u3076"),
                    "guest's display name on the server: " + shown);
            check(mc.player.getDisplayName().getString().startsWith("\u265B"),
                    "host's own display name: " + mc.player.getDisplayName().getString());

            // One chat message, so the chat line shows the styled name.
            mc.player.connection.sendChat("\u3053\u3093\u306B\u3061\u306F\u3001\u904B\u55B6\u3067\u3059");
            mc.setScreen(new dev.quadafen.client.ui.NamesScreen(null));
        }, 30);
        // A nickname that amounts to someone else's name is refused.
        step("nickname clash", () -> {
            // Tries to give the guest a nickname that equals the host's account name once case and
            // spaces are ignored. The 60-call delay gives the refusal time to land before the next
            // step looks at the result.
            UUID bob = ng.hosting.guests().get(0).getUUID();
            NamesClient.edit(bob,
                    new NameStyle("a lice", 0x55FFFF, "\u2605", 0xFF55FF, "", -1));
        }, 60);
        // A condition that is already true with timeout 1 runs the action on the first poll; this
        // form appears throughout wherever a step must run right after the previous delay.
        step("nickname refused", () -> true, 1, () -> {
            ServerPlayer bob = ng.hosting.guests().get(0);
            String shown = bob.getDisplayName().getString();
            check(shown.contains("\u307C\u3076") && !shown.contains("lice"),
                    "a nickname equal to the host's name (ignoring case and spaces) was refused: " + shown);
            // The same check, asked of the server directly: a player's own
            // nickname is not a clash.
            var server = mc.getSingleplayerServer();
            // The guest's account name in upper case still counts as a clash for the host, while
            // the guest's own nickname does not clash with the guest.
            check(dev.quadafen.names.Names.clashingNick(server, mc.player.getUUID(), "BOB") != null,
                    "a nickname equal to the guest's Minecraft name is a clash for the host");
            check(dev.quadafen.names.Names.clashingNick(server, bob.getUUID(), "\u307C\u3076") == null,
                    "the guest keeps their own nickname");
        }, 5);
        step("shot names", () -> screenshot("names_screen"), 5);
        step("edit screen", () -> {
            ServerPlayer bob = ng.hosting.guests().get(0);
            mc.setScreen(new dev.quadafen.client.ui.NameEditScreen(mc.screen, bob.getUUID(), bob.getGameProfile().getName()));
        }, 20);
        step("shot edit", () -> { screenshot("name_edit"); mc.setScreen(null); }, 5);

        // The voice steps are appended here, between the name checks and going private.
        voiceHost(mc);

        // Back to private, let the guest leave, and stop hosting.
        step("go private", () -> ng.hosting.setVisibility(Visibility.PRIVATE), 100);
        // Going private is expected to drop the guest; the wait allows up to 3600 calls.
        step("guest leaves", () -> ng.hosting.guests().isEmpty(), 3600,
                () -> check(ng.hosting.guests().isEmpty(), "guest left"), 20);
        step("stop hosting", () -> ng.hosting.stop(true), 20);
    }

    /**
     * Guest suite, paired with buildHost. It accepts the group invitation and joins the shared
     * world through the group. It then shows that commands are refused without a grant, work after
     * it, and are refused again after revocation, answering each host marker with its own. Then it
     * checks the styled names, moves next to the host for the nametag shot, runs the guest voice
     * steps and leaves.
     */
    private static void buildJoin() {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        // The host invites us to the group.
        step("group invitation", () -> invitedTo(GROUP) != null, 6000, () -> {
            // Being invited must not already make this client a member; the two checks run
            // together.
            check(invitedTo(GROUP) != null, "invited to the group \"" + GROUP + "\" by "
                    + Wire.str(Wire.obj(invitedTo(GROUP), "from"), "name", "?"));
            check(groupNamed(GROUP) == null, "an invitation is not a membership");
            FriendsScreen s = new FriendsScreen(null);
            mc.setScreen(s);
            clickTab(s, 2);
        }, 20);
        step("shot invitation", () -> screenshot("groups_tab_invited"), 5);
        // The accept message carries the id from the invitation's "group" field. The next wait
        // needs the group to appear and the invitation to disappear.
        step("accept", () -> ng.send("group_accept", m -> m.addProperty("group", Wire.str(invitedTo(GROUP), "group", ""))), 10);
        step("in the group", () -> groupNamed(GROUP) != null && invitedTo(GROUP) == null, 400, () -> {
            check(groupNamed(GROUP) != null, "I am in the group \"" + GROUP + "\"");
            FriendsScreen.showGroup(Wire.str(groupNamed(GROUP), "id", ""));
            mc.setScreen(null);
        }, 10);

        // The shared world shows up in the group's world list.
        step("world appears in the group", () -> groupWorld() != null && Wire.bool(groupWorld(), "joinable", false), 6000, () -> {
            // Reaching here needs both a listed world and its joinable flag set.
            check(true, PEER + "'s world is listed in the group as joinable");
        }, 10);
        step("groups tab", () -> {
            FriendsScreen s = new FriendsScreen(null);
            mc.setScreen(s);
            clickTab(s, 2);
        }, 20);
        step("shot groups tab", () -> screenshot("groups_tab_with_world"), 5);

        // Join the shared world.
        step("join", () -> ng.joining.joinWorld(groupWorld()), 6);
        // Runs with no delay after the join step's 6 calls, so the connecting screen is still
        // open. Either the mod's screen or the vanilla connect screen passes.
        step("shot connecting", () -> {
            check(mc.screen instanceof dev.quadafen.client.ui.ConnectingScreen
                    || mc.screen instanceof net.minecraft.client.gui.screens.ConnectScreen, "connecting screen shown");
            screenshot("connecting");
        }, 0);
        // A set current server tells this world apart from a singleplayer one, and a null screen
        // means the connection has finished.
        step("in friend's world", () -> mc.player != null && mc.getCurrentServer() != null && mc.screen == null, 1200, () -> {
            check(ng.joining.viaQuadafen(), "connected through Quadafen");
            check(ng.joining.path() != null, "path " + (ng.joining.path() == null ? "?" : ng.joining.path().id()));
        }, 100);
        step("shot joined", () -> screenshot("joined_world"), 10);

        // Cheats are on, yet operator commands are refused for a guest.
        step("no operator rights", () -> mc.player != null, 100, () -> {
            // Records the starting height and diamond count, then sends four commands that a guest
            // without rights must not be able to run.
            check(!mc.player.hasPermissions(2), "cheats on in the host's world, still no operator rights for a guest");
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE, "I start in creative");
            guestY[0] = mc.player.getY();
            guestDiamonds[0] = diamonds();
            mc.player.connection.sendCommand("gamemode survival");
            mc.player.connection.sendCommand("give @s minecraft:diamond 3");
            // Forty blocks up, if the tp were allowed.
            mc.player.connection.sendCommand("tp @s " + mc.player.getX() + " " + (mc.player.getY() + 40) + " " + mc.player.getZ());
            // Asking to be made an operator must not change the permission check made after the
            // delay.
            mc.player.connection.sendCommand("op " + mc.player.getGameProfile().getName());
        }, 80);
        step("command refused", () -> true, 1, () -> {
            // All of them must have done nothing.
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE,
                    "/gamemode as a guest changed nothing: " + mc.gameMode.getPlayerMode());
            check(diamonds() == guestDiamonds[0], "/give as a guest gave nothing: " + diamonds());
            // A successful tp would add 40 to Y, and 5 blocks of slack keeps ordinary movement
            // from failing the check. Starting at 64, a refused tp leaves about 64 and an allowed
            // one about 104.
            check(Math.abs(mc.player.getY() - guestY[0]) < 5, "/tp as a guest moved nobody: " + mc.player.getY() + " (was " + guestY[0] + ")");
            check(!mc.player.hasPermissions(2), "/op as a guest made nobody an operator");
            signal("bob-denied", "1");
        }, 5);

        // The host's marker alone is not enough: the grant must also have reached this client's
        // own permission check.
        step("granted", () -> has("bob-granted") && mc.player.hasPermissions(2), 2400, () -> {
            check(true, "the host granted me level 2");
            mc.player.connection.sendCommand("gamemode survival");
        }, 5);
        // Switching to survival and back proves that the grant works, and leaves the creative mode
        // that later steps expect.
        step("command worked", () -> mc.gameMode.getPlayerMode() == GameType.SURVIVAL, 400, () -> {
            check(true, "/gamemode works for the player the host granted");
            mc.player.connection.sendCommand("gamemode creative");
        }, 5);
        step("back to creative", () -> mc.gameMode.getPlayerMode() == GameType.CREATIVE, 400,
                () -> signal("bob-proved", "1"), 5);

        // Taken back while playing: the command is refused again.
        step("revoked", () -> has("bob-revoked") && !mc.player.hasPermissions(2), 2400, () -> {
            // Sends the survival command again after the revocation. The next step, 60 calls
            // later, expects creative to be unchanged.
            check(true, "the host took it back: no operator rights again");
            mc.player.connection.sendCommand("gamemode survival");
        }, 60);
        step("command refused again", () -> true, 1, () -> {
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE,
                    "/gamemode after the revocation changed nothing: " + mc.gameMode.getPlayerMode());
            signal("bob-lost", "1");
        }, 5);

        // ...and again at level 2, which the rest of the run needs.
        step("granted again", () -> has("bob-regranted") && mc.player.hasPermissions(2), 2400,
                () -> check(true, "level 2 again (the tp below needs it)"), 5);

        // Styled names: my own display name reflects the style, and the
        // host's carries the crown.
        step("styles arrive", () -> dev.quadafen.names.Names.clientTable.size() >= 2, 2400, () -> {
            // The loop covers every player except this one. With only the host present, it checks
            // the host's prefix and teleports to 3.5 blocks along x from the host. Locale.ROOT
            // keeps a dot as the decimal separator in the command.
            check(mc.player.getDisplayName().getString().contains("\u307C\u3076"),
                    "my restyled name: " + mc.player.getDisplayName().getString());
            for (var p : mc.level.players()) {
                if (p == mc.player) continue;
                check(p.getDisplayName().getString().startsWith("\u265B"),
                        "host's name as I see it: " + p.getDisplayName().getString());
                // Close enough for the nametag to be on screen.
                mc.player.connection.sendCommand(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f",
                        p.getX() + 3.5, p.getY(), p.getZ()));
            }
        }, 40);
        // Looks at a point 0.6 blocks above each other player's eyes, where the nametag is drawn.
        step("face host", () -> {
            for (var p : mc.level.players()) {
                if (p != mc.player) mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                        p.getEyePosition().add(0, 0.6, 0));
            }
        }, 20);
        step("shot nametag", () -> screenshot("nametag_from_guest"), 5);

        voiceJoin(mc);

        step("friends screen in world", () -> mc.setScreen(new FriendsScreen(null)), 30);
        step("shot friends in world", () -> { screenshot("friends_in_world"); mc.setScreen(null); }, 5);

        // Disconnects and opens the title screen; the next step waits until the level is gone.
        step("leave", () -> {
            if (mc.level != null) mc.level.disconnect();
            mc.disconnect();
            mc.setScreen(new TitleScreen());
        }, 60);
        step("back at title", () -> mc.level == null, 400, () -> check(mc.level == null, "left the world"), 10);
    }

    // endregion

    // region Voice

    /** Heard energy at the start of a measurement. */
    private static final double[] mark = new double[2];

    /** The energy heard so far from the other player, both channels summed. */
    private static double heard() {
        // Reads the running energy total for the other player and adds both channels together. It
        // returns 0 while no other player is present.
        UUID other = other();
        if (other == null) return 0;
        double[] e = VoiceClient.energy(other);
        return e[0] + e[1];
    }

    /**
     * A measurement is the difference between two readings of the running total: startMeasure
     * stores the baseline in mark[0], and measured subtracts it.
     */
    private static void startMeasure() { mark[0] = heard(); }

    private static double measured() { return heard() - mark[0]; }

    /** The other player in this world, or null. */
    private static UUID other() {
        // First player in the loaded level that is not this client. mc.level must be set, and with
        // several other players only the first is used.
        Minecraft mc = Minecraft.getInstance();
        for (var p : mc.level.players()) if (p != mc.player) return p.getUUID();
        return null;
    }

    /** The host's part of the voice test. */
    private static void voiceHost(Minecraft mc) {
        // Clear-line energy, kept in an array so that one step can store it and later steps can
        // compare against it.
        final double[] clear = new double[1];

        // Waits until voice is available, then checks that it is on and that the host may change
        // its rules.
        step("voice config", VoiceClient::available, 400, () -> {
            check(VoiceClient.settings().enabled(), "voice is on in the world: " + VoiceClient.settings());
            check(VoiceClient.canManage(), "the host may change the voice rules");
        }, 10);

        // The guest writes this marker once its own voice setup is done; the 40-call delay lets
        // audio from it build up.
        step("guest is close", () -> has("bob-near"), 2400, null, 40);
        // 1e9 is the threshold for "heard" here, applied to the whole running total rather than to
        // one measurement window.
        step("hear guest", () -> heard() > 1e9, 600, () -> {
            check(heard() > 1e9, "the host hears the guest's voice: " + (long) heard());
        }, 5);
        step("mic open", () -> check(VoiceClient.talking(), "the host's own voice is being sent"), 5);

        // Voice screens, for the screenshots.
        step("voice screen", () -> mc.setScreen(new dev.quadafen.client.ui.VoiceScreen(null)), 30);
        step("shot voice", () -> screenshot("voice_screen"), 5);
        step("voice world screen", () -> mc.setScreen(new dev.quadafen.client.ui.VoiceWorldScreen(null)), 20);
        step("shot voice world", () -> screenshot("voice_world"), 5);
        step("voice players screen", () -> mc.setScreen(new dev.quadafen.client.ui.VoicePlayersScreen(null)), 20);
        step("shot voice players", () -> { screenshot("voice_players"); mc.setScreen(null); }, 5);

        // --- hearing through walls and mutes ---

        step("clear line", () -> {
            // Settings go back to default first, so the baseline measures an open line. Each
            // window below is the 60-call delay after a start step, which keeps the totals
            // comparable.
            VoiceClient.setWorldSettings(VoiceSettings.DEFAULT);
            startMeasure();
        }, 60);
        step("clear measured", () -> {
            // Stores the clear total, then switches to walls value 2 (reported as "not heard") and
            // builds the wall. The 30-call delay lets both take effect before the next window
            // starts.
            clear[0] = measured();
            check(clear[0] > 1e9, "clear line: " + (long) clear[0]);
            VoiceClient.setWorldSettings(VoiceSettings.DEFAULT.withWalls(2));
            // A stone wall halfway between the two players.
            var bob = mc.level.getPlayerByUUID(other());
            // The wall goes at the floor of the midpoint of the two x coordinates: host at 10.2
            // and guest at 13.7 puts it at 11. This relies on the guest having teleported 3.5
            // blocks along x in buildJoin.
            int x = (int) Math.floor((mc.player.getX() + bob.getX()) / 2);
            int y = (int) Math.floor(mc.player.getY());
            int z = (int) Math.floor(mc.player.getZ());
            // Fills a slab one block thick, from one block below the host's feet to three above,
            // and three blocks to either side in z.
            mc.player.connection.sendCommand(String.format(
                    Locale.ROOT, "fill %d %d %d %d %d %d minecraft:stone", x, y - 1, z - 3, x, y + 3, z + 3));
        }, 30);
        step("blocked start", DevAutoTest::startMeasure, 60);
        step("blocked measured", () -> {
            double b = measured();
            // A blocking wall must leave under 2% of the clear total. With a clear total of 5e10,
            // the blocked window must stay below 1e9.
            check(b < clear[0] * 0.02, "a wall with \"not heard\": " + (long) b + " (clear " + (long) clear[0] + ")");
            // Next setting: walls value 1 with a wall loss of 50, reported as muffled at 50% per
            // block.
            VoiceClient.setWorldSettings(VoiceSettings.DEFAULT.withWalls(1).withWallLoss(50));
        }, 30);
        step("muffled start", DevAutoTest::startMeasure, 60);
        step("muffled measured", () -> {
            // Attenuated, not silent, not full.
            double m = measured();
            // Muffled means between 3% and 60% of clear. With clear at 5e10, a reading from 1.5e9
            // to 3e10 passes; anything quieter or louder fails.
            check(m > clear[0] * 0.03 && m < clear[0] * 0.6,
                    "a wall with \"muffled\" (50%/block): " + (long) m + " (clear " + (long) clear[0] + ")");
            // Settings go back to default so that the mute window measures only the mute.
            VoiceClient.setWorldSettings(VoiceSettings.DEFAULT);

            // The host mutes the guest for everyone, including the host.
            VoiceClient.serverMute(other(), true);
        }, 30);
        step("muted start", DevAutoTest::startMeasure, 60);
        // A server mute must bring the window under 2% of clear, the same bound as the blocking
        // wall.
        step("muted measured", () -> {
            double m = measured();
            check(m < clear[0] * 0.02, "guest muted for everyone: " + (long) m);
            // The mute is lifted before the marker is written, so the guest's final wait for being
            // unmuted can succeed.
            VoiceClient.serverMute(other(), false);
            signal("voice-done", "1");
        }, 20);
    }

    /** The guest's part: the settings arrived, the hearing works, and I can manage. */
    private static void voiceJoin(Minecraft mc) {
        // Guest voice steps. canManage is part of the wait because the host's level-2 grant must
        // have arrived; the near marker then lets the host start listening.
        step("voice config", () -> VoiceClient.available() && VoiceClient.canManage(), 400, () -> {
            check(VoiceClient.settings().enabled(), "voice settings arrived");
            check(VoiceClient.canManage(), "the guest the host made an operator may change the voice rules");
            signal("bob-near", "1");
        }, 10);

        step("hear host", () -> heard() > 1e9, 600, () -> {
            check(heard() > 1e9, "the guest hears the host's voice: " + (long) heard());
        }, 5);
        step("shot voice hud", () -> screenshot("voice_hud"), 5);

        // Waits for the host's done marker and for this client to be unmuted again, up to 4800
        // calls.
        step("host done with voice", () -> has("voice-done") && !VoiceClient.meServerMuted(), 4800, () -> {
            check(!VoiceClient.meServerMuted(), "unmuted again");
        }, 10);
    }

    // endregion

    // region Servers

    private static JsonObject nestNamed(String name) {
        // First server row in the current list whose name equals the argument, or null.
        for (JsonObject h : NgClient.get().nests()) {
            if (name.equals(Wire.str(h, "name", ""))) return h;
        }
        return null;
    }

    /**
     * Exact name of the test group; old copies are found by this prefix in buildHost.
     */
    private static final String GROUP = "NgGroup";
    /**
     * This run's server name. The suites that create the server set it directly; the others load
     * it lazily from the shared marker.
     */
    private static String serverName;

    /** The name of this run's server, from this run or the shared file. */
    private static String server() {
        // Reads the marker once and caches it. Until the marker exists it returns "?", which no
        // test server is named, so waits on nestNamed(server()) keep polling.
        if (serverName == null && has("server-name")) serverName = read("server-name");
        return serverName == null ? "?" : serverName;
    }

    /** The block position the owner built at, so every run checks the same spot. */
    private static int[] base() {
        // Parses the base marker, written as three integers separated by spaces such as "10 64
        // -5". An absent or malformed marker makes parseInt throw.
        String[] p = read("base").split(" ");
        return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
    }

    /** Whether the block at (base x + dx, base y, base z + 3) is the given one. */
    private static boolean blockAt(int dx, Block block) {
        // False without a level or before the base marker exists. With base 10 64 -5 and dx 2 it
        // reads 12 64 -2; suites use dx 0 for gold, 2 for emerald and 4 for diamond or lapis.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !has("base")) return false;
        int[] b = base();
        return mc.level.getBlockState(new BlockPos(b[0] + dx, b[1], b[2] + 3)).is(block);
    }

    /** The host makes the first guest an operator at level 2. */
    private static void grantGuest(NgClient ng) {
        // Plain grant used by the crash and both-leave suites, where the guest side only waits for
        // level 2.
        step("grant the guest operator level 2", () -> {
            ServerPlayer g = firstGuest(ng);
            check(ng.hosting.grant(g.getUUID(), 2), "made " + g.getGameProfile().getName()
                    + " an operator (level 2) of the server");
        }, 5);
    }

    /**
     * Throws when no guest is present; callers reach it only after a guest-arrived wait.
     */
    private static ServerPlayer firstGuest(NgClient ng) {
        return ng.hosting.guests().get(0);
    }

    /** The guest becomes an admin of the server first, which alone gives no operator rights; then grant, revoke and grant again. */
    private static void grantGuestChecked(NgClient ng) {
        // Owner side of the admin-and-operator handshake with waitOperatorChecked. Admin status is
        // set first and must leave the guest at level 0. The owner's grant, a revoke and a second
        // grant follow, each confirmed by NestPerms and by the integrated server before the next
        // marker is written.
        Minecraft mc = Minecraft.getInstance();

        step("make the guest an admin", () -> {
            ServerPlayer g = firstGuest(ng);
            String nestId = ng.hosting.nestId;
            // The update names the server and carries an admin object holding the guest's UUID and
            // on=true.
            ng.send("nest_update", m -> {
                m.addProperty("nest", nestId);
                JsonObject a = new JsonObject();
                a.addProperty("uuid", g.getUUID().toString());
                a.addProperty("on", true);
                m.add("admin", a);
            });
        }, 5);
        // Polls the server row until the guest's member entry has admin set; returns false while
        // the row is missing.
        step("an admin, and still no operator", () -> {
            JsonObject v = ng.nestById(ng.hosting.nestId);
            if (v == null) return false;
            for (JsonObject p : Wire.objs(v, "members")) {
                if (firstGuest(ng).getUUID().toString().equals(Wire.str(p, "uuid", ""))
                        && Wire.bool(p, "admin", false)) return true;
            }
            return false;
        }, 600, () -> {
            var server = mc.getSingleplayerServer();
            ServerPlayer g = firstGuest(ng);
            check(server.getProfilePermissions(g.getGameProfile()) == 0
                    && !server.getPlayerList().isOp(g.getGameProfile()),
                    "the guest is an admin of the server and still level 0: "
                    + server.getProfilePermissions(g.getGameProfile()));
            signal("bob-admin", "1");
        }, 5);
        // Grants level 2 only after the guest reports that its command was refused while it was
        // only an admin.
        step("the guest was refused", () -> has("bob-denied"), 2400, () -> {
            ServerPlayer g = firstGuest(ng);
            check(ng.hosting.grant(g.getUUID(), 2), "granted the admin operator level 2 (the owner's grant)");
        }, 5);
        step("the grant is in force",
                () -> NestPerms.levelOf(firstGuest(ng).getUUID()) == 2
                && mc.getSingleplayerServer().getProfilePermissions(firstGuest(ng).getGameProfile()) == 2, 600,
                () -> signal("bob-granted", "1"), 5);
        step("the guest used a command", () -> has("bob-proved"), 2400, null, 5);
        // Level 0 revokes. The next step waits until NestPerms, the applied state, the op list and
        // the server's own level all agree.
        step("take the level back", () -> ng.hosting.grant(firstGuest(ng).getUUID(), 0), 5);
        step("revoked everywhere", () -> {
            var server = mc.getSingleplayerServer();
            ServerPlayer g = firstGuest(ng);
            return NestPerms.levelOf(g.getUUID()) == 0 && NestPerms.whenApplied().isDone()
                    && server.getPlayerList().getOps().getEntries().isEmpty()
                    && server.getProfilePermissions(g.getGameProfile()) == 0;
        }, 600, () -> {
            check(true, "taken back: level 0, and the server's op list holds nothing of it");
            signal("bob-revoked", "1");
        }, 5);
        step("the guest lost it", () -> has("bob-lost"), 2400, null, 5);
        // This final grant is what the guest's building step needs.
        step("grant again for the build", () -> check(ng.hosting.grant(firstGuest(ng).getUUID(), 2), "level 2 again"), 5);
    }

    /**
     * Guest side of grantGuestChecked. Each step waits on the owner's marker, tests a gamemode
     * command, and answers with its own marker.
     */
    private static void waitOperatorChecked(Minecraft mc) {
        step("admin, no operator", () -> has("bob-admin"), 2400, () -> {
            check(!mc.player.hasPermissions(2), "an admin of the server without a grant has no operator rights");
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE, "I start in creative");
            mc.player.connection.sendCommand("gamemode survival");
        }, 60);
        step("command refused", () -> true, 1, () -> {
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE,
                    "/gamemode as an admin without a grant changed nothing: " + mc.gameMode.getPlayerMode());
            signal("bob-denied", "1");
        }, 5);
        step("granted", () -> has("bob-granted") && mc.player.hasPermissions(2), 2400, () -> {
            check(true, "the owner granted me level 2");
            mc.player.connection.sendCommand("gamemode survival");
        }, 5);
        step("command worked", () -> mc.gameMode.getPlayerMode() == GameType.SURVIVAL, 400, () -> {
            check(true, "/gamemode works after the grant");
            mc.player.connection.sendCommand("gamemode creative");
        }, 5);
        step("back to creative", () -> mc.gameMode.getPlayerMode() == GameType.CREATIVE, 400,
                () -> signal("bob-proved", "1"), 5);
        step("revoked", () -> has("bob-revoked") && !mc.player.hasPermissions(2), 2400, () -> {
            check(true, "the owner took it back: no operator rights again");
            mc.player.connection.sendCommand("gamemode survival");
        }, 60);
        step("refused again", () -> true, 1, () -> {
            check(mc.gameMode.getPlayerMode() == GameType.CREATIVE,
                    "/gamemode after the revocation changed nothing: " + mc.gameMode.getPlayerMode());
            signal("bob-lost", "1");
        }, 5);
        // The last grant has no marker; this wait is on the permission itself, up to 1200 calls.
        step("made an operator again", () -> mc.player.hasPermissions(2), 1200, () -> {
            check(true, "the owner made me an operator again (level 2) for the build");
        }, 5);
    }

    /**
     * Guest wait used with grantGuest. Only the operator level is checked, with no denial round.
     */
    private static void waitOperator(Minecraft mc) {
        step("made an operator", () -> mc.player != null && mc.player.hasPermissions(2), 1200, () -> {
            check(true, "the host made me an operator (level 2)");
        }, 5);
    }

    /**
     * Height and diamond count before the guest's forbidden commands, kept in arrays so one step
     * records them and the next step compares.
     */
    private static final double[] guestY = new double[1];
    private static final int[] guestDiamonds = new int[1];

    /** Places a block at (base x + dx, base y, base z + 3) by command. */
    private static void setBlock(int dx, String block) {
        // Sends a setblock at the same offsets blockAt reads: with base 10 64 -5 and dx 4 the
        // command is "setblock 14 64 -2 ...". Needs the base marker and operator rights.
        int[] b = base();
        Minecraft.getInstance().player.connection.sendCommand(
                String.format(Locale.ROOT, "setblock %d %d %d %s", b[0] + dx, b[1], b[2] + 3, block));
    }

    /**
     * Diamonds in this player's inventory, or -1 without a player, which never equals a count the
     * checks expect.
     */
    private static int diamonds() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? -1 : mc.player.getInventory().countItem(net.minecraft.world.item.Items.DIAMOND);
    }

    /** How often this client was told that a world went back to its last save. */
    static volatile int rollbacks;

    /** Whether I am in somebody else's world, connected through Quadafen. */
    private static boolean inGuestWorld() {
        Minecraft mc = Minecraft.getInstance();
        // Requires a player, a server connection, no open screen and a join made through Quadafen.
        return mc.player != null && mc.getCurrentServer() != null && mc.screen == null
                && NgClient.get().joining.viaQuadafen();
    }

    /** Leaves the current world and goes back to the title screen. */
    private static void leaveAsGuest() {
        // Used both to leave a friend's world and to leave this client's own singleplayer world.
        // Unlike leaveSingleplayer, it passes no screen to disconnect.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) mc.level.disconnect();
        mc.disconnect();
        mc.setScreen(new TitleScreen());
    }

    /**
     * Owner side of the handoff test, paired with buildServerB. It builds a world with seven
     * diamonds and a gold block, uploads it as a friends server and checks the local copy. It
     * hosts the server, grants the guest through grantGuestChecked, hands the session to the guest
     * and rejoins as a guest. It plays the server again after the guest saved, then leaves with a
     * save.
     */
    private static void buildServerA() {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        // Delete the test servers this user still owns from earlier runs.
        step("old test servers", () -> {
            // A fresh name for each run: a fixed prefix plus the local time as six digits of
            // hours, minutes and seconds.
            serverName = "Ng\u30B5\u30FC\u30D0\u30FC " + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                // Deletes every owned server whose name starts with "Ng", confirming each deletion
                // with the server's name.
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", "")))
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            // Published only after the delete requests are sent, so the peer never reads a name
            // left from an earlier run.
            signal("server-name", serverName);
        }, 20);

        // Alice builds the world and carries diamonds in it.
        step("create world", () -> {
            mc.setScreen(new TitleScreen());
            createWorld(mc);
        }, 20);
        // The player's block position on entering becomes the shared base; every block check in
        // both clients is relative to it.
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
            mc.player.connection.sendCommand("give @s minecraft:diamond 7");
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 40);
        // Leaves only once both the give and the setblock have taken effect, so the uploaded world
        // contains them.
        step("leave the world", () -> diamonds() == 7 && blockAt(0, Blocks.GOLD_BLOCK), 400, () -> {
            check(diamonds() == 7 && blockAt(0, Blocks.GOLD_BLOCK), "built the test world (7 diamonds, a gold block)");
            mc.level.disconnect();
            mc.disconnect(new net.minecraft.client.gui.screens.GenericMessageScreen(
                    Component.translatable("menu.savingLevel")));
            mc.setScreen(new TitleScreen());
        }, 40);

        // The servers tab, before anything exists.
        step("servers tab (empty)", () -> friendsOpen(1), 20);
        step("shot servers empty", () -> screenshot("servers_empty"), 5);

        // The world picker.
        step("create screen", () -> mc.setScreen(new dev.quadafen.client.ui.CreateServerScreen(mc.screen)), 40);
        step("shot create", () -> screenshot("server_create_pick"), 5);

        // Make it.
        step("make server", () -> check(ng.nest.create(WORLD, server(),
                Visibility.FRIENDS, GameType.CREATIVE, true), "server upload started"), 2);
        step("shot uploading", () -> screenshot("server_creating"), 0);
        // The upload ends as either DONE or FAILED; the check then tells the two apart and logs
        // the error.
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
            screenshot("server_created");
        }, 5);
        // acknowledge clears the finished upload state. The local copy is expected in the saves
        // folder, under the name LevelFiles.levelId builds from the server id.
        step("listed", () -> nestNamed(server()) != null, 400, () -> {
            ng.nest.acknowledge();
            check(Files.exists(mc.getLevelSource().getBaseDir()
                    .resolve(LevelFiles.levelId(Wire.str(nestNamed(server()), "id", ""))).resolve("level.dat")),
                    "a local copy of the server's world");
            friendsOpen(1);
        }, 20);
        step("shot servers", () -> screenshot("servers_tab"), 5);
        step("settings", () -> mc.setScreen(new ServerSettingsScreen(mc.screen, Wire.str(nestNamed(server()), "id", ""))), 20);
        step("shot settings", () -> { screenshot("server_settings"); signal("server-made", "1"); }, 5);

        // Play: the world comes back from the server.
        step("play", () -> ng.joining.playNest(nestNamed(server())), 5);
        // Hosting, a player and no screen together mean the world has loaded from the server. The
        // gold block and the seven diamonds show that both the world and the owner's inventory
        // came back.
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active(), "the server is open to others");
            check(blockAt(0, Blocks.GOLD_BLOCK), "the world came back from the server");
            check(diamonds() == 7, "the owner's inventory came along: " + diamonds());
        }, 20);
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 4800, () -> mc.setScreen(new dev.quadafen.client.ui.HostScreen(null)), 30);
        // Guest arrival opened the host screen, and the grant handshake leaves it open for the
        // screenshot after it.
        grantGuestChecked(ng);
        step("shot host screen", () -> { screenshot("server_host_screen"); mc.setScreen(null); }, 5);
        step("bob built", () -> has("bob-built"), 2400, null, 40);

        // Pause menu and leave screen while hosting the server.
        step("pause", () -> mc.setScreen(new net.minecraft.client.gui.screens.PauseScreen(true)), 20);
        step("shot pause", () -> screenshot("server_pause"), 5);
        step("leave screen", () -> mc.setScreen(new dev.quadafen.client.ui.LeaveServerScreen(null)), 20);
        step("shot leave", () -> screenshot("server_leave"), 5);

        // Hand the server over to the guest.
        step("hand over", () -> {
            // handOff gets the first guest's UUID and true; the next step waits for an UPLOADING
            // or DONE phase.
            mc.setScreen(null);
            ng.nest.handOff(firstGuest(ng).getUUID().toString(), true);
        }, 30);
        step("saving", () -> ng.nest.phase() == NestClient.Phase.UPLOADING || ng.nest.phase() == NestClient.Phase.DONE, 1200, () -> {
            screenshot("server_saving");
        }, 0);

        // Back in as a guest of Bob's session of the same world.
        step("back in as a guest", DevAutoTest::inGuestWorld, 6000, () -> {
            // Back as a guest, the owner still has seven diamonds, so each player keeps their own
            // inventory across the handoff.
            check(blockAt(0, Blocks.GOLD_BLOCK) && blockAt(2, Blocks.EMERALD_BLOCK), "Bob hosts the same world (gold and Bob's emerald)");
            check(diamonds() == 7, "my inventory as a guest: " + diamonds());
        }, 40);
        step("shot guest", () -> { screenshot("server_guest_after_handoff"); signal("alice-rejoined", "1"); }, 5);
        // The guest, now the host, places the lapis after the rejoined marker.
        step("bob built more", () -> blockAt(4, Blocks.LAPIS_BLOCK), 1200, () -> {
            check(true, "Bob's new block shows up");
            leaveAsGuest();
            signal("alice-left", "1");
        }, 20);

        // Once Bob has saved and the server is idle, play it again.
        step("bob saved", () -> has("bob-saved") && nestNamed(server()) != null && "idle".equals(Wire.str(nestNamed(server()), "state", "")), 3600,
                () -> ng.joining.playNest(nestNamed(server())), 5);
        // The second hosting must show the guest's lapis, which proves the guest's save reached
        // the server.
        step("hosting again", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(blockAt(4, Blocks.LAPIS_BLOCK), "Bob's changes were saved to the server");
            check(diamonds() == 7, "still my inventory: " + diamonds());
        }, 20);

        // Versions, before the last save.
        step("versions", () -> mc.setScreen(new dev.quadafen.client.ui.ServerVersionsScreen(null, Wire.str(nestNamed(server()), "id", ""))), 60);
        step("shot versions", () -> { screenshot("server_versions"); mc.setScreen(null); }, 5);

        // Leave for good and save.
        step("leave for good", () -> ng.nest.leave(null, false), 20);
        // DONE here means the save made on leaving was stored.
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            signal("alice-done", "1");
        }, 10);
    }

    /**
     * The owner quits the game while hosting, without going back to the title
     * screen (like Alt+F4).
     */
    private static void buildServerExit() {
        // Builds a private server, hosts it and places a diamond block, then lets the script end.
        // finish stops the client without halting, so the game quits while hosting. No friend is
        // needed, so common is not used.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        step("online", ng::online, 600, () -> {
            check(ng.online(), "connected");
            serverName = "Ngexit " + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            signal("server-name", serverName);
        }, 10);
        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 20);
        step("leave the world", () -> leaveAsGuest(), 40);

        step("make server", () -> check(ng.nest.create(WORLD, server(), Visibility.PRIVATE,
                GameType.CREATIVE, true), "server upload started"), 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created");
            ng.nest.acknowledge();
        }, 5);
        step("listed", () -> nestNamed(server()) != null, 400, () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            setBlock(2, "minecraft:diamond_block");
        }, 40);
        // Publishes the server's version number from the list at this moment, or -1 when the field
        // is missing.
        step("built", () -> blockAt(2, Blocks.DIAMOND_BLOCK), 200, () -> {
            check(true, "built a diamond block while hosting; now quitting the game (like Alt+F4)");
            signal("exit-version", String.valueOf(Wire.num(nestNamed(server()), "version", -1)));
        }, 5);
    }

    /** The host quits or halts while a guest is in the world. */
    private static void buildCrashA(boolean halt) {
        // Owner side of the crash test, paired with buildCrashB and followed later by buildCrashC.
        // It makes a friends server, hosts it with the guest as an operator, and lets both players
        // build. It then ends the run with the guest still inside: with halt the JVM is halted,
        // otherwise the client stops normally.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();
        step("old test servers", () -> {
            serverName = (halt ? "Nghalt " : "Ngcrash ") + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                // Owned servers whose row has a host are left alone; only those without one are
                // deleted.
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", ""))
                        && Wire.obj(h, "host") == null)
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            signal("server-name", serverName);
        }, 20);
        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 40);
        step("leave the world", () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "built the test world (a gold block)");
            leaveAsGuest();
        }, 40);

        // A friends server, so Bob sees it in his list.
        step("make a friends server", () -> check(ng.nest.create(WORLD, server(),
                Visibility.FRIENDS, GameType.CREATIVE, true), "server upload started"), 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            mc.setScreen(new TitleScreen());
            signal("server-made", "1");
        }, 5);
        // Hosting starts only after the guest has seen the server idle, so the guest's screenshot
        // shows the idle state.
        step("bob saw it idle", () -> has("bob-saw-idle") && nestNamed(server()) != null, 4800, () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active() && blockAt(0, Blocks.GOLD_BLOCK), "hosting the friends' server");
            signal("alice-hosting", "1");
        }, 20);

        // Both build, then the host goes.
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 4800, () -> {
            check(true, "Bob joined: " + ng.hosting.guests().get(0).getGameProfile().getName());
        }, 20);
        grantGuest(ng);
        // The diamond block is placed only once the guest's emerald is visible here.
        step("bob built", () -> has("bob-built") && blockAt(2, Blocks.EMERALD_BLOCK), 2400, () -> {
            setBlock(4, "minecraft:diamond_block");
        }, 40);
        step("built", () -> blockAt(4, Blocks.DIAMOND_BLOCK), 200, () -> {
            check(true, "Bob's emerald and my diamond block are in the world");
            screenshot("host_before_" + (halt ? "halt" : "exit"));
        }, 60);
        // Checks that exactly one guest is still present at the moment of leaving.
        step("gone", () -> {
            check(ng.hosting.guests().size() == 1, "still one guest in the world as I go");
            // The moment of leaving, so the partner can measure the takeover.
            signal("alice-gone", String.valueOf(System.currentTimeMillis()));
            log(halt ? "halting the JVM while hosting (no save)"
                     : "quitting the game while hosting (like Alt+F4: the exit hook saves)");
            // Set in the last step, so finish, which runs in the same call, halts or stops right
            // after it.
            haltAtEnd = halt;
        }, 0);
    }

    /**
     * Same lookup as nestNamed(server()); used for the guest's view of the owner's server.
     */
    private static JsonObject publicServer() {
        return nestNamed(server());
    }

    /**
     * Guest side of the crash test. It checks how the owner's server looks in the Servers tab
     * while idle and while hosted, then joins and builds. When the owner vanishes, this client
     * must be handed the server without ever landing on the title or disconnected screen. What the
     * world holds afterwards depends on whether the owner halted or quit.
     */
    private static void buildCrashB(boolean halt) {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        // A single-element array, so the step that reads the owner's time and the later step that
        // computes the delay can share it.
        long[] goneAt = {0};

        common();
        // Not a member: the server shows in my Servers tab as a friend's server.
        step("server made", () -> has("server-made"), 6000, () -> friendsOpen(1), 20);
        // The row must be idle and joinable, and this client's role must be "guest", since it is
        // only the owner's friend.
        step("servers tab: idle server", () -> {
            JsonObject h = publicServer();
            return h != null && "idle".equals(Wire.str(h, "state", ""));
        }, 1200, () -> {
            JsonObject h = publicServer();
            check(Wire.bool(h, "joinable", false),
                    "Alice's server is in my Servers tab, idle and joinable");
            check("guest".equals(Wire.str(h, "role", "")), "I am not a member, just the owner's friend");
            friendsOpen(1);
        }, 20);
        step("shot idle", () -> { screenshot("servers_friend_idle"); signal("bob-saw-idle", "1"); }, 5);

        // Alice is hosting now: the list shows the host and the players.
        step("servers tab: played server", () -> {
            JsonObject h = publicServer();
            return has("alice-hosting") && h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 2400, () -> {
            JsonObject h = publicServer();
            JsonObject host = Wire.obj(h, "host");
            // Expects the host named PEER, one player, and joinable still true while the server is
            // hosted.
            check(host != null && PEER.equals(Wire.str(host, "name", "")) && Wire.num(h, "players", 0) == 1
                            && Wire.bool(h, "joinable", false),
                    "the server being played is listed with its host and players: "
                            + Wire.str(host, "name", "?") + " " + Wire.num(h, "players", 0));
            friendsOpen(1);
        }, 20);
        step("shot played", () -> screenshot("servers_friend_played"), 5);

        step("join from the servers tab", () -> ng.joining.playNest(publicServer()), 5);
        step("in alice's server", DevAutoTest::inGuestWorld, 2400, () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "joined Alice's session of the server");
        }, 40);
        waitOperator(mc);
        step("build", () -> setBlock(2, "minecraft:emerald_block"), 20);
        step("built", () -> blockAt(2, Blocks.EMERALD_BLOCK), 200, () -> {
            signal("bob-built", "1");
        }, 5);

        // Loads the departure time and resets sawTitle just before the watch begins.
        step("alice gone", () -> has("alice-gone"), 4800, () -> {
            goneAt[0] = Long.parseLong(read("alice-gone"));
            sawTitle = false;
        }, 0);

        // Waiting to take over, never on the title or disconnected screen.
        step("waiting for the next host", () -> {
            // watchTitle runs on every poll of both waits, so a title or disconnected screen seen
            // at any moment is remembered.
            watchTitle(mc);
            return mc.screen instanceof dev.quadafen.client.ui.ConnectingScreen
                    || mc.screen instanceof dev.quadafen.client.ui.NestProgressScreen;
        }, 2400, () -> screenshot("crash_waiting"), 0);

        step("hosting", () -> {
            watchTitle(mc);
            return ng.nest.hosting() && mc.player != null && mc.screen == null;
        }, 3600, () -> {
            // Time from the owner's marker to now. Anything under 240000 ms passes, so 95000 ms
            // would log 95 s and pass.
            long took = System.currentTimeMillis() - goneAt[0];
            check(took < 240_000, "I host the server now, " + (took / 1000) + " s after Alice went (the lease grace is 60 s)");
            check(!sawTitle, "never on the title or disconnected screen on the way");
            check(blockAt(0, Blocks.GOLD_BLOCK), "the world is there (gold block)");
            // With halt, the world must be the last stored version, without the emerald or the
            // diamond block, and a rollback notice must have been counted. Without halt, both
            // blocks must be there and no notice counted.
            if (halt) {
                // No save: back to the last stored version.
                check(!blockAt(2, Blocks.EMERALD_BLOCK) && !blockAt(4, Blocks.DIAMOND_BLOCK),
                        "nothing was saved: back to the last stored version (no emerald, no diamond block)");
                check(rollbacks > 0, "told that it went back to the last save");
            } else {
                // The exit save made it out.
                check(blockAt(2, Blocks.EMERALD_BLOCK) && blockAt(4, Blocks.DIAMOND_BLOCK),
                        "from Alice's exit save (my emerald and her diamond block)");
                check(rollbacks == 0, "no rollback notice");
            }
            check(ng.hosting.active(), "open to the others");
        }, 20);

        step("shot hosting", () -> { screenshot("crash_bob_hosting"); signal("bob-hosting", "1"); }, 5);

        // Alice comes back as a guest.
        step("alice back", () -> has("alice-back") && !ng.hosting.guests().isEmpty(), 9600, () -> {
            // Still hosting, with the returning owner as the first guest.
            check(ng.nest.hosting() && ng.hosting.active(), "still the host after Alice came back");
            check(PEER.equals(ng.hosting.guests().get(0).getGameProfile().getName()), "Alice is my guest");
        }, 20);
        // Leaving waits for the owner's checked marker and an empty guest list; the save result is
        // published afterwards for buildCrashC.
        step("alice left", () -> has("alice-checked") && ng.hosting.guests().isEmpty(), 2400, () -> {
            ng.nest.leave(null, false);
        }, 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            signal("bob-saved", "1");
        }, 10);
    }

    /** Whether the title or disconnected screen showed up while waiting to take over. */
    private static boolean sawTitle;

    /**
     * Logs only the first sighting; sawTitle stays true until the gone step resets it.
     */
    private static void watchTitle(Minecraft mc) {
        if (mc.screen instanceof TitleScreen || mc.screen instanceof net.minecraft.client.gui.screens.DisconnectedScreen) {
            if (!sawTitle) log("on " + mc.screen.getClass().getSimpleName() + " while waiting");
            sawTitle = true;
        }
    }

    /** Alice comes back to a server that kept going without her. */
    private static void buildCrashC(boolean halt) {
        // Third run of the crash test, the owner coming back. It waits until the list shows the
        // server hosted by PEER and checks that a halted session left a rescued copy. It then
        // joins as a guest, leaves, and waits for the host's save.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        // No common here: the friend link is already in place from the earlier run.
        step("online", ng::online, 600, () -> check(ng.online(), "back online after the " + (halt ? "crash" : "exit")), 10);
        step("bob hosts it", () -> {
            JsonObject h = nestNamed(server());
            JsonObject host = h == null ? null : Wire.obj(h, "host");
            return has("bob-hosting") && host != null && PEER.equals(Wire.str(host, "name", ""))
                    && "hosting".equals(Wire.str(h, "state", ""));
        }, 4800, () -> check(true, "the server is hosted by Bob"), 100);

        // After a halt, a copy of my unsaved play is kept: as a rescued
        // version on the server or as a separate local world. Polled, since
        // it may show up a little later.
        step("my crash copy is kept", () -> {
            // After a normal exit there is nothing to rescue, so the condition passes at once.
            if (!halt) return true;
            JsonObject h = nestNamed(server());
            if (h == null) return false;
            // Asks for the version list every 40 calls while waiting, since the answer may change
            // between requests.
            if (ticks % 40 == 0) ng.send("nest_versions", m -> m.addProperty("nest", Wire.str(h, "id", "")));
            JsonObject v = ng.versions();
            boolean rescued = v != null
                    && Wire.objs(v, "versions").stream().anyMatch(x -> "rescued".equals(Wire.str(x, "kind", "")));
            // A local rescue is a folder in saves whose name starts with the server's level id
            // followed by "-unsaved-". A folder listing that fails counts as not found.
            String prefix = LevelFiles.levelId(Wire.str(h, "id", "")) + "-unsaved-";
            boolean aside;
            try (var files = Files.list(mc.getLevelSource().getBaseDir())) {
                aside = files.anyMatch(f -> f.getFileName().toString().startsWith(prefix));
            } catch (IOException e) {
                aside = false;
            }
            return rescued || aside;
        }, 1200, () -> check(true, "my unsaved copy is kept (a rescued version on the server, or a separate local world)"), 5);

        step("not mine", () -> {
            // Not hosting and not busy shows the server was not handed back to the owner when it
            // reconnected.
            check(!ng.nest.hosting() && !ng.nest.busy(), "I did not get the server back: " + ng.nest.phase());
            JsonObject h = nestNamed(server());
            check(PEER.equals(Wire.str(Wire.obj(h, "host"), "name", "")), "still Bob's");
            ng.joining.playNest(h);
        }, 5);
        // Join Bob's session as a guest.
        step("in bob's session", DevAutoTest::inGuestWorld, 2400, () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "joined Bob's session as a guest");
            screenshot("alice_back_as_guest");
            signal("alice-back", "1");
        }, 100);
        step("leave", () -> {
            leaveAsGuest();
            signal("alice-checked", "1");
        }, 20);
        step("bob saved", () -> has("bob-saved"), 2400, () -> {
            check(true, "Bob saved and closed it");
        }, 10);
    }

    /** The guest's side of the handoff: join, build, take over the server, save it. */
    private static void buildServerB() {
        // Guest side of buildServerA. It joins, goes through waitOperatorChecked and builds an
        // emerald. It then follows the handoff to become the host, places a lapis when the owner
        // is back, and saves once the owner has left.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();

        common();
        step("server listed", () -> {
            JsonObject h = nestNamed(server());
            return h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 9600, () -> friendsOpen(1), 20);
        step("shot servers", () -> screenshot("servers_tab_friend"), 5);
        step("play", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("in alice's server", DevAutoTest::inGuestWorld, 2400, () -> {
            check(true, "joined Alice's session of the server");
        }, 40);
        waitOperatorChecked(mc);
        step("build", () -> setBlock(2, "minecraft:emerald_block"), 20);
        step("built", () -> blockAt(2, Blocks.EMERALD_BLOCK), 200, () -> signal("bob-built", "1"), 5);
        // following() turns true when the current host hands the server over; the next wait
        // accepts either progress screen.
        step("told to follow", () -> ng.joining.following(), 2400, () -> {
            check(true, "the host is handing the server to me");
        }, 0);
        step("waiting or preparing", () -> mc.screen instanceof dev.quadafen.client.ui.ConnectingScreen
                || mc.screen instanceof dev.quadafen.client.ui.NestProgressScreen, 1200, null, 4);
        step("shot waiting", () -> screenshot("server_next_host_waiting"), 0);
        // Zero diamonds shows the new host plays with its own inventory, not the owner's seven.
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 6000, () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK) && blockAt(2, Blocks.EMERALD_BLOCK),
                    "I host the world now, with Alice's gold and my emerald");
            // My own inventory, not the last host's diamonds.
            check(diamonds() == 0, "my own inventory, not the last host's: " + diamonds());
        }, 20);
        step("alice back", () -> !ng.hosting.guests().isEmpty() && has("alice-rejoined"), 4800, () -> {
            setBlock(4, "minecraft:lapis_block");
        }, 40);
        step("shot hosting", () -> screenshot("server_bob_hosting"), 5);

        step("alice left", () -> has("alice-left") && ng.hosting.guests().isEmpty(), 2400, () -> {
            ng.nest.leave(null, false);
        }, 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            screenshot("server_saved");
            ng.nest.acknowledge();
            signal("bob-saved", "1");
        }, 10);

        step("alice done", () -> has("alice-done"), 4800, null, 10);
    }

    // endregion

    // region Download

    /** The owner's side: a server with two saved versions, hosted with an unsaved change while Bob downloads. */
    private static void buildDownloadA() {
        // Owner side of the download test. Version 1 is stored at creation, and version 2 after
        // adding an emerald. It then hosts with an unsaved lapis block while the peer exports both
        // versions, so the peer must see version 2 without the lapis.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();
        step("old test servers", () -> {
            serverName = "Ngdl " + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", "")))
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            signal("server-name", serverName);
        }, 20);
        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
            mc.player.connection.sendCommand("give @s minecraft:diamond 7");
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 40);
        step("leave the world", () -> diamonds() == 7 && blockAt(0, Blocks.GOLD_BLOCK), 400, () -> {
            check(diamonds() == 7 && blockAt(0, Blocks.GOLD_BLOCK), "built the test world (7 diamonds, a gold block)");
            mc.level.disconnect();
            mc.disconnect(new net.minecraft.client.gui.screens.GenericMessageScreen(
                    Component.translatable("menu.savingLevel")));
            mc.setScreen(new TitleScreen());
        }, 40);

        // v1: plain creation, no screenshots.
        step("make server", () -> check(ng.nest.create(WORLD, server(),
                Visibility.FRIENDS, GameType.CREATIVE, true), "server upload started"), 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created (v1): " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 5);
        step("listed", () -> nestNamed(server()) != null, 400, () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            setBlock(2, "minecraft:emerald_block");
        }, 40);
        // Leaving with a save here produces version 2.
        step("emerald", () -> blockAt(2, Blocks.EMERALD_BLOCK), 200, () -> {
            ng.nest.leave(null, false);
        }, 20);
        step("saved v2", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 10);
        // Wait until the list shows version 2 and the server idle.
        step("version 2", () -> nestNamed(server()) != null && Wire.num(nestNamed(server()), "version", 0) == 2
                && "idle".equals(Wire.str(nestNamed(server()), "state", "")), 600, () -> {
            check(true, "the server has v2 (gold and emerald)");
            ng.joining.playNest(nestNamed(server()));
        }, 5);
        // The wait before this step required version 2 and an idle state, so hosting again starts
        // from the saved emerald.
        step("hosting again", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            setBlock(4, "minecraft:lapis_block");
        }, 40);
        // The lapis is never saved before the peer's export; that is what the export checks depend
        // on.
        step("lapis", () -> blockAt(4, Blocks.LAPIS_BLOCK), 200, () -> {
            check(true, "hosting with an unsaved lapis block; Bob may save the world now");
            signal("alice-hosting", "1");
        }, 5);

        step("bob saved copies", () -> has("bob-done"), 9600, () -> check(true, "Bob is done"), 5);
        step("leave for good", () -> ng.nest.leave(null, false), 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            check(!ng.nest.hosting(), "left");
            JsonObject h = nestNamed(server());
            check(h != null && "owner".equals(Wire.str(h, "role", "")), "still the owner");
            ng.nest.acknowledge();
        }, 10);
    }

    /** Opens the exported world, a folder under saves/ like any other. */
    private static void openExported(Minecraft mc) {
        // Opens the exported folder through the normal world-open flow, starting from a fresh
        // title screen.
        String folder = NgClient.get().export.folder();
        mc.setScreen(new TitleScreen());
        mc.createWorldOpenFlows().openWorld(folder, () -> { });
    }

    /**
     * Disconnects with the saving-level screen, then returns to the title screen.
     */
    private static void leaveSingleplayer(Minecraft mc) {
        if (mc.level != null) mc.level.disconnect();
        mc.disconnect(new net.minecraft.client.gui.screens.GenericMessageScreen(
                Component.translatable("menu.savingLevel")));
        mc.setScreen(new TitleScreen());
    }

    /** Checks the export: version, folder name, level.dat, no Quadafen files, and the zip. */
    private static void checkExport(int version, boolean live) {
        // Returns after the first check when the export did not finish, since the later checks
        // need its folder, world and zip. Otherwise it checks the version and live flag, the
        // folder name, that the folder sits directly in saves, that level.dat names it and has no
        // Player tag, that no mod files came along, and the zip.
        var e = NgClient.get().export;
        check(e.phase() == WorldExport.Phase.DONE, "saved the world: " + e.phase() + " " + e.error());
        if (e.phase() != WorldExport.Phase.DONE) return;
        check(e.version() == version, "version " + version + ": " + e.version());
        check(e.live() == live, (live ? "the server was being played" : "nobody played it") + ": " + e.live());
        String expect = server() + " (";
        // The folder must start with the server name followed by " (". It must end with a
        // parenthesized date and time as year-month-day hour-minute, optionally followed by a
        // counter such as " (2)".
        check(e.folder().startsWith(expect) && e.folder().matches(".* \\(\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d\\)( \\(\\d+\\))?"),
                "folder named \"<server> (yyyy-MM-dd HH-mm)\": " + e.folder());
        var world = e.world();
        // The saves path is made absolute and normalized before comparing; the export's world path
        // is compared as given.
        check(world != null && world.getParent().equals(Minecraft.getInstance().getLevelSource().getBaseDir().toAbsolutePath().normalize()),
                "in saves/: " + world);
        try {
            // unlimitedHeap lifts the NBT size limit for this read.
            var data = net.minecraft.nbt.NbtIo.readCompressed(world.resolve("level.dat"), net.minecraft.nbt.NbtAccounter.unlimitedHeap())
                    .getCompound("Data");
            check(e.folder().equals(data.getString("LevelName")), "level.dat names it the same: " + data.getString("LevelName"));
            check(!data.contains("Player"), "no last host's player in level.dat");
        } catch (IOException ex) {
            fail("level.dat: " + ex);
        }
        check(!Files.exists(world.resolve("quadafen-nest.json"))
                        && !Files.exists(world.resolve(".quadafen-sync.json")),
                "a plain world (no server marker, no sync cache)");

        Path zip = e.zip();
        // The zip must be exactly exportsDir/<folder>.zip, must exist, and must contain
        // <folder>/level.dat.
        check(zip != null && zip.equals(WorldExport.exportsDir().resolve(e.folder() + ".zip"))
                        && Files.exists(zip),
                "the zip next to it: " + zip);
        try (var z = new java.util.zip.ZipFile(zip.toFile())) {
            check(z.getEntry(e.folder() + "/level.dat") != null,
                    "the zip has " + e.folder() + "/level.dat (" + z.size() + " files)");
        } catch (IOException ex) {
            fail("zip: " + ex);
        }
    }

    /** The non-member side: saves Alice's server, latest and version 1, and opens both. */
    private static void buildDownloadB() {
        // Non-member side of the download test. While the owner hosts, it exports the latest
        // version and version 1, opens each as a plain singleplayer world, and checks what each
        // contains.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("alice hosts", () -> {
            JsonObject h = nestNamed(server());
            return has("alice-hosting") && h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 12000, () -> {
            JsonObject h = nestNamed(server());
            check("guest".equals(Wire.str(h, "role", "")), "not a member of Alice's server: " + Wire.str(h, "role", ""));
            check(ng.supports("download"), "the server can save worlds");
            friendsOpen(1);
        }, 20);
        step("shot servers", () -> screenshot("download_row"), 5);

        // The latest version.
        step("download screen", () -> mc.setScreen(new dev.quadafen.client.ui.ServerDownloadScreen(
                mc.screen, Wire.str(nestNamed(server()), "id", ""), 0, null)), 20);
        step("shot confirm", () -> screenshot("download_confirm"), 5);
        // Argument 0 asks for the latest version. The export must report version 2 and live,
        // because the owner is hosting.
        step("save latest", () -> check(ng.export.start(nestNamed(server()), 0), "saving the latest version"), 2);
        step("shot progress", () -> screenshot("download_progress"), 0);

        step("saved latest", () -> ng.export.phase() == WorldExport.Phase.DONE || ng.export.phase() == WorldExport.Phase.FAILED, 2400, () -> {
            checkExport(2, true);
        }, 10);
        step("shot done", () -> screenshot("download_done"), 5);
        step("open latest", () -> openExported(mc), 20);
        step("in latest", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null
                && blockAt(0, Blocks.GOLD_BLOCK), 2400, () -> {
            // Emerald present and lapis absent show that the saved version was exported, not the
            // live world.
            check(blockAt(2, Blocks.EMERALD_BLOCK), "v2: Alice's gold and emerald");
            check(!blockAt(4, Blocks.LAPIS_BLOCK), "not the lapis she has not saved yet");
            check(diamonds() == 0, "I play as myself, not as the last host: " + diamonds() + " diamonds");
            check(!ng.nest.hosting() && !ng.hosting.active(), "a plain singleplayer world (not the server)");
        }, 20);
        step("shot world", () -> screenshot("download_world"), 5);
        step("leave latest", () -> leaveSingleplayer(mc), 40);

        // Version 1, from the versions screen.
        step("versions", () -> mc.setScreen(new dev.quadafen.client.ui.ServerVersionsScreen(
                new TitleScreen(), Wire.str(nestNamed(server()), "id", ""))), 20);
        // At least two versions must be listed before version 1 is requested.
        step("version list", () -> {
            JsonObject v = ng.versions();
            return v != null && Wire.objs(v, "versions").size() >= 2;
        }, 600, () -> {
            check(true, "a non-member sees the saved versions");
            screenshot("download_versions");
        }, 5);
        step("save v1", () -> check(ng.export.start(nestNamed(server()), 1), "saving version 1"), 2);
        step("saved v1", () -> ng.export.phase() == WorldExport.Phase.DONE || ng.export.phase() == WorldExport.Phase.FAILED, 2400, () -> {
            // Version 1 is also reported live, since the owner is still hosting.
            checkExport(1, true);
        }, 10);
        step("open v1", () -> openExported(mc), 20);
        step("in v1", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null
                && blockAt(0, Blocks.GOLD_BLOCK), 2400, () -> {
            check(!blockAt(2, Blocks.EMERALD_BLOCK), "v1: the gold block only (no emerald yet)");
            check(diamonds() == 0, "as myself: " + diamonds() + " diamonds");
        }, 20);
        step("leave v1", () -> {
            leaveSingleplayer(mc);
            ng.export.acknowledge();
            signal("bob-done", "1");
        }, 40);
    }

    /** Host and guest leave at the same instant, by quitting or by halting. The host's side. */
    private static void buildBothA(boolean halt) {
        // Host side of the both-leave test. It hosts a friends server with autosave set to one
        // minute, waits for an autosave to include the guest's emerald, and places a diamond
        // block. It then sets a common wall-clock moment at which both clients end their runs, by
        // quitting or by halting.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        // Version in the list when the emerald was seen; the next wait needs a higher number.
        int[] versionAtEmerald = {0};

        common();
        step("old test servers", () -> {
            serverName = (halt ? "Ngbothhalt " : "Ngbothexit ") + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", ""))
                        && Wire.obj(h, "host") == null)
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            signal("server-name", serverName);
        }, 20);
        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 40);
        step("leave the world", () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "built the test world (a gold block)");
            leaveAsGuest();
        }, 40);

        step("make a friends server", () -> check(ng.nest.create(WORLD, server(),
                Visibility.FRIENDS, GameType.CREATIVE, true), "server upload started"), 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            mc.setScreen(new TitleScreen());
        }, 5);

        // The nest_update sets autosave to 1; the following wait reads that value back from the
        // list.
        step("autosave every minute", () -> nestNamed(server()) != null, 400, () -> ng.send("nest_update",
                m -> { m.addProperty("nest", Wire.str(nestNamed(server()), "id", "")); m.addProperty("autosave", 1); }), 5);
        step("autosave set", () -> Wire.num(nestNamed(server()), "autosave", 0) == 1, 400, () -> {
            check(true, "the server autosaves every minute");
            signal("server-made", "1");
        }, 5);
        step("bob saw it idle", () -> has("bob-saw-idle"), 4800, () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active() && blockAt(0, Blocks.GOLD_BLOCK), "hosting the public server");
            signal("alice-hosting", "1");
        }, 20);
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 4800, () -> {
            check(true, "Bob joined: " + ng.hosting.guests().get(0).getGameProfile().getName());
        }, 20);
        grantGuest(ng);
        step("bob built", () -> has("bob-built") && blockAt(2, Blocks.EMERALD_BLOCK), 2400, () -> {
            versionAtEmerald[0] = Wire.num(nestNamed(server()), "version", 0);
            log("Bob's emerald is in; the server is at version " + versionAtEmerald[0] + ", waiting for the next autosave");
        }, 5);

        // Wait until an autosave has stored Bob's emerald, seen as a new
        // version in the list.
        step("autosave took the emerald", () -> Wire.num(nestNamed(server()), "version", 0) > versionAtEmerald[0], 9600, () -> {
            check(true, "autosave: the server is at version " + Wire.num(nestNamed(server()), "version", 0) + " (with the emerald)");
            setBlock(4, "minecraft:diamond_block");
        }, 20);
        // The go-at marker holds the current time plus 6000 ms, which gives the guest time to read
        // it.
        step("diamond", () -> blockAt(4, Blocks.DIAMOND_BLOCK), 200, () -> {
            check(ng.hosting.guests().size() == 1, "one guest in the world");
            // Both leave at this moment, six seconds from now.
            signal("go-at", String.valueOf(System.currentTimeMillis() + 6000));
        }, 5);
        // Both sides compare System.currentTimeMillis with the same marker value, so they end
        // together only as closely as their clocks agree.
        step("together", () -> has("go-at") && System.currentTimeMillis() >= Long.parseLong(read("go-at")), 400, () -> {
            log(halt ? "halting the JVM at the same instant as the guest" : "quitting the game at the same instant as the guest (Alt+F4 path)");
            haltAtEnd = halt;
        }, 0);
    }

    /**
     * Guest side of the both-leave test: it joins, waits for level 2, builds the emerald, then
     * waits for the shared moment and ends its run.
     */
    private static void buildBothB(boolean halt) {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();

        common();
        step("server made", () -> has("server-made"), 6000, () -> friendsOpen(1), 20);
        step("servers tab: idle server", () -> publicServer() != null, 1200, () -> signal("bob-saw-idle", "1"), 20);
        step("alice hosts", () -> {
            JsonObject h = publicServer();
            return has("alice-hosting") && h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 2400, () -> ng.joining.playNest(publicServer()), 5);
        step("in alice's server", DevAutoTest::inGuestWorld, 2400, () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "joined Alice's session");
        }, 40);
        waitOperator(mc);
        step("build", () -> setBlock(2, "minecraft:emerald_block"), 20);
        step("built", () -> blockAt(2, Blocks.EMERALD_BLOCK), 200, () -> signal("bob-built", "1"), 5);
        step("together", () -> has("go-at") && System.currentTimeMillis() >= Long.parseLong(read("go-at")), 9600, () -> {
            log(halt ? "halting the JVM at the same instant as the host" : "quitting the game at the same instant as the host");
            haltAtEnd = halt;
        }, 0);
    }

    /** The owner comes back after both left, and can play the server again. */
    private static void buildBothC(boolean halt) {
        // Owner's return after both clients left. It plays the server again and must be hosting
        // within 150 s of reconnecting, with the gold and emerald present; after a quit, the
        // diamond must also be there. It then saves and waits for the server to show idle.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        // Array, so the lambdas can keep the time the connection came up between steps.
        long[] onlineAt = {0};

        step("online", ng::online, 600, () -> {
            check(ng.online(), "back online after both left at once (" + (halt ? "halt" : "exit") + ")");
            onlineAt[0] = System.currentTimeMillis();
        }, 10);
        step("the server is there", () -> nestNamed(server()) != null, 1200, () -> {
            JsonObject h = nestNamed(server());
            log("the server is " + Wire.str(h, "state", "?") + " at version " + Wire.num(h, "version", 0));
            ng.joining.playNest(h);
        }, 5);
        // 7200 calls is only the outer limit; the time check inside is the real bound.
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 7200, () -> {
            // Playing it again must not take too long.
            check(System.currentTimeMillis() - onlineAt[0] < 150_000,
                    "I can play it again, " + ((System.currentTimeMillis() - onlineAt[0]) / 1000) + " s after starting (nothing stuck)");
            check(blockAt(0, Blocks.GOLD_BLOCK), "the world is there (gold block)");
            check(blockAt(2, Blocks.EMERALD_BLOCK), "Bob's emerald is there (it was in an autosave)");
            if (halt) {
                // A crash may lose what came after the last autosave, so the
                // diamond block is only logged.
                log("diamond block after the crash: " + blockAt(4, Blocks.DIAMOND_BLOCK)
                        + " (a crash may lose what came after the last autosave)");
            } else {
                check(blockAt(4, Blocks.DIAMOND_BLOCK), "my diamond block is there (the exit save)");
            }
        }, 20);
        step("leave", () -> ng.nest.leave(null, false), 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 10);
        step("idle again", () -> {
            JsonObject h = nestNamed(server());
            return h != null && "idle".equals(Wire.str(h, "state", ""));
        }, 1200, () -> {
            check(true, "the server is idle again, nothing stuck");
        }, 5);
    }

    // endregion

    // region Server icons

    private static void buildIconA() {
        // Owner side of the icon test: a server created with icon 9 and changed to 14, then a
        // picture upload that must leave the icon unchanged.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("old test servers", () -> {
            serverName = "Ngicon " + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", "")))
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            signal("server-name", serverName);
        }, 20);

        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 20);
        step("leave the world", () -> blockAt(0, Blocks.GOLD_BLOCK), 400, () -> {
            check(true, "built the test world");
            leaveAsGuest();
        }, 40);

        // The server offers the fixed icon set, not pictures.
        step("make server", () -> {
            check(ng.supports("iconset"), "the server has the fixed icon set");
            check(!ng.supports("icon"), "and no longer pictures");
            // The icon for the next created server is set before create is called.
            ng.nest.iconForNext(9);
            check(ng.nest.create(WORLD, server(), Visibility.FRIENDS,
                    GameType.CREATIVE, true), "server upload started");
        }, 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 5);

        // ServerIcons.indexOf reads the icon number from the server's row.
        step("created with the fire", () -> nestNamed(server()) != null
                && ServerIcons.indexOf(nestNamed(server())) == 9, 600, () -> {
            check(true, "the icon chosen at creation (fire, #9) is on the server");
            friendsOpen(1);
        }, 20);
        step("shot fire", () -> screenshot("icon_alice_fire"), 5);

        // Change the icon to the crown (#14).
        step("crown", () -> ng.nest.setIcon(Wire.str(nestNamed(server()), "id", ""), 14), 5);
        step("crown set", () -> ServerIcons.indexOf(nestNamed(server())) == 14, 600, () -> {
            check(true, "the server's icon is the crown (#14)");
            signal("icon-set", "14");
        }, 20);
        // Sends three bytes as base64 under "png"; the next step expects the icon number to still
        // be 14.
        step("bob saw the fire and the crown", () -> has("bob-saw-icon"), 4800, () -> {
            // Sending a picture must not change the icon.
            ng.send("nest_icon_set", m -> {
                m.addProperty("nest", Wire.str(nestNamed(server()), "id", ""));
                m.addProperty("png", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
            });
        }, 5);
        step("still the crown", () -> {
            check(ServerIcons.indexOf(nestNamed(server())) == 14, "a picture does not change the icon");
            mc.setScreen(new ServerSettingsScreen(new TitleScreen(), Wire.str(nestNamed(server()), "id", "")));
        }, 40);
        step("shot settings", () -> screenshot("icon_alice_settings"), 5);

        step("bob done", () -> has("bob-done"), 9600, () -> check(true, "Bob is done"), 5);
    }

    /** A non-owner sees the same icon, cannot change it, and the saved world carries it. */
    private static void buildIconB() {
        // Non-owner side of the icon test. The list must show number 14 with no picture data, and
        // a change to 3 must have no effect. The exported world must carry a 64×64 icon.png equal
        // to ServerIcons.pngFor for the server, also inside the zip.
        NgClient ng = NgClient.get();
        common();

        step("alice made it", () -> nestNamed(server()) != null
                && ServerIcons.indexOf(nestNamed(server())) == 14 && has("icon-set"), 9600, () -> {
            JsonObject h = nestNamed(server());
            check("member".equals(Wire.str(h, "role", "")) || "guest".equals(Wire.str(h, "role", ""))
                    , "not an admin: " + Wire.str(h, "role", ""));
            check(ServerIcons.indexOf(h) == 14, "the list carries the number of the icon: " + ServerIcons.indexOf(h));
            check(!h.toString().contains("iVBOR"), "no image data in the list");
            friendsOpen(1);
        }, 40);
        step("shot crown", () -> { screenshot("icon_bob_crown"); signal("bob-saw-icon", "1"); }, 5);

        // The request is sent, and the 100-call delay gives a refusal time to arrive; the next
        // step only checks that the number is still 14.
        step("cannot change it", () -> ng.nest.setIcon(Wire.str(nestNamed(server()), "id", ""), 3), 100);
        step("still the crown", () -> check(ServerIcons.indexOf(nestNamed(server())) == 14, "a member can't change the icon"), 5);

        // World export.
        step("save the world", () -> check(ng.export.start(nestNamed(server()), 0), "saving the latest version"), 2);
        step("saved", () -> ng.export.phase() == WorldExport.Phase.DONE || ng.export.phase() == WorldExport.Phase.FAILED, 2400, () -> {
            var e = ng.export;
            check(e.phase() == WorldExport.Phase.DONE, "saved the world: " + e.phase() + " " + e.error());
            if (e.phase() != WorldExport.Phase.DONE) return;
            try {
                Path icon = e.world().resolve("icon.png");
                check(Files.exists(icon), "the exported world has icon.png");
                java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(icon.toFile());
                check(img != null && img.getWidth() == 64 && img.getHeight() == 64,
                        "and it is 64x64 (the world list shows it)");
                // A byte-for-byte comparison with the icon the mod produces for this server row.
                check(java.util.Arrays.equals(Files.readAllBytes(icon), ServerIcons.pngFor(nestNamed(server()))),
                        "the server's own icon (the crown, doubled)");
                try (var z = new java.util.zip.ZipFile(e.zip().toFile())) {
                    check(z.getEntry(e.folder() + "/icon.png") != null, "the zip has it too");
                }
            } catch (IOException ex) {
                fail("icon.png: " + ex);
            }
            signal("bob-done", "1");
        }, 10);
    }

    // endregion

    // region Compatibility

    /**
     * The host's side of the data version test: a client older than the
     * server's data version must not see it and cannot play it; one on the
     * same version joins as usual.
     */
    private static void buildCompatA() {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("old test servers", () -> {
            serverName = "Ngcompat " + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            for (JsonObject h : ng.nests()) {
                if (Wire.str(h, "name", "").startsWith("Ng") && "owner".equals(Wire.str(h, "role", "")))
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
            signal("server-name", serverName);
            // The host's data version goes to the peer, which compares its own against it.
            signal("alice-dv", String.valueOf(DataVersion.current()));
        }, 20);

        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 20);
        step("gold block", () -> setBlock(0, "minecraft:gold_block"), 40);
        step("leave the world", () -> {
            check(blockAt(0, Blocks.GOLD_BLOCK), "built the test world");
            mc.level.disconnect();
            mc.disconnect(new net.minecraft.client.gui.screens.GenericMessageScreen(
                    Component.translatable("menu.savingLevel")));
            mc.setScreen(new TitleScreen());
        }, 40);

        step("make server", () -> check(ng.nest.create(WORLD, server(), Visibility.FRIENDS,
                GameType.CREATIVE, true), "server upload started"), 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created (v1): " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 5);
        step("listed", () -> nestNamed(server()) != null, 400, () -> {
            // Publishing the id lets the peer try a play by id alone.
            signal("server-id", Wire.str(nestNamed(server()), "id", ""));
            ng.joining.playNest(nestNamed(server()));
        }, 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active(), "the server is open to others (data version " + DataVersion.current() + ")");
            signal("alice-hosting", "1");
        }, 20);

        // A peer with an older data version finishes first; a peer with a matching version is
        // expected to join afterwards.
        step("older bob saw nothing", () -> has("bob-low-done"), 12000, () -> check(true, "Bob (older) is done"), 5);

        step("bob joined", () -> !ng.hosting.guests().isEmpty(), 12000, () -> {
            check(true, "Bob (same version) joined my session");
        }, 5);
        step("bob done", () -> has("bob-real-done"), 4800, () -> check(true, "Bob is done"), 5);

        step("leave", () -> ng.nest.leave(null, false), 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 10);
    }

    /**
     * Peer side of the data-version test. The same suite behaves as older or not, depending on
     * whether this client's data version is below the owner's.
     */
    private static void buildCompatB() {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("alice hosts", () -> has("alice-hosting") && has("server-id"), 12000, null, 20);
        // A 120-call pause before the lists are examined.
        step("settle", () -> log("settling"), 120);

        step("check", () -> {
            int alice = Integer.parseInt(read("alice-dv"));
            boolean older = DataVersion.current() < alice;
            String id = read("server-id");
            log("my data version " + DataVersion.current() + ", Alice's " + alice + (older ? " (older)" : ""));

            JsonObject f = friend();
            // Visibility in the server list is checked by id; on the friend row it is checked by
            // the presence of a "world" object.
            boolean inFriends = NgClient.get().nestById(id) != null;
            boolean session = f != null && Wire.obj(f, "world") != null;

            if (older) {
                check(!inFriends, "the newer server is not in my server list");
                check(!session, "nor is Alice's session shown on her friend row");
            } else {
                check(inFriends, "I see the server in my server list");
                check(session, "and Alice's session on her friend row");
            }
        }, 5);

        // An older client forces a play by the server's id alone; it must be
        // refused.
        step("forced play", () -> {
            // Only an older client forces a play; every other client skips this step.
            if (DataVersion.current() >= Integer.parseInt(read("alice-dv"))) return;
            JsonObject view = new JsonObject();
            view.addProperty("id", read("server-id"));
            ng.joining.playNest(view);
        }, 5);
        // Older clients wait for FAILED, others for the row to appear. The action then checks for
        // the reason "incompatible" or starts a normal join.
        step("refused or joined", () -> {
            boolean older = DataVersion.current() < Integer.parseInt(read("alice-dv"));
            if (older) return ng.joining.phase() == Joining.Phase.FAILED;
            return publicServer() != null;
        }, 1200, () -> {
            boolean older = DataVersion.current() < Integer.parseInt(read("alice-dv"));
            if (older) {
                check("incompatible".equals(ng.joining.reason()), "a forced play is refused: " + ng.joining.reason());
                screenshot("compat_refused");
                ng.joining.cancel();
                mc.setScreen(new TitleScreen());
                signal("bob-low-done", "1");
            } else {
                ng.joining.playNest(publicServer());
            }
        }, 5);
        // For older clients the condition is true at once, and the action returns early.
        step("joined", () -> DataVersion.current() < Integer.parseInt(read("alice-dv")) || inGuestWorld(), 2400, () -> {
            if (DataVersion.current() < Integer.parseInt(read("alice-dv"))) return;
            check(blockAt(0, Blocks.GOLD_BLOCK), "joined Alice's session of the newer-or-equal server");
            leaveAsGuest();
            signal("bob-real-done", "1");
        }, 40);
        // Passes when either marker exists, and this run has written one of them.
        step("done", () -> has("bob-low-done") || has("bob-real-done"), 100, null, 20);
    }

    /** Where the marker files between the test processes meet: run-shared next to the game directory. */
    private static Path shared(String flag) {
        // For a game directory at /x/run-a, the shared folder is /x/run-shared. It is created if
        // needed, and a creation error is ignored here, so the write or read that follows fails
        // instead.
        Path dir = Minecraft.getInstance().gameDirectory.toPath().toAbsolutePath().normalize()
                .getParent().resolve("run-shared");
        try { Files.createDirectories(dir); } catch (IOException ignored) {}
        return dir.resolve(flag);
    }

    /**
     * Overwrites any earlier value; a write error counts as a failure.
     */
    private static void signal(String flag, String value) {
        try {
            Files.writeString(shared(flag), value);
        } catch (IOException e) {
            fail("signal " + flag + ": " + e);
        }
    }

    /**
     * Checks existence only; the content is not read, so a marker written with any value counts.
     */
    private static boolean has(String flag) {
        return Files.exists(shared(flag));
    }

    /**
     * Trimmed content of a marker, or an empty string when it cannot be read.
     */
    private static String read(String flag) {
        try {
            return Files.readString(shared(flag)).trim();
        } catch (IOException e) {
            return "";
        }
    }

    // endregion

    /** Opens the friends screen, or reuses the open one, on the given tab. */
    private static FriendsScreen friendsOpen(int tab) {
        // Reuses an open FriendsScreen; otherwise it opens a new one with the current screen as
        // parent. The tab is set either way.
        Minecraft mc = Minecraft.getInstance();
        FriendsScreen s = mc.screen instanceof FriendsScreen f ? f : new FriendsScreen(mc.screen);
        if (mc.screen != s) mc.setScreen(s);
        s.openTab(tab);
        return s;
    }

    /**
     * Thin wrapper over openTab.
     */
    private static void clickTab(FriendsScreen s, int index) {
        s.openTab(index);
    }

    /** Create a fresh singleplayer flat world named after this test. */
    private static void createWorld(Minecraft mc) {
        // Start clean: delete a leftover test world first.
        Path old = mc.gameDirectory.toPath().resolve("saves").resolve(WORLD);
        // Removes a leftover folder of the same name first; a deletion error is logged and
        // creation still goes ahead.
        if (Files.isDirectory(old)) {
            try (var paths = Files.walk(old)) {
                // Reverse order puts each path after its children, so files and subfolders are
                // deleted before the folder that holds them.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException e) {
                Quadafen.LOG.error("[AutoTest] could not delete the old test world", e);
            }
        }
        // Creative, not hardcore, peaceful, commands allowed, default game rules and the default
        // data configuration.
        LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE,
                false, Difficulty.PEACEFUL, true, new GameRules(), WorldDataConfiguration.DEFAULT);
        // Builds the dimensions from the flat preset once the registries exist.
        Function<RegistryAccess, WorldDimensions> preset = r ->
                r.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value().createWorldDimensions();
        // Fixed seed 1234, with no structures and no bonus chest; a new title screen is passed as
        // the screen argument.
        mc.createWorldOpenFlows().createFreshLevel(WORLD, settings, new WorldOptions(1234L, false, false), preset,
                new TitleScreen());
    }

    /** Name of a player as my TAB list shows it, or null when they are not on it. */
    private static String tabName(String who) {
        // Returns the tab-list display text when one is set, the profile name otherwise, and null
        // without a connection or when the name is not listed.
        var conn = Minecraft.getInstance().getConnection();
        if (conn == null) return null;
        for (var info : conn.getOnlinePlayers()) {
            if (who.equals(info.getProfile().getName())) {
                return info.getTabListDisplayName() == null ? info.getProfile().getName()
                        : info.getTabListDisplayName().getString();
            }
        }
        return null;
    }

    // region Entitlement

    /** Whether the current list says this server is locked. */
    private static boolean lockedNow(String name) {
        // False while the server is not in the list.
        JsonObject h = nestNamed(name);
        return h != null && Wire.bool(h, "locked", false);
    }

    /** The current slot state, or an empty object when none arrived yet. */
    private static JsonObject slotsNow() {
        // The empty object lets callers read fields with defaults before the slot state has
        // arrived.
        JsonObject s = NgClient.get().slots();
        return s == null ? new JsonObject() : s;
    }

    /**
     * The owner's side: no slot, the trial, two redeemed codes, a server
     * that runs out and gets locked, and renewing it.
     */
    private static void buildEntitleA() {
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("names", () -> { serverName = "Ngslot "
                + java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss"));
            signal("server-name", serverName); }, 5);

        // --- Creation rules: plain checks, no network, no world ------------------
        step("creation rules", () -> {
            // answersCreation is tested with fixed inputs. During CREATING, a lease is taken when
            // none is held yet or when the same one repeats, and refused for another id; IDLE and
            // HOSTING refuse.
            check(NestClient.answersCreation(
                    NestClient.Phase.CREATING, null, "a"), "a creation with no lease yet takes the first lease");
            check(NestClient.answersCreation(
                    NestClient.Phase.CREATING, "a", "a"), "a repeated lease of the same server is fine");
            check(!NestClient.answersCreation(
                    NestClient.Phase.CREATING, "a", "b"), "another server's lease is not this creation's");
            check(!NestClient.answersCreation(
                    NestClient.Phase.IDLE, null, "a"), "no creation, no lease");
            check(!NestClient.answersCreation(
                    NestClient.Phase.HOSTING, null, "a"), "hosting is not creating");
        }, 0);

        // --- Slots against the real server ---------------------------------------
        step("slots known", () -> ng.slotsRequired() && ng.slots() != null, 600, () -> {
            // Before any slot exists, the trial must be on offer and creation must be refused.
            check(ng.slotsRequired(), "the server asks for slots");
            check(!Wire.bool(slotsNow(), "canCreate", true), "no slot yet: a server can't be made");
            check(Wire.bool(Wire.obj(slotsNow(), "trial"), "available", false), "the free trial is on offer");
        }, 5);

        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 40);
        step("leave the world", DevAutoTest::leaveAsGuest, 40);

        // Without a slot, creating a server is refused.
        step("servers tab", () -> friendsOpen(1), 20);
        step("create screen without a slot", () -> mc.setScreen(new dev.quadafen.client.ui.CreateServerScreen(mc.screen)), 40);
        step("shot create refused", () -> screenshot("create_no_slot"), 5);
        step("try anyway", () -> check(ng.nest.create(WORLD, server(), Visibility.FRIENDS,
                GameType.CREATIVE, true), "asked for a server without a slot"), 2);
        // Without a slot, the upload must fail with the error "no_slot".
        step("refused", () -> ng.nest.phase() == NestClient.Phase.FAILED || ng.nest.phase() == NestClient.Phase.DONE, 600, () -> {
            check(ng.nest.phase() == NestClient.Phase.FAILED && "no_slot".equals(ng.nest.error()),
                    "refused for lack of a slot: " + ng.nest.phase() + " " + ng.nest.error());
            screenshot("create_refused");
            ng.nest.acknowledge();
        }, 10);

        step("slots screen", () -> mc.setScreen(new dev.quadafen.client.ui.SlotsScreen(
                new TitleScreen(), null)), 30);
        step("shot slots empty", () -> screenshot("slots_empty"), 5);

        // --- Trial --------------------------------------------------------------
        step("start the trial", () -> ng.startTrial(), 5);
        // Waits for an answer, one slot in the list, and canCreate set to true.
        step("trial started", () -> ng.slotResult() != null && Wire.objs(slotsNow(), "list").size() == 1
                && Wire.bool(slotsNow(), "canCreate", false), 600, () -> {
            check(Wire.bool(ng.slotResult(), "ok", false), "the trial started: " + ng.slotResult());
            check(!Wire.bool(Wire.obj(slotsNow(), "trial"), "available", true), "and cannot be started again");
            screenshot("slots_trial");
        }, 10);
        step("trial again", () -> ng.startTrial(), 5);
        // A second trial start must come back with ok false and reason "unavailable".
        step("trial refused", () -> ng.slotResult() != null, 600, () -> {
            check(!Wire.bool(ng.slotResult(), "ok", true) && "unavailable".equals(Wire.str(ng.slotResult(), "reason", "")),
                    "a second trial is refused: " + ng.slotResult());
        }, 5);

        // --- Create on the trial slot --------------------------------------------
        step("make the server", () -> { mc.setScreen(new TitleScreen());
            check(ng.nest.create(WORLD, server(), Visibility.FRIENDS,
                    GameType.CREATIVE, true), "server upload started"); }, 2);
        step("server made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 10);
        step("listed", () -> nestNamed(server()) != null, 400, () -> {
            check(!Wire.bool(nestNamed(server()), "locked", true), "not locked");
            // The trial slot must leave at least 6 days.
            check(Wire.num(nestNamed(server()), "daysLeft", 0) >= 6,
                    "about a week left: " + Wire.num(nestNamed(server()), "daysLeft", -1));
            friendsOpen(1);
        }, 20);
        step("shot servers", () -> screenshot("servers_trial_days"), 5);

        // --- Code 1: a new slot --------------------------------------------------
        step("redeem code 1", () -> { ng.clearSlotResult(); ng.redeemCode(read("code-1"), null, null); }, 5);
        // code-1 comes from the shared folder, and clearSlotResult runs first so this wait sees
        // only this answer. A new 30-day slot and one free slot must follow.
        step("new slot", () -> ng.slotResult() != null && Wire.objs(slotsNow(), "list").size() == 2, 600, () -> {
            check(Wire.bool(ng.slotResult(), "ok", false) && Wire.num(ng.slotResult(), "days", 0) == 30,
                    "code 1 gave a new slot of 30 days: " + ng.slotResult());
            check(Wire.num(slotsNow(), "free", 0) == 1, "the new slot is empty");
        }, 10);
        step("slots screen with two", () -> mc.setScreen(new dev.quadafen.client.ui.SlotsScreen(
                new TitleScreen(), null)), 30);
        step("shot slots two", () -> { screenshot("slots_two"); mc.setScreen(new TitleScreen()); }, 5);

        // --- Two servers in one session -----------------------------------------
        step("make the second server", () -> check(ng.nest.create(WORLD, server() + " 2", Visibility.PRIVATE,
                GameType.CREATIVE, true), "second upload started"), 2);
        // The second server takes the new slot.
        step("second made", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "a second server in the same session: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
        }, 10);

        // --- Host crown, and a guest ---------------------------------------------
        step("play", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active(), "the server is open to others");
            signal("alice-hosting", "1");
        }, 20);
        // The host wears a crown in the player list without any name style.
        step("host crown", () -> tabName("Alice") != null && tabName("Alice").startsWith("\u265B"), 200, () -> {
            // The host's tab-list name must start with the crown character even though no name
            // style was set.
            check(true, "the host wears a crown in the player list without any name style: " + tabName("Alice"));
            screenshot("host_crown");
        }, 5);
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 4800, null, 30);
        step("bob left", () -> has("bob-left") && ng.hosting.guests().isEmpty(), 4800, () -> ng.nest.leave(null, false), 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            signal("alice-saved", "1");
        }, 10);

        // --- The trial runs out ---------------------------------------------------
        step("ask for the clock", () -> signal("clock-wanted", "1"), 5);
        // After the clock marker, the first server must be locked and the 30-day one not. The
        // owner must be shown at least 50 days before deletion.
        step("locked", () -> lockedNow(server()), 2400, () -> {
            check(lockedNow(server()), "the first server is locked");
            check(!lockedNow(server() + " 2"), "the second one (30 days) is not");
            check(Wire.num(nestNamed(server()), "deleteInDays", 0) >= 50,
                    "the owner is told how long it is kept: " + Wire.num(nestNamed(server()), "deleteInDays", -1));
            friendsOpen(1);
        }, 20);
        step("shot servers locked", () -> screenshot("servers_locked"), 5);
        // Play must fail with the reason "locked"; cancel then resets the join state.
        step("play refused", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("rejected", () -> ng.joining.phase() == Joining.Phase.FAILED, 600, () -> {
            check("locked".equals(ng.joining.reason()), "the owner cannot play a locked server: " + ng.joining.reason());
            screenshot("play_locked");
            ng.joining.cancel();
            mc.setScreen(new TitleScreen());
        }, 10);
        step("settings (locked)", () -> mc.setScreen(new ServerSettingsScreen(
                new TitleScreen(), Wire.str(nestNamed(server()), "id", ""))), 30);
        step("shot settings locked", () -> { screenshot("settings_locked"); mc.setScreen(new TitleScreen()); }, 5);
        // The owner may still export a locked server.
        step("save the world", () -> check(ng.export.start(nestNamed(server()), 0), "the owner saves the locked server's world"), 2);
        step("saved a copy", () -> ng.export.phase() == WorldExport.Phase.DONE || ng.export.phase() == WorldExport.Phase.FAILED, 2400, () -> {
            check(ng.export.phase() == WorldExport.Phase.DONE, "the owner can save a locked server: " + ng.export.phase() + " " + ng.export.error());
            ng.export.acknowledge();
            signal("alice-exported", "1");
        }, 10);

        // --- Renew with code 2 ----------------------------------------------------
        step("slots screen for the server", () -> mc.setScreen(new dev.quadafen.client.ui.SlotsScreen(
                new TitleScreen(), Wire.str(nestNamed(server()), "id", ""))), 30);
        step("shot slots locked", () -> screenshot("slots_locked_target"), 5);
        // code-2 is redeemed for the locked server's id, and the server must unlock at once.
        step("redeem code 2", () -> { ng.clearSlotResult(); ng.redeemCode(read("code-2"), Wire.str(nestNamed(server()), "id", ""), null); }, 5);
        step("unlocked", () -> ng.slotResult() != null && !lockedNow(server()), 600, () -> {
            check(Wire.bool(ng.slotResult(), "ok", false), "code 2 was accepted: " + ng.slotResult());
            check(!lockedNow(server()), "the server is unlocked at once");
            mc.setScreen(new TitleScreen());
            friendsOpen(1);
        }, 20);
        step("shot servers unlocked", () -> { screenshot("servers_unlocked"); signal("alice-unlocked", "1"); }, 5);
        step("play again", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("hosting again", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 2400, () -> {
            check(ng.hosting.active(), "hosting the renewed server");
        }, 20);
        step("bob back", () -> !ng.hosting.guests().isEmpty(), 4800, null, 30);
        step("bob left again", () -> has("bob-left-again") && ng.hosting.guests().isEmpty(), 4800, () -> ng.nest.leave(null, false), 20);
        step("saved again", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            signal("alice-done", "1");
        }, 10);
    }

    /** The other player's side of the same server. */
    private static void buildEntitleB() {
        // Member side of the entitlement test. It joins while the slot is live and checks the
        // host's crown in the tab list. It then sees the locked server refuse both play and
        // export, and joins again once the server is renewed.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("alice hosts", () -> {
            JsonObject h = nestNamed(server());
            return has("alice-hosting") && h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 12000, () -> friendsOpen(1), 20);

        step("play", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("in alice's server", DevAutoTest::inGuestWorld, 2400, () -> {
            check(true, "joined Alice's session (the slot is live)");
        }, 40);
        step("host crown", () -> tabName("Alice") != null && tabName("Alice").startsWith("\u265B"), 200, () -> {
            check(true, "the player list shows the host with a crown: " + tabName("Alice"));
            check(!tabName("Bob").startsWith("\u265B"), "and a guest without: " + tabName("Bob"));
            // Holding the player-list key down keeps the tab list drawn for the screenshot; the
            // next step releases it.
            mc.options.keyPlayerList.setDown(true);
        }, 10);
        step("shot player list", () -> { screenshot("tab_list_crown"); mc.options.keyPlayerList.setDown(false); }, 5);
        step("leave", () -> { leaveAsGuest(); signal("bob-left", "1"); }, 40);

        step("alice saved", () -> has("alice-saved"), 4800, null, 10);
        step("locked for me too", () -> lockedNow(server()), 2400, () -> {
            JsonObject h = nestNamed(server());
            check(Wire.bool(h, "locked", false), "the server shows as locked to a member");
            check(!Wire.bool(h, "joinable", true), "and cannot be joined");
            // The expiry fields are owner-only and must be absent from a member's row.
            check(!h.has("expiresAt") && !h.has("deleteInDays"), "a member is not told when it runs out");
            friendsOpen(1);
        }, 20);
        step("shot servers locked", () -> screenshot("servers_locked_member"), 5);
        step("play refused", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("rejected", () -> ng.joining.phase() == Joining.Phase.FAILED, 600, () -> {
            check("locked".equals(ng.joining.reason()), "a member cannot play a locked server: " + ng.joining.reason());
            screenshot("member_play_locked");
            ng.joining.cancel();
            mc.setScreen(new TitleScreen());
        }, 10);
        // The export must fail with "locked" for a member.
        step("save refused", () -> check(ng.export.start(nestNamed(server()), 0), "a member asks to save the world"), 2);
        step("refused to save", () -> ng.export.phase() == WorldExport.Phase.DONE || ng.export.phase() == WorldExport.Phase.FAILED, 600, () -> {
            check(ng.export.phase() == WorldExport.Phase.FAILED && "locked".equals(ng.export.error()),
                    "only the owner can save a locked server: " + ng.export.phase() + " " + ng.export.error());
            ng.export.acknowledge();
        }, 10);

        // --- the server was renewed; play it again ----------------------------------
        step("alice renewed it", () -> has("alice-unlocked") && !lockedNow(server())
                && "hosting".equals(Wire.str(nestNamed(server()), "state", "")), 9600, () -> {
            check(true, "the server is unlocked and Alice hosts it");
            friendsOpen(1);
        }, 20);
        step("play again", () -> ng.joining.playNest(nestNamed(server())), 5);
        step("in again", DevAutoTest::inGuestWorld, 2400, () -> {
            check(true, "joined the renewed server");
        }, 40);
        step("leave again", () -> { leaveAsGuest(); signal("bob-left-again", "1"); }, 40);
        step("alice done", () -> has("alice-done"), 4800, null, 10);
    }

    /** The beta gate: a wrong code is refused, the right one admits. */
    private static void buildBetaA() {
        // Gate test, with no common because the client is not admitted yet. A wrong code must come
        // back invalid with the gate still up. The code from the beta-code marker must then admit
        // the client and close the gate.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();

        step("at the gate", () -> ng.gated() && mc.screen instanceof dev.quadafen.client.ui.BetaGateScreen, 1200, () -> {
            check(ng.gated() && !ng.online(), "logged in but not admitted: waiting for a beta code");
            check(mc.screen instanceof dev.quadafen.client.ui.BetaGateScreen, "the small beta screen opened by itself");
        }, 20);
        step("shot gate", () -> screenshot("beta_gate"), 5);

        // Casts the open screen; if the gate screen is not open, the cast throws and the step
        // fails.
        step("wrong code", () -> ((dev.quadafen.client.ui.BetaGateScreen) mc.screen).submit("ABCD-EFGH-JKMN-PQRS"), 5);
        step("answered", () -> ng.betaResult() != null, 600, () -> {
            check(!Wire.bool(ng.betaResult(), "ok", true) && "invalid".equals(Wire.str(ng.betaResult(), "reason", "")),
                    "a wrong code is answered \"invalid\": " + ng.betaResult());
            check(ng.gated(), "and nothing else changed");
        }, 20);
        step("shot wrong", () -> screenshot("beta_wrong_code"), 5);

        step("right code", () -> ((dev.quadafen.client.ui.BetaGateScreen) mc.screen).submit(read("beta-code")), 5);
        step("admitted", () -> ng.online(), 1200, () -> {
            check(ng.online() && !ng.gated(), "admitted: the login went on");
        }, 40);
        step("gate closed", () -> !(mc.screen instanceof dev.quadafen.client.ui.BetaGateScreen), 200, () -> {
            check(true, "the gate screen closed by itself");
            check(ng.slots() != null, "the social state arrives as usual");
            friendsOpen(0);
        }, 20);
        step("shot friends", () -> screenshot("beta_admitted"), 5);
    }

    // endregion

    // region Screenshot suites

    /** Demo servers made for the screenshots, with their icons. */
    private static final String[] SHOT_SERVERS = {"Nest Base", "Sky Garden", "Redstone Lab"};
    /**
     * Parallel to SHOT_SERVERS and SHOT_VIS: the three arrays are read with the same index and
     * must have the same length.
     */
    private static final int[] SHOT_ICONS = {0, 2, 4};

    /** Visibility of each demo server. */
    private static final Visibility[] SHOT_VIS = {Visibility.FRIENDS, Visibility.FRIENDS, Visibility.PRIVATE};

    /**
     * Matches both test servers named with "Ng" and the demo names, so cleanup removes both kinds.
     */
    private static boolean isShotServer(String name) {
        return name.startsWith("Ng") || java.util.Arrays.asList(SHOT_SERVERS).contains(name);
    }

    /** The first client's half: build the demo servers, host one, hand it over. */
    private static void buildShotsA() {
        // First client for the documentation screenshots. It shows the title, friends and confirm
        // screens, builds the three demo servers, hosts the first, and hands it to the peer. It
        // then photographs the world as a guest.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("title", () -> mc.setScreen(new TitleScreen()), 40);
        step("shot title", () -> screenshot("title_menu"), 5);
        step("bob is online", () -> friend() != null && Wire.bool(friend(), "online", false), 9600, null, 20);
        step("friends tab", () -> friendsOpen(0), 40);
        step("shot friends", () -> screenshot("friends_list"), 5);
        // The confirmation dialog, for a screenshot.
        step("confirm dialog", () -> mc.setScreen(new NgConfirmScreen(
                yes -> mc.setScreen(null),
                Component.translatable("quadafen.confirm.remove", PEER),
                Component.translatable("quadafen.confirm.remove.detail"))), 40);
        step("shot confirm", () -> screenshot("confirm_dialog"), 5);
        step("close the dialog", () -> mc.setScreen(null), 20);

        // Delete the demo servers of earlier runs.
        step("the server list has arrived", () -> true, 1, null, 100);
        // The step before this is only a 100-call pause, so the server list is present before it
        // is scanned.
        step("old demo servers", () -> {
            for (JsonObject h : ng.nests()) {
                if ("owner".equals(Wire.str(h, "role", "")) && isShotServer(Wire.str(h, "name", "")))
                    ng.send("nest_delete", m -> { m.addProperty("nest", Wire.str(h, "id", "")); m.addProperty("confirm", Wire.str(h, "name", "")); });
            }
        }, 20);
        // Waits until no owned test or demo server remains in the list.
        step("old demo servers are gone", () -> ng.nests().stream().noneMatch(
                h -> "owner".equals(Wire.str(h, "role", "")) && isShotServer(Wire.str(h, "name", ""))), 600, null, 5);

        // --- Demo worlds and their servers ------------------------------------
        step("create world", () -> { mc.setScreen(new TitleScreen()); createWorld(mc); }, 20);
        step("in world", () -> mc.player != null && mc.getSingleplayerServer() != null && mc.screen == null, 2400, () -> {
            BlockPos p = mc.player.blockPosition();
            signal("base", p.getX() + " " + p.getY() + " " + p.getZ());
        }, 40);
        step("leave the world", DevAutoTest::leaveAsGuest, 40);

        // Adds three steps per demo server; the loop only builds steps, and none of them run yet.
        for (int i = 0; i < SHOT_SERVERS.length; i++) {
            // A copy of i for the lambdas, which can only capture effectively final variables.
            int n = i;
            step("make " + SHOT_SERVERS[n], () -> {
                ng.nest.iconForNext(SHOT_ICONS[n]);
                check(ng.nest.create(WORLD, SHOT_SERVERS[n], SHOT_VIS[n], GameType.CREATIVE, true),
                        "server upload started: " + SHOT_SERVERS[n]);
            }, 2);
            step("made " + SHOT_SERVERS[n], () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 2400, () -> {
                check(ng.nest.phase() == NestClient.Phase.DONE, "server created: " + ng.nest.phase() + " " + ng.nest.error());
                ng.nest.acknowledge();
            }, 5);
            // The next server's steps start 100 calls after this row shows idle.
            step("listed " + SHOT_SERVERS[n], () -> nestNamed(SHOT_SERVERS[n]) != null
                    && "idle".equals(Wire.str(nestNamed(SHOT_SERVERS[n]), "state", "")), 600, null, 100);
        }

        // --- Servers tab --------------------------------------------------------
        step("servers tab", () -> { mc.setScreen(new TitleScreen()); friendsOpen(1); }, 40);
        step("shot servers", () -> screenshot("servers_list"), 5);
        step("settings", () -> mc.setScreen(new ServerSettingsScreen(
                mc.screen, Wire.str(nestNamed(SHOT_SERVERS[0]), "id", ""))), 40);
        step("shot settings", () -> { screenshot("server_settings"); signal("server-made", "1"); }, 5);

        // --- In-server screenshots ---------------------------------------------
        step("play", () -> ng.joining.playNest(nestNamed(SHOT_SERVERS[0])), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 4800, () -> {
            check(ng.hosting.active(), "the server is open to others");
        }, 20);
        step("guest arrives", () -> !ng.hosting.guests().isEmpty(), 9600,
                null, 60);

        // Hand the server over to the guest.
        step("hand over", () -> {
            mc.setScreen(null);
            // Hands the server to the first guest, identified by UUID.
            ng.nest.handOff(ng.hosting.guests().get(0).getUUID().toString(), true);
        }, 30);
        step("back in as a guest", DevAutoTest::inGuestWorld, 9600, () -> {
            check(true, "Bob hosts the same world");
            signal("alice-rejoined", "1");
        }, 40);
        // Wait until the new host wears the crown.
        step("bob is crowned", () -> has("bob-crowned"), 9600, null, 40);

        step("tab list", () -> mc.options.keyPlayerList.setDown(true), 10);
        step("shot world", () -> { screenshot("world_after_handoff"); mc.options.keyPlayerList.setDown(false); signal("alice-shot", "1"); }, 5);
        step("bob shot", () -> has("bob-done"), 9600, () -> {
            leaveAsGuest();
            signal("alice-left", "1");
        }, 40);

        step("bob saved", () -> has("bob-saved"), 9600, null, 10);
        step("done", () -> signal("alice-done", "1"), 10);
    }

    /** The second client's half: join, take over the server, shoot as the new host, close it. */
    private static void buildShotsB() {
        // Second client for the screenshots. It joins the first demo server, becomes its host
        // after the handoff, and sets a crown prefix on itself. It photographs the world and the
        // players screen, then closes the server with a save.
        final Minecraft mc = Minecraft.getInstance();
        NgClient ng = NgClient.get();
        common();

        step("server hosted by alice", () -> {
            JsonObject h = nestNamed(SHOT_SERVERS[0]);
            return has("server-made") && h != null && "hosting".equals(Wire.str(h, "state", ""));
        }, 9600, null, 20);
        step("play", () -> ng.joining.playNest(nestNamed(SHOT_SERVERS[0])), 5);
        step("hosting", () -> ng.nest.hosting() && mc.player != null && mc.screen == null, 9600, () -> {
            check(true, "joined Alice's session, and I host the world now");
        }, 20);
        step("alice back", () -> !ng.hosting.guests().isEmpty() && has("alice-rejoined"), 9600, () -> {
            // Sets a style with only a prefix on itself, once the owner has rejoined.
            NamesClient.edit(mc.player.getUUID(), new NameStyle("", -1, "\u265B", 0xE7B63A, "", -1));
        }, 20);
        step("crowned", () -> mc.player.getDisplayName().getString().startsWith("\u265B"), 600, () -> {
            check(true, "the host's own display name: " + mc.player.getDisplayName().getString());
            signal("bob-crowned", "1");
        }, 60);
        step("tab list", () -> mc.options.keyPlayerList.setDown(true), 10);
        step("shot world", () -> { screenshot("world_after_handoff_host"); mc.options.keyPlayerList.setDown(false); }, 5);
        step("players screen", () -> mc.setScreen(new dev.quadafen.client.ui.PlayersScreen(null)), 40);
        step("shot players", () -> { screenshot("players_after_handoff"); mc.setScreen(null); }, 5);
        // Close the server at the end, so it is idle again.
        step("alice shot", () -> has("alice-shot"), 4800, () -> signal("bob-done", "1"), 20);
        step("alice left", () -> has("alice-left") && ng.hosting.guests().isEmpty(), 4800, null, 40);
        // Closing with a save leaves the demo server idle for later runs.
        step("close the server", () -> ng.nest.leave(null, false), 20);
        step("saved", () -> ng.nest.phase() == NestClient.Phase.DONE || ng.nest.phase() == NestClient.Phase.FAILED, 4800, () -> {
            check(ng.nest.phase() == NestClient.Phase.DONE, "saved on leaving: " + ng.nest.phase() + " " + ng.nest.error());
            ng.nest.acknowledge();
            signal("bob-saved", "1");
        }, 10);
        step("alice done", () -> has("alice-done"), 9600, null, 10);
    }

    // endregion

    /** Moves the cursor to the window's corner, so no widget shows as hovered in a shot. */
    private static void moveMouseAway(Minecraft mc) {
        // Calls MouseHandler's private onMove through reflection with window coordinates 2 and 2.
        // Any failure only writes a log line.
        try {
            java.lang.reflect.Method m = net.minecraft.client.MouseHandler.class.getDeclaredMethod(
                    "onMove", long.class, double.class, double.class);
            m.setAccessible(true);
            m.invoke(mc.mouseHandler, mc.getWindow().getWindow(), 2.0, 2.0);
        } catch (ReflectiveOperationException | RuntimeException e) {
            log("could not move the mouse: " + e);
        }
    }

    // region Step building, logging and results

    private static void step(String name, Runnable action, int delayAfter) {
        // A step without a wait: null condition and timeout 0.
        STEPS.add(new Step(name, null, 0, action, delayAfter));
    }

    private static void step(String name, BooleanSupplier until, int timeout, Runnable action, int delayAfter) {
        STEPS.add(new Step(name, until, timeout, action, delayAfter));
    }

    private static void screenshot(String name) {
        Minecraft mc = Minecraft.getInstance();
        // For suite "host", counter 3 and name "pause_menu", the file is
        // ng_host_03_pause_menu.png. The counter is padded to two digits and grows by one per
        // shot.
        String file = String.format(Locale.ROOT, "ng_%s_%02d_%s.png", SUITE, shot++, name);
        // Screenshot.grab writes into the screenshots folder under the game directory; the
        // callback ignores the result message.
        Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), t -> { });
        log("screenshot " + file);
    }

    /**
     * Logs an OK line, or passes the text to fail.
     */
    private static void check(boolean ok, String what) {
        if (ok) log("OK   " + what);
        else fail(what);
    }

    private static void fail(String what) {
        // A message containing "timed out" also triggers a thread dump, and tick's timeout message
        // always contains it.
        failures++;
        log("FAIL " + what);
        // A timeout may hide a deadlock: put the relevant thread stacks into
        // the report.
        if (what.contains("timed out")) dumpThreads();
    }

    /** Logs the stacks of the quadafen and Netty threads. */
    private static void dumpThreads() {
        // Only threads whose names start with quadafen or Netty are dumped, each with its state
        // and frames, as one log entry per thread.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            String n = e.getKey().getName();
            if (!n.startsWith("quadafen") && !n.startsWith("Netty")) continue;
            StringBuilder b = new StringBuilder("THREAD " + n + " " + e.getKey().getState());
            for (StackTraceElement el : e.getValue()) b.append(System.lineSeparator()).append("    at ").append(el);
            log(b.toString());
        }
    }

    private static void log(String s) {
        // Every line goes both to the report list and to the mod log.
        REPORT.add(s);
        Quadafen.LOG.info("[AutoTest] {}", s);
    }

    /** Whether finish halts the JVM instead of stopping the client. */
    private static boolean haltAtEnd;

    private static void finish(Minecraft mc) {
        // Marks the run done and logs the summary. It writes the report to quadafen-autotest.txt
        // in the game directory, then halts if haltAtEnd is set, or stops the client unless
        // quadafen.autotest.keepOpen is true.
        done = true;
        log(failures == 0 ? "ALL PASSED" : failures + " FAILURE(S)");
        try {
            // The report goes into the game directory.
            Files.write(Path.of(mc.gameDirectory.getPath(), "quadafen-autotest.txt"), REPORT, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Quadafen.LOG.error("could not write report", e);
        }
        if (haltAtEnd) {
            // Halt the JVM: no shutdown, so no save.
            Quadafen.LOG.info("[AutoTest] halting the JVM (like a crash or a killed process)");
            // Runtime.halt skips shutdown hooks, which is what makes this path behave like a
            // crash; the report has already been written.
            Runtime.getRuntime().halt(0);
        }
        // quadafen.autotest.keepOpen leaves the client running after the report.
        if (!Boolean.getBoolean("quadafen.autotest.keepOpen")) mc.stop();
    }

    /**
     * Reads a field declared by the object's own class, not an inherited one, after making it
     * accessible.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // endregion
}
