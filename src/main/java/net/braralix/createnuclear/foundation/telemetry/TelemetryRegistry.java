package net.braralix.createnuclear.foundation.telemetry;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.braralix.createnuclear.foundation.telemetry.api.BuiltinCategory;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.ITelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetryModule;
import net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetrySink;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryCategory;
import net.braralix.createnuclear.foundation.telemetry.api.TelemetryIds;
import net.braralix.createnuclear.foundation.telemetry.config.TelemetryConfigs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index of the
 * {@link net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetryModule} /
 * {@link net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetrySink}
 * classes found in the loaded mods.
 *
 * <p>{@link #bootstrap(ModContainer)} finds the classes through the
 * {@link ModList} scan data, instantiates each one with its public no-arg
 * constructor and indexes them; afterwards module code only reads the
 * immutable collections exposed here.
 *
 * <p>The bootstrap is tolerant: an invalid entry or one that does not
 * implement the expected interface is skipped and logged, it does not
 * fail the bootstrap — a broken module must not compromise the others.
 */
public final class TelemetryRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("CreateNuclear/Telemetry");

    /**
     * Replaced as a whole by index(), not filled in place; empty until then, so reads before
     * bootstrap give empty collections and null lookups.
     */
    private static Map<String, ModuleEntry> modules = Map.of();
    private static Map<String, SinkEntry> sinks = Map.of();
    /**
     * Keyed by category identity, not by equals or id.
     */
    private static Map<TelemetryCategory, ModuleEntry> categoryOwners = Map.of();
    /**
     * Set by index(), not by bootstrap(), so a direct index() call also makes a later bootstrap()
     * throw.
     */
    private static boolean bootstrapped;

    private TelemetryRegistry() {
    }

    /**
     * Finds and indexes every
     * {@link net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetryModule}
     * and every
     * {@link net.braralix.createnuclear.foundation.telemetry.api.RegisterTelemetrySink}
     * of the loaded mods, then registers the telemetry configs on the
     * {@code container}. May be called only once.
     *
     * <p>The sinks are stored with a {@link Supplier} factory, not as a live
     * instance.
     *
     * @param container the container the configs are registered on
     */
    public static synchronized void bootstrap(ModContainer container) {
        if (bootstrapped) {
            throw new IllegalStateException("TelemetryRegistry already bootstrapped");
        }

        List<ModuleEntry> foundModules = new ArrayList<>();
        for (ITelemetryModule module : instantiateAll(RegisterTelemetryModule.class, ITelemetryModule.class)) {
            try {
                // ModuleEntry calls module.categories() here; a module whose categories() throws
                // is skipped alone and the loop goes on.
                foundModules.add(new ModuleEntry(module));
            } catch (Throwable t) {
                LOGGER.error("Skipping telemetry module {}: cannot read its id or categories",
                        module.getClass().getName(), t);
            }
        }

        List<SinkEntry> foundSinks = new ArrayList<>();
        for (Class<? extends ITelemetrySink> type : findClass(RegisterTelemetrySink.class, ITelemetrySink.class)) {
            // Builds a template instance to read the metadata; a null result has already been
            // logged.
            SinkEntry entry = SinkEntry.of(type);
            if (entry != null) foundSinks.add(entry);
        }

        // Indexing comes first, so when TelemetryConfigs.register runs the registry is already
        // marked bootstrapped and its maps are filled.
        index(foundModules, foundSinks);

        TelemetryConfigs.register(container);

        LOGGER.info("Telemetry registry ready: {} module(s) {}, {} sink(s) {}",
                modules.size(), modules.keySet(), sinks.size(), sinks.keySet());
    }

    /**
     * The indexing, separated from the discovery: the entries arrive already
     * built. Replaces all the indexed state and marks the registry as
     * bootstrapped.
     */
    static synchronized void index(List<ModuleEntry> foundModules, List<SinkEntry> foundSinks) {
        // TreeMap sorts by id; the LinkedHashMap copy below keeps that order, so modules()
        // iterates alphabetically by id.
        Map<String, ModuleEntry> moduleMap = new TreeMap<>();
        Map<TelemetryCategory, ModuleEntry> owners = new IdentityHashMap<>();
        // From bootstrap() the entries arrive sorted by class name (findClass uses a TreeSet), so
        // on a duplicate id the class whose name sorts first keeps it.
        for (ModuleEntry entry : foundModules) {
            String id = entry.id();
            if (!TelemetryIds.isValid(id)) {
                LOGGER.error("Skipping telemetry module {}: invalid id '{}'",
                        entry.module().getClass().getName(), id);
            } else if (TelemetrySession.MODULE.equals(id)) {
                LOGGER.error("Skipping telemetry module {}: id '{}' is reserved for session events",
                        entry.module().getClass().getName(), id);
            } else if (moduleMap.containsKey(id)) {
                LOGGER.error("Skipping telemetry module {}: id '{}' already used by {}",
                        entry.module().getClass().getName(), id,
                        moduleMap.get(id).module().getClass().getName());
            } else if (validateCategories(entry, owners)) {
                // Categories are claimed only after the whole module passed, so a rejected module
                // leaves no owner entries behind.
                moduleMap.put(id, entry);
                for (TelemetryCategory c : entry.ownCategories()) owners.put(c, entry);
            }
        }

        Map<String, SinkEntry> sinkMap = new TreeMap<>();
        for (SinkEntry entry : foundSinks) {
            if (!TelemetryIds.isValid(entry.id())) {
                LOGGER.error("Skipping telemetry sink {}: invalid id '{}'",
                        entry.type().getName(), entry.id());
            } else if (sinkMap.containsKey(entry.id())) {
                LOGGER.error("Skipping telemetry sink {}: id '{}' already used by {}",
                        entry.type().getName(), entry.id(),
                        sinkMap.get(entry.id()).type().getName());
            } else {
                sinkMap.put(entry.id(), entry);
            }
        }

        modules = Collections.unmodifiableMap(new LinkedHashMap<>(moduleMap));
        sinks = Collections.unmodifiableMap(new LinkedHashMap<>(sinkMap));
        // Wrapped rather than copied into a LinkedHashMap, which would switch lookups from
        // identity to equals().
        categoryOwners = Collections.unmodifiableMap(owners);
        bootstrapped = true;
    }

    /**
     * Checks a module's categories as a whole: non-null, valid and not
     * reserved ids, no duplicate id within the module, a default level, and
     * not already owned by an accepted module. All or nothing: a single
     * invalid category rejects the whole module.
     */
    private static boolean validateCategories(
            ModuleEntry entry, Map<TelemetryCategory, ModuleEntry> owners) {

        String module = entry.id();
        // Ids need to be unique only within one module; two modules may declare categories with
        // the same id as long as they are distinct instances.
        Set<String> seen = new HashSet<>();
        for (TelemetryCategory c : entry.ownCategories()) {
            String reason = null;

            // Null is tested first so the later checks can call c.id() and defaultLevel().
            if (c == null) {
                reason = "null category";
            } else if (!TelemetryIds.isValid(c.id())) {
                reason = "invalid category id '" + c.id() + "'";
            } else if (BuiltinCategory.isReserved(c.id())) {
                reason = "category id '" + c.id() + "' is reserved";
            } else if (!seen.add(c.id())) {
                reason = "duplicate category id '" + c.id() + "'";
            } else if (c.defaultLevel() == null) {
                reason = "category '" + c.id() + "' has no default level";
            } else if (owners.containsKey(c)) {
                // Checked by identity: the same category instance may belong
                // to one module only.
                reason = "category '" + c.id() + "' already belongs to module '"
                        + owners.get(c).id() + "'";
            }

            if (reason != null) {
                LOGGER.error("Skipping telemetry module '{}': {}", module, reason);
                // Stops at the first invalid category, so only that reason is logged.
                return false;
            }
        }
        return true;
    }

    // ── Discovery ────────────────────────────────────────────────

    private static <T> List<Class<? extends T>> findClass(
            Class<? extends Annotation> annotation,
            Class<T> expected) {

        // The TreeSet drops a class listed by more than one scan entry and fixes an alphabetical
        // load order.
        Set<String> names = new TreeSet<>();
        for (ModFileScanData scan : ModList.get().getAllScanData()) {
            // Only type-level annotations count; annotated members are ignored.
            scan.getAnnotatedBy(annotation, ElementType.TYPE)
                    .forEach(info -> names.add(info.clazz().getClassName()));
        }

        List<Class<? extends T>> classes = new ArrayList<>();
        ClassLoader loader = TelemetryRegistry.class.getClassLoader();
        for (String name : names) {
            try {
                // initialize=true runs static initializers now; one that throws lands in the catch
                // below and skips only that class.
                Class<?> type = Class.forName(name, true, loader);
                if (!expected.isAssignableFrom(type)) {
                    // Wrong type: the class is skipped, the bootstrap does not fail.
                    LOGGER.error("Skipping {}: annotated with @{} but does not implement {}",
                            name, annotation.getSimpleName(), expected.getSimpleName());
                    continue;
                }
                classes.add(type.asSubclass(expected));
            } catch (Throwable t) {
                // Throwable also covers linkage errors such as NoClassDefFoundError from a class
                // whose dependencies are absent.
                LOGGER.error("Skipping {}: cannot load class", name, t);
            }
        }
        return classes;
    }

    private static <T> List<T> instantiateAll(
            Class<? extends Annotation> annotation,
            Class<T> expected) {

        List<T> instances = new ArrayList<>();
        for (Class<? extends T> type : findClass(annotation, expected)) {
            T instance = newInstance(type);
            if (instance != null) instances.add(instance);
        }
        return instances;
    }

    @Nullable
    private static <T> T newInstance(Class<T> type) {
        try {
            // getConstructor finds only public constructors, so a non-public no-arg constructor is
            // reported as missing.
            Constructor<T> ctor = type.getConstructor();
            return ctor.newInstance();
        } catch (NoSuchMethodException e) {
            LOGGER.error("Skipping {}: needs a public no-arg constructor", type.getName());
        } catch (Throwable t) {
            // An exception thrown by the constructor arrives wrapped in InvocationTargetException
            // and is logged with it.
            LOGGER.error("Skipping {}: constructor failed", type.getName(), t);
        }
        return null;
    }

    // ── Reader ───────────────────────────────────────────────────

    public static boolean isBootstrapped() {
        return bootstrapped;
    }

    public static Collection<ModuleEntry> modules() {
        return modules.values();
    }

    @Nullable
    public static ModuleEntry module(String id) {
        return modules.get(id);
    }

    public static Collection<SinkEntry> sinks() {
        return sinks.values();
    }

    @Nullable
    public static SinkEntry sink(String id) {
        return sinks.get(id);
    }

    /**
     * The module that has declared {@code category}, or {@code null} if no
     * accepted module declares it (as for the
     * {@link net.braralix.createnuclear.foundation.telemetry.api.BuiltinCategory}
     * values, which appear in no {@link ModuleEntry#ownCategories()}).
     */
    @Nullable
    public static ModuleEntry ownerOf(TelemetryCategory category) {
        return categoryOwners.get(category);
    }

    // ── Entries ──────────────────────────────────────────────────

    /**
     * A registered module: the live instance, its <b>declared</b> categories
     * ({@link ITelemetryModule#categories}) and the full catalogue
     * ({@link #categories}), which contains them plus the built-in ones.
     */
    public static final class ModuleEntry {

        private final ITelemetryModule module;
        private final List<TelemetryCategory> ownCategories;
        private final List<TelemetryCategory> categories;
        private final Map<String, TelemetryCategory> byId;

        public ModuleEntry(ITelemetryModule module) {
            this.module = module;

            List<? extends TelemetryCategory> declared = module.categories();
            // Copied, so later changes to the module's own list do not reach the registry; a null
            // list means no categories.
            this.ownCategories = declared == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(declared));

            // The built-in categories are appended after the declared ones.
            List<TelemetryCategory> all = new ArrayList<>(ownCategories);
            // Every module's catalogue ends with all built-in categories, in their declaration
            // order.
            all.addAll(List.of(BuiltinCategory.values()));
            this.categories = Collections.unmodifiableList(all);

            // First declaration wins on an id collision.
            Map<String, TelemetryCategory> map = new LinkedHashMap<>();
            // Nulls are skipped here but stay in ownCategories, where validateCategories rejects
            // the module; declared categories precede the built-ins, so on a shared id the
            // declared one is returned.
            for (TelemetryCategory c : all) if (c != null) map.putIfAbsent(c.id(), c);
            this.byId = Collections.unmodifiableMap(map);
        }

        public String id() {
            // Asked of the module on every call, not cached at construction.
            return module.id();
        }

        public ITelemetryModule module() {
            return module;
        }

        /**
         * The declared categories, own ones only. For the full catalogue use
         * {@link #categories()}.
         */
        public List<TelemetryCategory> ownCategories() {
            return ownCategories;
        }

        /**
         * The full catalogue of the module: its declared categories followed by
         * the built-in ones.
         */
        public List<TelemetryCategory> categories() {
            return categories;
        }

        @Nullable
        public TelemetryCategory category(String categoryId) {
            return byId.get(categoryId);
        }
    }

    /**
     * A registered sink: template metadata and factory.
     *
     * @param id               the sink's declared id
     * @param description      human description
     * @param enabledByDefault whether the sink is enabled by default
     * @param type             the {@code @RegisterTelemetrySink} implementation class
     * @param factory          creates a new instance on each call
     */
    public record SinkEntry(
            String id,
            String description,
            boolean enabledByDefault,
            Class<? extends ITelemetrySink> type,
            Supplier<ITelemetrySink> factory) {

        /**
         * Instantiates a {@code type} to read its metadata and returns the entry
         * with the factory that builds further instances.
         *
         * @param type the declared sink type
         * @return the entry, or {@code null} if the type is not instantiable
         *         or its metadata cannot be read
         */
        @Nullable
        static SinkEntry of(Class<? extends ITelemetrySink> type) {
            // The template serves only to read the metadata; every factory call builds a fresh
            // instance.
            ITelemetrySink template = newInstance(type);
            if (template == null) return null;

            Supplier<ITelemetrySink> factory = () -> {
                ITelemetrySink sink = newInstance(type);
                // newInstance has already logged the cause; this exception reaches whoever calls
                // the factory.
                if (sink == null) throw new IllegalStateException(
                        "Cannot instantiate sink " + type.getName());
                return sink;
            };
            try {
                // The metadata methods run on the template here, so a sink whose id(),
                // description() or enabledByDefault() throws is skipped at bootstrap.
                return new SinkEntry(
                        template.id(),
                        template.description(),
                        template.enabledByDefault(),
                        type,
                        factory);
            } catch (Throwable t) {
                LOGGER.error("Skipping telemetry sink {}: cannot read its metadata", type.getName(), t);
                return null;
            }
        }
    }
}
