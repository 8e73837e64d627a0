// Stand-in only (no Minecraft counterpart): the mods' @Accessor mixins, read from the mixin configs their neoforge.mods.toml
// names, applied as Mixin applies them: instances of a target class are made from a generated subclass that implements them.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;

public final class MixinAccessors {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";

    /** One accessor method: its name and descriptor, the field it reaches, and whether it may write a final field. */
    private record Accessor(String method, String desc, String field, boolean mutable) {}

    /** An accessor interface and its methods. */
    private record Mixin(String iface, List<Accessor> accessors) {}

    private static Map<String, List<Mixin>> byTarget;
    private static final Map<Class<?>, Class<?>> generated = new HashMap<>();

    private MixinAccessors() {}

    /** A new {@code type} made with the constructor taking {@code params}: the mixed-in subclass when mixins target it. */
    public static synchronized <T> T create(Class<T> type, Class<?>[] params, Object... args) {
        try {
            Class<?> c = generated.computeIfAbsent(type, MixinAccessors::generate);
            Constructor<?> ctor = c.getDeclaredConstructor(params);
            ctor.setAccessible(true);
            return type.cast(ctor.newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + type.getName(), e);
        }
    }

    private static Class<?> generate(Class<?> target) {
        List<Mixin> mixins = scan().getOrDefault(Type.getInternalName(target), List.of());
        if (mixins.isEmpty()) return target;
        String superName = Type.getInternalName(target), name = superName + "$Mixins";
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, superName,
                mixins.stream().map(Mixin::iface).toArray(String[]::new));
        for (Constructor<?> k : target.getDeclaredConstructors()) {
            if (Modifier.isPrivate(k.getModifiers())) continue;
            String desc = Type.getConstructorDescriptor(k);
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            int slot = 1;
            for (Type t : Type.getArgumentTypes(desc)) {
                mv.visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
                slot += t.getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", desc, false);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        for (Mixin m : mixins) for (Accessor a : m.accessors()) accessor(cw, target, superName, a);
        cw.visitEnd();
        try {
            return MethodHandles.privateLookupIn(target, MethodHandles.lookup()).defineClass(cw.toByteArray());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot mix into " + target.getName(), e);
        }
    }

    /** A getter ()T returns the field, a setter (T)V writes it. */
    private static void accessor(ClassWriter cw, Class<?> target, String owner, Accessor a) {
        Field f = field(target, a.field());
        Type ft = Type.getType(f.getType());
        Type[] args = Type.getArgumentTypes(a.desc());
        boolean setter = args.length == 1 && Type.getReturnType(a.desc()) == Type.VOID_TYPE;
        if (!setter && args.length != 0) throw new IllegalStateException("Accessor " + a.method() + " is neither getter nor setter");
        if (setter && Modifier.isFinal(f.getModifiers()) && !a.mutable())
            throw new IllegalStateException("Setter " + a.method() + " of final field " + a.field() + " needs @Mutable");
        String fieldOwner = Type.getInternalName(f.getDeclaringClass());
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, a.method(), a.desc(), null, null);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        if (setter) {
            mv.visitVarInsn(ft.getOpcode(Opcodes.ILOAD), 1);
            mv.visitFieldInsn(Opcodes.PUTFIELD, fieldOwner, f.getName(), ft.getDescriptor());
            mv.visitInsn(Opcodes.RETURN);
        } else {
            mv.visitFieldInsn(Opcodes.GETFIELD, fieldOwner, f.getName(), ft.getDescriptor());
            mv.visitInsn(ft.getOpcode(Opcodes.IRETURN));
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new IllegalStateException("No field " + name + " in " + c.getName());
    }

    /** The accessor mixins of every loaded mod's mixin configs ("mixins" and, on this client, "client"), by target class. */
    private static Map<String, List<Mixin>> scan() {
        if (byTarget != null) return byTarget;
        Map<String, List<Mixin>> out = new HashMap<>();
        ClassLoader loader = MixinAccessors.class.getClassLoader();
        for (ModContainer mod : ModList.get().getContainers()) {
            for (String config : mod.getMixinConfigs()) {
                try (InputStream in = loader.getResourceAsStream(config)) {
                    if (in == null) throw new IOException("missing " + config);
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String pkg = json.get("package").getAsString().replace('.', '/');
                    for (String list : List.of("mixins", "client")) {
                        if (!json.has(list)) continue;
                        for (var e : (JsonArray) json.get(list)) read(loader, pkg + "/" + e.getAsString().replace('.', '/'), out);
                    }
                } catch (IOException | RuntimeException e) {
                    throw new IllegalStateException("Mixin config " + config + " of " + mod.getModId() + " failed", e);
                }
            }
        }
        byTarget = out;
        return out;
    }

    private static void read(ClassLoader loader, String name, Map<String, List<Mixin>> out) throws IOException {
        byte[] bytes;
        try (InputStream in = loader.getResourceAsStream(name + ".class")) {
            if (in == null) throw new IOException("missing mixin class " + name);
            bytes = in.readAllBytes();
        }
        List<String> targets = new ArrayList<>();
        List<Accessor> accessors = new ArrayList<>();
        ClassReader r = new ClassReader(bytes);
        r.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (!MIXIN.equals(desc)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitArray(String n) {
                        return !"value".equals(n) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n2, Object v) { targets.add(((Type) v).getInternalName()); }
                        };
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String mname, String mdesc, String sig, String[] exc) {
                String[] field = new String[1];
                boolean[] accessor = new boolean[1], mutable = new boolean[1];
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        if (MUTABLE.equals(desc)) mutable[0] = true;
                        if (!ACCESSOR.equals(desc)) return null;
                        accessor[0] = true;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String n, Object v) { if ("value".equals(n)) field[0] = (String) v; }
                        };
                    }

                    @Override
                    public void visitEnd() {
                        if (accessor[0]) accessors.add(new Accessor(mname, mdesc, field[0] != null ? field[0] : fieldOf(mname), mutable[0]));
                        else if ((access & Opcodes.ACC_ABSTRACT) != 0)
                            throw new IllegalStateException(name + "." + mname + ": only @Accessor mixins are supported here");
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if ((r.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
            LOG.warn("Mixin {} is not an accessor interface: not applied", name);
            return;
        }
        for (String t : targets) out.computeIfAbsent(t, k -> new ArrayList<>()).add(new Mixin(name, accessors));
    }

    /** getFoo / isFoo / setFoo reach field foo. */
    private static String fieldOf(String method) {
        String s = method.replaceFirst("^(get|set|is)", "");
        return s.isEmpty() ? method : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
