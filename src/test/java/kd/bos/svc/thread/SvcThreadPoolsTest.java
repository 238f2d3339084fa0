/*
 * Tests that tasks given to SvcThreadPools run on threads of the pool chosen by the task type and
 * see the caller's RequestContext. It also tests that null tasks are dropped. Results come back
 * through futures with a five-second wait, so a lost task fails the test instead of hanging it.
 */
package kd.bos.svc.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

class SvcThreadPoolsTest {

    @Test
    void tasksRunOnPoolThreadsWithCallerContext() throws Exception {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(3701L);
        RequestContext.set(ctx);
        CompletableFuture<String> ran = new CompletableFuture<>();
        SvcThreadPools.executeIncludeRequestContext(
                () -> ran.complete(Thread.currentThread().getName() + "/" + RequestContext.get().getCurrUserId()),
                SvcTaskType.IMPORT_COMMON_TASK);
        String seen = ran.get(5, TimeUnit.SECONDS);
        // The thread name carries the import-common pool name, and user id 3701 shows the caller's
        // context was carried onto the pool thread.
        assertTrue(seen.contains("import-common") && seen.endsWith("/3701"), seen);

        // A null task type runs on the svc-default pool; the regex strips the thread name down to
        // that pool name.
        assertEquals("svc-default:3701", SvcThreadPools.submit(
                () -> Thread.currentThread().getName().replaceAll(".*(svc-default).*", "$1") + ":"
                        + RequestContext.get().getCurrUserId(), null).get(5, TimeUnit.SECONDS));
    }

    @Test
    void nullTasksAreDropped() {
        // execute ignores a null task without throwing, and submit returns null instead of a
        // future.
        SvcThreadPools.execute(null, SvcTaskType.SVC_DEFAULT);
        assertNull(SvcThreadPools.submit(null, SvcTaskType.SVC_DEFAULT));
    }
}
