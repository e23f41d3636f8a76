/*
 * Game tests for the KubeJS integration. The first adds a listener to the rod and fluid stats
 * event, re-posts common setup on the mod's bus, and checks both value registries and the /cn
 * radiation reply. The second looks up the enriched recipe schema and exercises its results
 * component: wrapping script values, printing them, building a recipe id and matching.
 */
package net.braralix.createnuclear.compat.kubejs.gametest;

import com.simibubi.create.content.processing.recipe.ProcessingOutput;

import dev.latvian.mods.kubejs.KubeJS;
import dev.latvian.mods.kubejs.recipe.RecipeKey;
import dev.latvian.mods.kubejs.recipe.RecipeScriptContext;
import dev.latvian.mods.kubejs.recipe.match.ItemMatch;
import dev.latvian.mods.kubejs.recipe.match.ReplacementMatchInfo;
import dev.latvian.mods.kubejs.recipe.schema.RecipeSchema;
import dev.latvian.mods.rhino.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSource;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.braralix.createnuclear.CNRecipeTypes;
import net.braralix.createnuclear.CreateNuclear;
import net.braralix.createnuclear.api.ItemRodTypesValue;
import net.braralix.createnuclear.api.ReactorFluidTypesValue;
import net.braralix.createnuclear.api.multiblock.rods.RodType;
import net.braralix.createnuclear.compat.Mods;
import net.braralix.createnuclear.compat.kubejs.CNKubeJSEvents;
import net.braralix.createnuclear.compat.kubejs.FluidRodStatsKubeEvent;

/** The KubeJS plugin through the stand-in KubeJS: a listener stands for a user's startup script. */
@GameTestHolder("createnuclear")
@PrefixGameTestTemplate(false)
public class CNKubeJSGameTest {
    private static final String STRUCTURE = "empty_platform";

    /**
     * Fails the test with both values in the message, and Objects.equals lets either side be null.
     */
    private static void checkEquals(Object expected, Object actual, String what) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException(what + ": expected <" + expected + "> but got <" + actual + ">");
        }
    }

    /**
     * Runs /cn radiation at permission level 0 through a source that records every reply, then
     * returns the replies joined by newlines; failures are captured too, since acceptsFailure is
     * true.
     */
    private static String radiation(MinecraftServer server) {
        List<String> replies = new ArrayList<>();
        CommandSource capture = new CommandSource() {
            @Override public void sendSystemMessage(Component message) { replies.add(message.getString()); }
            @Override public boolean acceptsSuccess() { return true; }
            @Override public boolean acceptsFailure() { return true; }
            @Override public boolean shouldInformAdmins() { return false; }
        };
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSource(capture).withPermission(0), "cn radiation");
        return String.join("\n", replies);
    }

    // Stats from a script reach the registries once common setup posted the event; /cn radiation lists them.
    @GameTest(template = STRUCTURE, batch = "kubejs_rod_stats")
    public static void scriptStatsAreRegistered(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        // The value registries are single instances for the whole process, so this first check
        // makes sure nothing registered stats before the test.
        checkEquals("No rod or reactor fluid stats are registered.", radiation(server), "radiation before");

        // A one-element array, so the listener lambda can set the flag.
        boolean[] unknownFailed = {false};
        CNKubeJSEvents.FLUID_ROD_STATS.listen(e -> {
            FluidRodStatsKubeEvent event = (FluidRodStatsKubeEvent) e;
            // Fuel and cooler entries with every stat set; the assertions below expect exactly
            // these values back.
            event.fuel(ResourceLocation.parse("minecraft:iron_ingot")).baseRodHeat(10).proximityRodHeat(0.5F).rodTimer(200).ratio(2);
            event.cooler(ResourceLocation.parse("minecraft:snowball")).baseRodHeat(-4).proximityRodHeat(0.25F).rodTimer(100).ratio(1);
            // A second entry for the same item, and one that misses three stats.
            event.fuel(ResourceLocation.parse("minecraft:iron_ingot")).baseRodHeat(99).proximityRodHeat(9F).rodTimer(9).ratio(9);
            // The later assertions expect coal to stay unregistered while the fluid entry after it
            // still registers.
            event.fuel(ResourceLocation.parse("minecraft:coal")).baseRodHeat(1);
            event.fluid(ResourceLocation.parse("minecraft:water")).maxHeat(100).efficiency(5);
            // An unknown item must fail right in the script call with IllegalArgumentException, as
            // checked after the event is posted.
            try {
                event.fuel(ResourceLocation.parse("minecraft:no_such_item"));
            } catch (IllegalArgumentException expected) {
                unknownFailed[0] = true;
            }
        });
        // Re-posting common setup runs CreateNuclear's setup handler again, which posts the stats
        // event when KubeJS is loaded and so runs the listener above.
        ModList.get().getModContainerById(CreateNuclear.MOD_ID).orElseThrow().getEventBus().post(new FMLCommonSetupEvent());

        checkEquals(true, unknownFailed[0], "an unknown item fails in the script call");
        // Whole-record equality: the second iron ingot entry, with heat 99, must not have replaced
        // the first.
        checkEquals(new RodType(Items.IRON_INGOT, RodType.TypeRod.FUEL, 10, 0.5F, 200, 2),
                ItemRodTypesValue.ROD_TYPE.get(Items.IRON_INGOT), "first fuel entry kept");
        checkEquals(RodType.TypeRod.COOLER, ItemRodTypesValue.ROD_TYPE.get(Items.SNOWBALL).type(), "cooler");
        checkEquals(null, ItemRodTypesValue.ROD_TYPE.get(Items.COAL), "invalid entry skipped");
        checkEquals(100, ReactorFluidTypesValue.REACTOR_FLUID_TYPE.get(Fluids.WATER).maxHeat(), "fluid");
        // Rods print before fluids, each in registration order, with the type, item id and every
        // stat.
        checkEquals("Reactor rods:\n  fuel minecraft:iron_ingot: base heat 10, proximity heat 0.5, timer 200, ratio 2"
                        + "\n  cooler minecraft:snowball: base heat -4, proximity heat 0.25, timer 100, ratio 1"
                        + "\nReactor fluids:\n  minecraft:water: max heat 100, efficiency 5",
                radiation(server), "radiation after");
        helper.succeed();
    }

    @GameTest(template = STRUCTURE)
    @SuppressWarnings("unchecked")
    public static void recipeSchemasWrapResults(GameTestHelper helper) {
        RecipeSchema enriched = KubeJS.RECIPE_SCHEMAS.get(CNRecipeTypes.ENRICHED.getId());
        // The snow_powder schema exists exactly when Create Dragons Plus is absent; enriched is
        // looked up by CNRecipeTypes' id, createnuclear:enriched.
        checkEquals(!Mods.CREATE_DRAGONS_PLUS.isLoaded(), KubeJS.RECIPE_SCHEMAS.containsKey(CNRecipeTypes.SNOW_POWDER.getId()),
                "snow_powder schema only without Create Dragons Plus");
        checkEquals(true, KubeJS.RECIPE_COMPONENT_TYPES.containsKey(CreateNuclear.asResource("processing_output")), "component");
        // The results key is expected first among the schema's keys, and the cast is unchecked.
        RecipeKey<List<ProcessingOutput>> results = (RecipeKey<List<ProcessingOutput>>) enriched.keys.get(0);
        checkEquals("results", results.name(), "first key");
        RecipeScriptContext cx = Context::new;

        // Four forms of one result: a plain id, a map with both item and id plus a fractional
        // count, a map with a chance above 1, and the air item.
        List<ProcessingOutput> outputs = results.component().wrap(cx, List.of("minecraft:iron_ingot",
                Map.of("item", "minecraft:gold_ingot", "id", "minecraft:coal", "chance", 0.25, "count", 2.7),
                Map.of("id", "minecraft:coal", "chance", 1.5), "minecraft:air"));
        // From the expected text: item wins over id, count 2.7 becomes 2, chance 0.25 prints as
        // 25.0%, a chance of 1.5 prints no percentage, and air prints as 0x.
        checkEquals("[1x minecraft:iron_ingot, 2x minecraft:gold_ingot (25.0%), 1x minecraft:coal, 0x minecraft:air]",
                results.component().toString(null, outputs), "printed");
        // The empty output adds nothing to the recipe id.
        checkEquals("iron_ingot_gold_ingot_coal", enriched.buildUniqueId(Map.of(results, outputs)), "unique id");
        // A bare string wraps into a one-element list.
        checkEquals(1, results.component().wrap(cx, "minecraft:snowball").size(), "a single result");

        // A matcher that accepts only gold ingots, which the second output is.
        ItemMatch gold = (c, stack, exact) -> stack.getItem() == Items.GOLD_INGOT;
        checkEquals(true, results.component().matches(null, outputs, new ReplacementMatchInfo(gold, false)), "match");
        ItemMatch any = (c, stack, exact) -> true;
        checkEquals(false, results.component().matches(null, List.of(outputs.get(3)), new ReplacementMatchInfo(any, false)),
                "an empty output never matches");
        helper.succeed();
    }
}
