/*
 * Runs handlers on Worker's queue thread and checks their order, that the queue goes on after an
 * exception, and the TimerHandler countdown with its cancellation on destroy. Handlers are queued
 * with addHandler, before or after initilize starts the thread, and the tests expect them to run
 * one at a time in the order added. A last handler that counts down a latch tells the test the
 * queue has reached it. The shared lists are CopyOnWriteArrayList and the waits use latches
 * because the handlers run off the test thread.
 */
package com.view.asim.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The handler queue of Worker and the SMS-code countdown that runs on it. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {

    /**
     * Builds a handler that appends name to out when run, so the order of execution can be read
     * back.
     */
    private static BaseHandler record(final List<String> out, final String name) {
        return new BaseHandler() {
            @Override
            public void execute() {
                out.add(name);
            }
        };
    }

    @Test
    public void runsHandlersInOrderAndGoesOnAfterOneThrows() throws Exception {
        final List<String> done = new CopyOnWriteArrayList<String>();
        final CountDownLatch last = new CountDownLatch(1);
        Worker worker = new Worker();
        // handlers added before the thread starts run too
        worker.addHandler(record(done, "a"));
        worker.initilize("test worker");
        worker.addHandler(new BaseHandler() {
            @Override
            public void execute() {
                // The tests expect b and c to run after this throws.
                throw new IllegalStateException("broken handler");
            }
        });
        worker.addHandler(record(done, "b"));
        worker.addHandler(record(done, "c"));
        worker.addHandler(new BaseHandler() {
            @Override
            public void execute() {
                last.countDown();
            }
        });
        // Waits up to 5 s for the latch handler; it is added last, so it runs after b and c.
        assertTrue(last.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "c"), done);
        worker.destroy();
    }

    @Test
    public void timerTicksDownToEndAndDestroyCancelsIt() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final CountDownLatch ended = new CountDownLatch(1);
        final CountDownLatch canceled = new CountDownLatch(1);
        ExpiryTimerListener listener = new ExpiryTimerListener() {
            @Override
            public void onTick(int count) {
                events.add("tick " + count);
            }

            @Override
            public void onEnd() {
                events.add("end");
                ended.countDown();
            }

            @Override
            public void onCancel() {
                events.add("cancel");
                canceled.countDown();
            }
        };
        Worker worker = new Worker();
        worker.initilize("timer worker");
        // A countdown of 2 is expected to report tick 1 and then end, with no tick 2 or tick 0.
        worker.addHandler(new TimerHandler(2, listener));
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("tick 1", "end"), events);

        // leaving the screen destroys the worker while a countdown runs: no end, nothing after it
        events.clear();
        // A 30-step countdown is still running when destroy comes 200 ms later.
        worker.addHandler(new TimerHandler(30, listener));
        // Queued behind the countdown; it must never run, since destroy comes first.
        worker.addHandler(record(events, "after"));
        Thread.sleep(200);
        worker.destroy();
        assertTrue(canceled.await(5, TimeUnit.SECONDS));
        // A second pause gives any late end or "after" event time to appear before the list is
        // checked.
        Thread.sleep(200);
        assertEquals(Arrays.asList("cancel"), events);
    }
}
