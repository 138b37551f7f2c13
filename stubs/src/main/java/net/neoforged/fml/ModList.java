// Stand-in for FML's ModList (WelveZo test host): the ids of the loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> ids = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ids.contains(modId);
    }

    /** The ids of the loaded mods, in load order. */
    public Set<String> ids() {
        return ids;
    }

    /** Called by the loader for each mod it loads. */
    public void add(String modId) {
        ids.add(modId);
    }
}
