// Stand-in of FML's ModList: the mods found on the classpath.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> containers = new ArrayList<>();

    /**
     * The list exists from class load, where FML's ModList.get() has none until loading sets it.
     */
    public static ModList get() {
        return INSTANCE;
    }

    void add(ModContainer c) {
        containers.add(c);
    }

    public List<IModInfo> getMods() {
        List<IModInfo> out = new ArrayList<>();
        for (ModContainer c : containers) out.add(c.getModInfo());
        return out;
    }

    public List<ModContainer> getContainers() {
        return List.copyOf(containers);
    }
}
