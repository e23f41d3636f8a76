// Stand-in for Minecraft's GameTestInfo: one test's run, its scheduled steps and its outcome.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class GameTestInfo {
    private record Step(long tick, Runnable action) {
    }

    private final Method method;
    private final GameTest annotation;
    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private long tickCount;
    private boolean done;
    @Nullable
    private Throwable error;

    GameTestInfo(Method method, ServerLevel level, BlockPos origin) {
        this.method = method;
        this.annotation = method.getAnnotation(GameTest.class);
        this.helper = new GameTestHelper(this, level, origin);
    }

    public String getTestName() {
        return (method.getDeclaringClass().getSimpleName() + "." + method.getName()).toLowerCase();
    }

    public String getBatchName() {
        return annotation.batch();
    }

    public boolean isDone() {
        return done;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    void startTest() {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            fail(e.getCause());
        } catch (ReflectiveOperationException e) {
            fail(e);
        }
    }

    void schedule(long delay, Runnable action) {
        steps.add(new Step(tickCount + delay, action));
    }

    void tick() {
        if (done) {
            return;
        }
        tickCount++;
        for (Iterator<Step> it = new ArrayList<>(steps).iterator(); it.hasNext() && !done; ) {
            Step step = it.next();
            if (step.tick() <= tickCount) {
                steps.remove(step);
                try {
                    step.action().run();
                } catch (Throwable t) {
                    fail(t);
                }
            }
        }
        if (!done && tickCount > annotation.timeoutTicks()) {
            // Times out with a GameTestAssertException here, where Minecraft raises its own
            // GameTestTimeoutException.
            fail(new GameTestAssertException("Timed out after " + annotation.timeoutTicks() + " ticks"));
        }
    }

    void succeed() {
        done = true;
    }

    void fail(Throwable t) {
        if (!done) {
            done = true;
            error = t;
        }
    }
}
