// Stand-in for the NeoForge loader: a java agent and Mixin service applying the mixins that each mod's
// META-INF/neoforge.mods.toml names; loadMods() constructs each mod's @Mod class.
package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.*;
import java.lang.instrument.*;
import java.net.URL;
import java.nio.file.*;
import java.security.ProtectionDomain;
import java.util.*;

import net.neoforged.fml.ModContainer;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.*;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.IConsumer;

public class FMLLoader extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService, ClassFileTransformer {

    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
    private static IConsumer<Phase> phases;
    private static IMixinTransformer transformer;

    record Key(String name) implements IPropertyKey { }

    private static Map<Path, Config> modFiles() throws Exception {
        var files = new LinkedHashMap<Path, Config>();
        for (URL url : Collections.list(LOADER.getResources("META-INF/neoforge.mods.toml"))) {
            var toml = Path.of(url.toURI());
            files.put(toml.getParent().getParent(), TomlFormat.instance().createParser().parse(Files.readString(toml)));
        }
        return files;
    }

    public static List<ModContainer> loadMods() throws Exception {
        var mods = new ArrayList<ModContainer>();
        for (Map.Entry<Path, Config> file : modFiles().entrySet()) {
            for (Config mod : file.getValue().<List<Config>>get("mods")) {
                var container = new ModContainer(mod.get("modId"), new ArrayList<>());
                try (var paths = Files.walk(file.getKey())) {
                    for (Path path : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".class"))::iterator) {
                        // Read with ASM, so that no mixin class is loaded.
                        var node = new ClassNode();
                        new ClassReader(Files.readAllBytes(path)).accept(node, ClassReader.SKIP_CODE);
                        for (AnnotationNode annotation : Objects.requireNonNullElse(node.visibleAnnotations, List.<AnnotationNode>of())) {
                            if (annotation.desc.equals("Lnet/neoforged/fml/common/Mod;") && annotation.values.get(1).equals(container.modId())) {
                                // Only a public constructor taking just the ModContainer is used,
                                // whereas NeoForge also accepts @Mod constructors that take the
                                // mod event bus or the dist.
                                Class.forName(node.name.replace('/', '.')).getConstructor(ModContainer.class).newInstance(container);
                            }
                        }
                    }
                }
                mods.add(container);
            }
        }
        return mods;
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", FMLLoader.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (Config modFile : modFiles().values()) {
            for (Config mixin : modFile.getOrElse("mixins", List.<Config>of())) {
                Mixins.addConfiguration(mixin.get("config"));
            }
        }
        phases.accept(Phase.DEFAULT);
        var service = (FMLLoader) MixinService.getService();
        transformer = service.getInternal(IMixinTransformerFactory.class).createTransformer();
        // After the transformer exists, or MixinExtras' injectors are ignored.
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(service);
    }

    /** Skips the JDK (other loaders), the Mixin machinery and this package. */
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader != LOADER || redefined != null || name.matches("(org/objectweb|org/spongepowered|com/llamalad7|com/google|net/neoforged/fml/loading)/.*")) {
            return null;
        }
        try {
            return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
        } catch (Throwable t) {
            // The JVM would swallow it.
            t.printStackTrace();
            return null;
        }
    }

    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    public String getName() { return "NeoForge stand-in"; }
    public boolean isValid() { return true; }
    public IClassProvider getClassProvider() { return this; }
    public IClassBytecodeProvider getBytecodeProvider() { return this; }
    public ITransformerProvider getTransformerProvider() { return null; }
    public IClassTracker getClassTracker() { return null; }
    public IMixinAuditTrail getAuditTrail() { return null; }
    public Collection<String> getPlatformAgents() { return List.of(); }
    public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    public URL[] getClassPath() { return new URL[0]; }
    public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }
    public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, LOADER); }
    public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return findClass(name, init); }
    public ClassNode getClassNode(String name) throws IOException { return getClassNode(name, true, 0); }
    public ClassNode getClassNode(String name, boolean transform) throws IOException { return getClassNode(name, transform, 0); }
    public ClassNode getClassNode(String name, boolean transform, int flags) throws IOException {
        var node = new ClassNode();
        new ClassReader(getResourceAsStream(name.replace('.', '/') + ".class")).accept(node, flags);
        return node;
    }

    public IPropertyKey resolveKey(String name) { return new Key(name); }
    public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
    public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) PROPERTIES.getOrDefault(key, defaultValue); }
    public String getPropertyString(IPropertyKey key, String defaultValue) { return Objects.toString(getProperty(key), defaultValue); }
}
