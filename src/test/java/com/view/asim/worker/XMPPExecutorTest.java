package com.view.asim.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.view.asim.comm.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** XMPPExecutor repeats a failed XMPP step, as the log-in's sync does, and gives up after its fourth failure. */
@RunWith(RobolectricTestRunner.class)
public class XMPPExecutorTest {

    @Test
    public void aStepThatSucceedsOnItsFourthTryCountsAsDone() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        final int[] calls = {0};
        XMPPExecutor executor = new XMPPExecutor(new XMPPExecutorInterface() {
            @Override
            public int execut() {
                return ++calls[0] < 4 ? -1 : 0;
            }
        }, "sync-all", 0);

        executor.execute();

        assertEquals(4, calls[0]);
        assertTrue(executor.isSuccess());
    }

    /** 1 is the interface's other success: done, and not to be run again. */
    @Test
    public void aStepThatReturnsOneCountsAsDone() {
        ApplicationContext.getInstance().init(RuntimeEnvironment.getApplication());
        XMPPExecutor executor = new XMPPExecutor(new XMPPExecutorInterface() {
            @Override
            public int execut() {
                return 1;
            }
        }, "sync-all", 0);

        executor.execute();

        assertTrue(executor.isSuccess());
    }
}
