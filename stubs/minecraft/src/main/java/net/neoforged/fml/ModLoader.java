// Stand-in of FML's mod loading: finds mods by META-INF/neoforge.mods.toml and their @Mod class, builds and posts to their buses.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforgespi.language.IModInfo;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;

public final class ModLoader {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String MOD_DESC = "Lnet/neoforged/fml/common/Mod;";

    private ModLoader() {}

    /** Finds every mod on the classpath and constructs it with its own bus and container. */
    public static void loadMods() throws Exception {
        // Each neoforge.mods.toml is handled in the order the class loader gives, and its mods are
        // built at once, with none of FML's sorting by dependencies.
        Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
        while (tomls.hasMoreElements()) {
            URL url = tomls.nextElement();
            Config toml;
            try (var r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(r);
            }
            List<String> mixins = new ArrayList<>();
            List<Config> mixinList = toml.getOrElse("mixins", List.of());
            for (Config m : mixinList) mixins.add(m.get("config"));
            List<Config> mods = toml.getOrElse("mods", List.of());
            for (Config m : mods) {
                String id = m.get("modId");
                String version = m.getOrElse("version", "0.0NONE");
                String cls = findModClass(url, id);
                // One missing @Mod class stops loading at this point, where FML gathers loading
                // problems and reports them together.
                if (cls == null) throw new IllegalStateException("no @Mod(\"" + id + "\") class beside " + url);
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                IModInfo info = new IModInfo() {
                    @Override
                    public String getModId() {
                        return id;
                    }

                    @Override
                    public Version getVersion() {
                        return new Version(version);
                    }
                };
                ModContainer container = new ModContainer(info, bus, mixins);
                LOG.info("Constructing mod {} ({} {})", id, cls, version);
                construct(Class.forName(cls), container);
            }
        }
    }

    private static void construct(Class<?> cls, ModContainer container) throws Exception {
        Constructor<?> ctor = cls.getDeclaredConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Only IEventBus, ModContainer and Dist parameters are filled, where FML's Java mod
            // container also accepts an FMLModContainer.
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("cannot give a mod constructor a " + types[i].getName());
        }
        ctor.setAccessible(true);
        ctor.newInstance(args);
    }

    /** Loads every registered config of this type from {@code dir}. */
    public static void loadConfigs(ModConfig.Type type, Path dir) throws IOException {
        for (ModContainer c : ModList.get().getContainers())
            for (ModConfig cfg : c.getConfigs())
                if (cfg.getType() == type) cfg.load(dir);
    }

    /** Posts a mod-bus event to every mod's bus. */
    public static <T extends Event & IModBusEvent> T postModEvent(T event) {
        for (ModContainer c : ModList.get().getContainers()) c.getEventBus().post(event);
        return event;
    }

    /** The class annotated {@code @Mod(id)} in the jar or folder that holds the toml. */
    private static String findModClass(URL toml, String id) throws Exception {
        List<byte[]> classes = new ArrayList<>();
        if ("jar".equals(toml.getProtocol())) {
            JarFile jar = ((JarURLConnection) toml.openConnection()).getJarFile();
            for (var e : jar.stream().filter(e -> e.getName().endsWith(".class")).toList())
                try (InputStream in = jar.getInputStream(e)) {
                    classes.add(in.readAllBytes());
                }
        } else {
            Path root = new File(toml.toURI()).toPath().getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) classes.add(Files.readAllBytes(p));
            }
        }
        for (byte[] b : classes) {
            String[] found = new String[1];
            ClassReader r = new ClassReader(b);
            r.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                    if (!MOD_DESC.equals(desc)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name) && id.equals(value)) found[0] = r.getClassName().replace('/', '.');
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (found[0] != null) return found[0];
        }
        return null;
    }
}
