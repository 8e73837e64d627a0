// Stand-in of Minecraft's client resource manager: assets/<namespace>/<path> of every jar and folder on the classpath.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;

import net.minecraft.resources.ResourceLocation;

public class ClasspathResources implements ResourceManager {
    private static final ClassLoader LOADER = ClasspathResources.class.getClassLoader();

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        // ClassLoader.getResource returns the first match on the classpath, so one asset path
        // yields one root, not a choice by pack order as in Minecraft.
        URL url = LOADER.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    /** The namespaces: folder names under assets/ in every classpath root. */
    public static Set<String> namespaces() {
        Set<String> out = new TreeSet<>();
        try {
            Enumeration<URL> roots = LOADER.getResources("assets/");
            while (roots.hasMoreElements()) {
                URL u = roots.nextElement();
                if ("file".equals(u.getProtocol())) {
                    File[] dirs = new File(u.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) for (File d : dirs) out.add(d.getName());
                } else if ("jar".equals(u.getProtocol())) {
                    JarFile jar = ((JarURLConnection) u.openConnection()).getJarFile();
                    jar.stream().map(e -> e.getName()).filter(n -> n.startsWith("assets/"))
                            .map(n -> n.substring(7)).filter(n -> n.indexOf('/') > 0)
                            .forEach(n -> out.add(n.substring(0, n.indexOf('/'))));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the classpath's assets", e);
        }
        return out;
    }
}
