/*
 * Checks the game's Clock directly with real sleeps: one test pauses and resumes a lone clock, the
 * other drives a child clock only through its parent's update. Sleeps can overrun, so elapsed time
 * is checked only with lower bounds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's Clock: pausing stops its time, resuming goes on without the paused span, a child follows its parent. */
public class ClockTest {

    @Test
    public void pauseStopsTimeAndResumeSkipsThePausedSpan() throws Exception {
        Clock clock = new Clock(null);
        Thread.sleep(50);
        clock.update();
        assertTrue(clock.time >= 50);
        clock.pause();
        int paused = clock.time;
        Thread.sleep(150);
        clock.update();
        assertEquals("no time passes while paused", paused, clock.time);
        Thread.sleep(150);
        long resumedAt = System.currentTimeMillis();
        clock.resume();
        Thread.sleep(50);
        clock.update();
        long running = System.currentTimeMillis() - resumedAt;
        assertTrue("time goes on after the resume", clock.time - paused >= 50);
        // running spans from just before the resume to after the update; if the 300 ms of pause
        // were counted, time - paused would be about 350 while running is about 50.
        assertTrue("the paused span is not counted", clock.time - paused <= running);
        assertEquals(clock.time, clock.now);
        assertEquals(clock.time, clock.ticks);
    }

    @Test
    public void aChildFollowsItsParentAndPausesAlone() throws Exception {
        Clock parent = new Clock(null);
        Clock child = new Clock(parent);
        Thread.sleep(50);
        parent.update();
        assertTrue(parent.time >= 50);
        // Only the parent is updated, yet the child's time matches it.
        assertEquals("the child moves with its parent's update", parent.time, child.time);
        child.pause();
        int childAt = child.time;
        int parentAt = parent.time;
        Thread.sleep(100);
        parent.update();
        assertTrue("the parent goes on", parent.time - parentAt >= 100);
        assertEquals("the paused child stays", childAt, child.time);
        // The lag is about the 100 ms the child was paused; resuming must keep it rather than
        // catch up.
        int behind = parent.time - child.time;
        child.resume();
        Thread.sleep(50);
        parent.update();
        assertTrue(child.time > childAt);
        assertEquals("after the resume the child keeps its lag", behind, parent.time - child.time);
        parent.pause();
        int both = child.time;
        Thread.sleep(50);
        parent.update();
        // Pausing the parent freezes the child even though the child itself is not paused.
        assertEquals("a paused parent stops its child", both, child.time);
    }
}
