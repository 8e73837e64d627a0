/*
 * Holds the constants both ends put on the wire: the app name and protocol version sent in hello,
 * the default port, and the message type names that messages are built with through Wire.msg and
 * dispatched on through Wire.type. The names are grouped by direction and by feature, followed by
 * the capability and feature names. Every value is a plain string or int compared by equality, so
 * renaming a value changes the protocol itself, while renaming a constant does not.
 */
package dev.quadafen.common;

/** Wire message types shared by client and server. */
public final class Proto {
    private Proto() {}

    /**
     * Sent as hello.proto on every connect.
     */
    public static final int VERSION = 100;
    /**
     * Sent as hello.app next to the protocol version.
     */
    public static final String APP = "quadafen";
    /**
     * Target.parse falls back to this when an address has no port or an unparsable one, and
     * setStun applies the same fallback to STUN servers.
     */
    public static final int DEFAULT_PORT = 24464;

    // client → server
    public static final String HELLO = "hello";
    /**
     * Written with no fields of its own, after Auth.join has handled a challenge and before the
     * server's next reply is read.
     */
    public static final String AUTH = "auth";
    public static final String STATUS = "status";
    public static final String FRIEND_ADD = "friend_add";
    public static final String FRIEND_ACCEPT = "friend_accept";
    public static final String FRIEND_DECLINE = "friend_decline";
    public static final String FRIEND_REMOVE = "friend_remove";
    public static final String BLOCK = "block";
    public static final String UNBLOCK = "unblock";
    public static final String WORLD_OPEN = "world_open";
    public static final String WORLD_UPDATE = "world_update";
    public static final String WORLD_CLOSE = "world_close";
    public static final String INVITE = "invite";
    public static final String LIST_PUBLIC = "list_public";
    public static final String JOIN = "join";
    public static final String JOIN_ANSWER = "join_answer";
    /**
     * Used in both directions: Sessions sends its own candidates with this type and routes
     * incoming ones by their session id.
     */
    public static final String CANDIDATES = "candidates";
    /**
     * Also used both ways; the boolean direct field is the only payload besides the session id.
     */
    public static final String DECISION = "decision";
    /**
     * An incoming one cancels a still-connecting session without answering, while a local cancel
     * or a connection failure sends one with a reason.
     */
    public static final String SESSION_END = "session_end";
    /**
     * ControlClient's pinger writes one every 20 seconds, and incoming pings are skipped before
     * they reach the listener.
     */
    public static final String PING = "ping";

    // server → client
    public static final String CHALLENGE = "challenge";
    /**
     * ControlClient turns ONLINE only after this arrives; any other first reply except a
     * challenge, an error or a beta gate aborts the connection.
     */
    public static final String WELCOME = "welcome";
    public static final String SOCIAL = "social";
    public static final String PUBLIC_LIST = "public_list";
    public static final String WORLD_OPENED = "world_opened";
    public static final String INVITED = "invited";
    public static final String JOIN_ASK = "join_ask";
    public static final String JOIN_REJECTED = "join_rejected";
    public static final String JOIN_WAITING = "join_waiting";
    /**
     * Sessions starts a Connector from this, reading session, role, key, relay, relayOnly, peer
     * and world.
     */
    public static final String SESSION = "session";
    public static final String NOTICE = "notice";
    /**
     * The reason field becomes the refusal detail that sets the reconnect delay; for example
     * "busy" waits 30 seconds, "logged_in_elsewhere" 60, and an unlisted reason 120.
     */
    public static final String ERROR = "error";

    // nests
    public static final String NEST_CREATE = "nest_create";
    public static final String NEST_PLAY = "nest_play";
    public static final String NEST_CLOSING = "nest_closing";
    public static final String NEST_RELEASE = "nest_release";
    public static final String NEST_PROGRESS = "nest_progress";
    public static final String NEST_UPDATE = "nest_update";
    public static final String NEST_DELETE = "nest_delete";
    public static final String NEST_UNDELETE = "nest_undelete";
    public static final String NEST_VERSIONS = "nest_versions";
    public static final String NEST_ICON_SET = "nest_icon_set";
    public static final String NEST_ICON_GET = "nest_icon_get";
    public static final String NEST_ICON = "nest_icon";
    public static final String NEST_VERSION_DROP = "nest_version_drop";
    public static final String NEST_RESTORE = "nest_restore";
    public static final String NEST_RESUME = "nest_resume";
    public static final String NEST_INVITE = "nest_invite";
    public static final String NEST_LEASE = "nest_lease";
    public static final String NEST_STAFF = "nest_staff";
    public static final String NEST_MOVING = "nest_moving";
    public static final String NEST_ROLLBACK = "nest_rollback";
    public static final String NEST_STALE = "nest_stale";

    public static final String NEST_DOWNLOAD = "nest_download";
    // slots
    public static final String SLOT_TRIAL = "slot_trial";
    public static final String SLOT_REDEEM = "slot_redeem";
    public static final String SLOT_RESULT = "slot_result";
    public static final String NEST_REFUSED = "nest_refused";

    /**
     * Received in place of welcome, it puts ControlClient in GATED state, where it stays
     * connected, pings and forwards messages until welcome follows.
     */
    public static final String BETA_GATE = "beta_gate";
    public static final String BETA_REDEEM = "beta_redeem";
    public static final String BETA_RESULT = "beta_result";
    /** Capability advertised in hello.caps. */
    public static final String CAP_BETA = "beta";

    // webhook
    public static final String WEBHOOK_SET = "webhook_set";
    public static final String WEBHOOK_TEST = "webhook_test";

    // allowlist
    public static final String ALLOW_LIST = "allow_list";
    public static final String ALLOW_ADD = "allow_add";
    public static final String ALLOW_REMOVE = "allow_remove";
    public static final String ALLOW_STATE = "allow_state";

    // groups
    public static final String GROUP_CREATE = "group_create";
    public static final String GROUP_RENAME = "group_rename";
    public static final String GROUP_DELETE = "group_delete";
    public static final String GROUP_INVITE = "group_invite";
    public static final String GROUP_ACCEPT = "group_accept";
    public static final String GROUP_DECLINE = "group_decline";
    public static final String GROUP_LEAVE = "group_leave";
    public static final String GROUP_REMOVE = "group_remove";
    public static final String GROUP_TRANSFER = "group_transfer";

    // vault and relay
    public static final String VAULT = "vault";
    public static final String VAULT_OK = "vault_ok";
    public static final String VAULT_DONE = "vault_done";

    public static final String RELAY = "relay";
    public static final String RELAY_OK = "relay_ok";

    /** Feature names. */
    public static final String FEATURE_GROUPS = "groups";
    public static final String FEATURE_GRANTS = "grants";
    public static final String FEATURE_DOWNLOAD = "download";
    public static final String FEATURE_ICON = "icon";
    public static final String FEATURE_ICONSET = "iconset";
    public static final String FEATURE_SLOTS = "slots";
    public static final String FEATURE_WEBHOOK = "webhook";
    public static final String FEATURE_ALLOWLIST = "allowlist";
}
