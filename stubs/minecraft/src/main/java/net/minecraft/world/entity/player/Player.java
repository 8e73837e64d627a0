// Stand-in of Minecraft's Player: a player entity with a profile, permissions and a formatted name.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private Component displayName;

    protected Player(Level level, GameProfile profile) {
        super(profile.getId(), level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    @Override
    public Component getName() {
        return Component.literal(profile.getName());
    }

    /** The name as NeoForge's PlayerEvent.NameFormat makes it, cached until refreshDisplayName. */
    @Override
    public Component getDisplayName() {
        // Lacks Minecraft's team formatting and hover text around the name.
        if (displayName == null)
            displayName = NeoForge.EVENT_BUS.post(new PlayerEvent.NameFormat(this, getName())).getDisplayname();
        return displayName;
    }

    public void refreshDisplayName() {
        displayName = null;
        getDisplayName();
    }

    public abstract boolean hasPermissions(int level);

    public Inventory getInventory() {
        return inventory;
    }

    public void displayClientMessage(Component message, boolean actionBar) {}
}
