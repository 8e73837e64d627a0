// Stand-in only (no Minecraft counterpart): the mods' mixins (@Accessor interfaces; in classes, a cancellable @Inject at HEAD
// and @ModifyArg at INVOKE), read from the mixin configs their neoforge.mods.toml names, applied as Mixin applies them:
// instances of a target class are made from a generated subclass that implements them and holds the woven methods.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

public final class MixinAccessors {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static final String MUTABLE = "Lorg/spongepowered/asm/mixin/Mutable;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String MODIFY_ARG = "Lorg/spongepowered/asm/mixin/injection/ModifyArg;";
    private static final String CALLBACK = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** One accessor method: its name and descriptor, the field it reaches, and whether it may write a final field. */
    private record Accessor(String method, String desc, String field, boolean mutable) {}

    /** An accessor interface and its methods. */
    private record Mixin(String iface, List<Accessor> accessors) {}

    /** A class mixin's handler of {@code method} ("name" or "name(desc)") in {@code target}: at its head (an @Inject),
     *  or on argument {@code index} of its calls to {@code invoke} (a @ModifyArg). */
    private record Handler(String mixin, String target, String method, String invoke, int index, MethodNode code) {}

    private static Map<String, List<Mixin>> byTarget;
    private static final Map<String, List<Handler>> handlers = new HashMap<>();
    private static final Map<Class<?>, Class<?>> generated = new HashMap<>();

    private MixinAccessors() {}

    /** A new {@code type} made with the constructor taking {@code params}: the mixed-in subclass when mixins target it. */
    public static synchronized <T> T create(Class<T> type, Class<?>[] params, Object... args) {
        try {
            // Only objects made through this method carry the mixins; Mixin changes the target
            // class itself, so every instance has them.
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
        List<Handler> woven = new ArrayList<>();
        for (Class<?> k = target; k != null; k = k.getSuperclass()) woven.addAll(handlers.getOrDefault(Type.getInternalName(k), List.of()));
        if (mixins.isEmpty() && woven.isEmpty()) return target;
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
        weave(cw, name, woven);
        cw.visitEnd();
        try {
            // A nestmate of the target, so the woven copies of its methods reach its private members as the originals do.
            return MethodHandles.privateLookupIn(target, MethodHandles.lookup())
                    .defineHiddenClass(cw.toByteArray(), true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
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

    /** Each targeted method is copied into the subclass with its handlers woven in; the handlers are copied beside it. */
    private static void weave(ClassWriter cw, String name, List<Handler> woven) {
        Map<String, MethodNode> copies = new LinkedHashMap<>();
        Set<MethodNode> copied = new HashSet<>();
        for (Handler h : woven) {
            MethodNode m = copies.computeIfAbsent(h.target() + "." + h.method(), k -> method(h.target(), h.method()));
            if (copied.add(h.code())) h.code().accept(new ClassRemapper(cw, new SimpleRemapper(h.mixin(), name)));
            if (h.invoke() == null) head(m, name, h);
            else modifyArg(m, name, h);
        }
        for (MethodNode m : copies.values()) m.accept(cw);
    }

    /** The method of {@code owner} named by {@code spec}, read from its class file. */
    private static MethodNode method(String owner, String spec) {
        ClassNode c = new ClassNode();
        try (InputStream in = MixinAccessors.class.getClassLoader().getResourceAsStream(owner + ".class")) {
            if (in == null) throw new IOException("missing class " + owner);
            new ClassReader(in).accept(c, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return c.methods.stream().filter(m -> spec.equals(m.name) || spec.equals(m.name + m.desc)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No method " + spec + " in " + owner));
    }

    /** At the head the handler gets the arguments and a CallbackInfoReturnable; once that is cancelled, its value is returned. */
    private static void head(MethodNode m, String name, Handler h) {
        Type ret = Type.getReturnType(m.desc);
        if (ret == Type.VOID_TYPE) throw new IllegalStateException(h.mixin() + "." + h.code().name + ": only methods with a value are supported here");
        int info = m.maxLocals++;
        InsnList code = new InsnList();
        code.add(new TypeInsnNode(Opcodes.NEW, CALLBACK));
        code.add(new InsnNode(Opcodes.DUP));
        code.add(new LdcInsnNode(m.name));
        code.add(new InsnNode(Opcodes.ICONST_1));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, CALLBACK, "<init>", "(Ljava/lang/String;Z)V"));
        code.add(new VarInsnNode(Opcodes.ASTORE, info));
        code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        int slot = 1;
        for (Type t : Type.getArgumentTypes(m.desc)) {
            code.add(new VarInsnNode(t.getOpcode(Opcodes.ILOAD), slot));
            slot += t.getSize();
        }
        code.add(new VarInsnNode(Opcodes.ALOAD, info));
        code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, name, h.code().name, h.code().desc));
        code.add(new VarInsnNode(Opcodes.ALOAD, info));
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK, "isCancelled", "()Z"));
        LabelNode go = new LabelNode();
        code.add(new JumpInsnNode(Opcodes.IFEQ, go));
        code.add(new VarInsnNode(Opcodes.ALOAD, info));
        boolean object = ret.getSort() == Type.OBJECT || ret.getSort() == Type.ARRAY;
        code.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, CALLBACK, "getReturnValue" + (object ? "" : ret.getDescriptor()),
                "()" + (object ? "Ljava/lang/Object;" : ret.getDescriptor())));
        if (object) code.add(new TypeInsnNode(Opcodes.CHECKCAST, ret.getInternalName()));
        code.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
        code.add(go);
        code.add(new FrameNode(Opcodes.F_SAME, 0, null, 0, null));
        m.instructions.insert(code);
    }

    /** Before each call to the handler's INVOKE target, argument {@code index} passes through the handler. */
    private static void modifyArg(MethodNode m, String name, Handler h) {
        int found = 0;
        for (AbstractInsnNode i : m.instructions.toArray()) {
            if (!(i instanceof MethodInsnNode call) || !h.invoke().equals("L" + call.owner + ";" + call.name + call.desc)) continue;
            found++;
            Type[] args = Type.getArgumentTypes(call.desc);
            int[] slots = new int[args.length];
            for (int a = 0; a < args.length; a++) {
                slots[a] = m.maxLocals;
                m.maxLocals += args[a].getSize();
            }
            InsnList code = new InsnList();
            for (int a = args.length - 1; a >= 0; a--) code.add(new VarInsnNode(args[a].getOpcode(Opcodes.ISTORE), slots[a]));
            for (int a = 0; a < args.length; a++) {
                // The handler gets only the one argument, after this object; Mixin also accepts a
                // handler taking all of the call's arguments.
                if (a == h.index()) code.add(new VarInsnNode(Opcodes.ALOAD, 0));
                code.add(new VarInsnNode(args[a].getOpcode(Opcodes.ILOAD), slots[a]));
                if (a == h.index()) code.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, name, h.code().name, h.code().desc));
            }
            m.instructions.insertBefore(call, code);
        }
        if (found == 0) throw new IllegalStateException(h.mixin() + "." + h.code().name + ": no call to " + h.invoke() + " in " + h.method());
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

    /** The mixins of every loaded mod's mixin configs ("mixins" and, on this client, "client"), by target class. */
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
                        // Only the class-literal value is read, so targets named by @Mixin's
                        // targets strings are skipped, unlike Mixin.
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
            ClassNode c = new ClassNode();
            r.accept(c, ClassReader.SKIP_DEBUG);
            for (MethodNode m : c.methods) for (String t : targets) handler(name, t, m);
            return;
        }
        for (String t : targets) out.computeIfAbsent(t, k -> new ArrayList<>()).add(new Mixin(name, accessors));
    }

    /** A cancellable @Inject at HEAD or a @ModifyArg at INVOKE: the kinds of handler supported here. */
    private static void handler(String mixin, String target, MethodNode m) {
        List<AnnotationNode> all = new ArrayList<>();
        if (m.visibleAnnotations != null) all.addAll(m.visibleAnnotations);
        if (m.invisibleAnnotations != null) all.addAll(m.invisibleAnnotations);
        for (AnnotationNode a : all) {
            boolean inject = INJECT.equals(a.desc);
            if (!inject && !MODIFY_ARG.equals(a.desc)) continue;
            Object at = value(a, "at");
            AnnotationNode point = (AnnotationNode) (at instanceof List<?> l ? l.get(0) : at);
            if (inject ? !"HEAD".equals(value(point, "value")) || !Boolean.TRUE.equals(value(a, "cancellable"))
                    : !"INVOKE".equals(value(point, "value")) || value(a, "index") == null)
                throw new IllegalStateException(mixin + "." + m.name + ": only a cancellable @Inject at HEAD and a @ModifyArg at INVOKE with its index are supported here");
            for (Object method : (List<?>) value(a, "method"))
                handlers.computeIfAbsent(target, k -> new ArrayList<>()).add(new Handler(mixin, target, (String) method,
                        inject ? null : (String) value(point, "target"), inject ? -1 : (Integer) value(a, "index"), m));
        }
    }

    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i + 1 < a.values.size(); i += 2) if (key.equals(a.values.get(i))) return a.values.get(i + 1);
        return null;
    }

    /** getFoo / isFoo / setFoo reach field foo. */
    private static String fieldOf(String method) {
        String s = method.replaceFirst("^(get|set|is)", "");
        return s.isEmpty() ? method : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
