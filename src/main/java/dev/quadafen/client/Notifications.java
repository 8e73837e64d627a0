package dev.quadafen.client;

import com.google.gson.JsonObject;

import dev.quadafen.NgConfig;
import dev.quadafen.client.ui.NgToast;
import dev.quadafen.common.Wire;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Toasts (behind the toasts switch) and a gentle sound. Nothing modal.
 */
public final class Notifications {
    private Notifications() {
    }

    public static void toast(Component title, Component body, String icon) {
        // Only the toast is behind the switch; callers' ding() still plays with toasts off.
        if (!NgConfig.TOASTS.get()) return;
        Minecraft.getInstance().getToasts().addToast(new NgToast(title, body, icon));
    }

    private static void ding() {
        // A UI sound instance, so it plays at the listener regardless of position.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4F, 0.6F));
    }

    static void invited(JsonObject m) {
        // A missing "from" or "world" object, or name, shows as "?".
        String from = Wire.str(Wire.obj(m, "from"), "name", "?");
        String world = Wire.str(Wire.obj(m, "world"), "name", "?");
        toast(Component.translatable("quadafen.toast.invited", from),
                Component.translatable("quadafen.toast.open_key", world,
                        ClientSetup.OPEN.getTranslatedKeyMessage()),
                "icon_invite");
        ding();
    }

    static void joinRequest(String name) {
        toast(Component.translatable("quadafen.toast.request", name),
                Component.translatable("quadafen.toast.answer_key",
                        ClientSetup.OPEN.getTranslatedKeyMessage()),
                "icon_bell");
        ding();
    }

    /** A server notice: the key is translated here with the given args, under the logo.
     * Notices without a key show nothing. */
    static void notice(String key, List<String> args) {
        if (key.isEmpty()) return;
        // The args are passed as strings to fill the translation's placeholders; the toast has no
        // body line.
        toast(Component.translatable(key, args.toArray()), null, "icon_logo");
    }

    /** Toasts friends who newly opened a joinable world between two social snapshots. */
    static void socialChanged(JsonObject before, JsonObject now) {
        // Friends are matched by uuid, so a rename is not a newly opened world.
        Set<String> hostingBefore = new HashSet<>();
        for (JsonObject f : Wire.objs(before, "friends")) {
            if (Wire.obj(f, "world") != null) hostingBefore.add(Wire.str(f, "uuid", ""));
        }
        // An empty baseline is the first delivery after connect: learning the current
        // state is not a change, so nothing is announced.
        boolean first = Wire.objs(before, "friends").isEmpty()
                && Wire.objs(before, "incoming").isEmpty();
        if (first) return;
        for (JsonObject f : Wire.objs(now, "friends")) {
            JsonObject w = Wire.obj(f, "world");
            // Only a friend who was not hosting before and whose world is joinable is announced. A
            // world that was already open and later becomes joinable is not.
            if (w != null && !hostingBefore.contains(Wire.str(f, "uuid", ""))
                    && Wire.bool(w, "joinable", false)) {
                toast(Component.translatable("quadafen.toast.friend_opened",
                                Wire.str(f, "name", "?")),
                        Component.translatable("quadafen.toast.open_key",
                                Wire.str(w, "name", "?"), ClientSetup.OPEN.getTranslatedKeyMessage()),
                        "icon_logo");
            }
        }
    }
}
