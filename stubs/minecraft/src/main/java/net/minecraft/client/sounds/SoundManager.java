// Stand-in of Minecraft's SoundManager: game sounds are not played (logged at debug level).
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.slf4j.Logger;

public class SoundManager {
    private static final Logger LOG = LogUtils.getLogger();

    public void play(SoundInstance sound) {
        LOG.debug("sound {}", sound.getLocation());
    }
}
