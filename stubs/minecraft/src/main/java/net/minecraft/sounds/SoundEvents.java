// Stand-in of Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent(
            ResourceLocation.withDefaultNamespace("entity.experience_orb.pickup"));

    private SoundEvents() {}
}
