// Stand-in for net.minecraft.server.packs.resources.ResourceManager (WelveZo test host): serves assets/<ns>/<path> from the classpath.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {

    /**
     * Looks only on the context class loader, then on this class's loader, rather than through
     * loaded resource packs as Minecraft does.
     */
    public Optional<Resource> getResource(ResourceLocation loc) {
        String ruta = "assets/" + loc.getNamespace() + "/" + loc.getPath();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL url = cl != null ? cl.getResource(ruta) : null;
        if (url == null) url = ResourceManager.class.getClassLoader().getResource(ruta);
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public Resource getResourceOrThrow(ResourceLocation loc) throws FileNotFoundException {
        return getResource(loc).orElseThrow(() -> new FileNotFoundException(loc.toString()));
    }
}
