/*
 * Checks WorkerPool's slot bookkeeping with Job, a Worker that only counts its calls. takeReady
 * hands out workers with their slot index assigned, markReady takes slots back and tells busy
 * neighbours, and pollAll steps busy workers. Other tests free a slot while takeReady is waiting
 * and switch the static reuseWorkers flag.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WorkerPoolTest {

	public static class Job implements Worker {
		/**
		 * index stays -1 until assign runs; the reuse test relies on that.
		 */
		int index = -1, steps, released;

		public void assign(int index, WorkerPool host) {
			this.index = index;
		}

		public int remaining() {
			return 0;
		}

		public String status() {
			return "job" + index + ":" + steps + ";";
		}

		public void notifyReleased() {
			released++;
		}

		public void step() {
			steps++;
		}
	}

	@Test
	void poolHandsOutAndTakesBackSlots() throws Exception {
		WorkerPool pool = new WorkerPool(Job.class, 4);
		Job[] j = new Job[4];
		for (int i = 0; i < 4; i++) {
			j[i] = (Job) pool.takeReady();
			assertEquals(i, j[i].index);
		}
		pool.markReady(1);
		pool.markReady(3);
		// An index of -1 changes nothing: the ready count is 2, from slots 1 and 3.
		pool.markReady(-1);
		assertEquals(2, pool.getReadyCount());
		// busy neighbours of a freed slot are told
		assertArrayEquals(new int[] { 1, 0, 2, 0 }, new int[] { j[0].released, j[1].released, j[2].released, j[3].released });
		// the slot freed last comes first
		assertSame(j[3], pool.takeReady());
		pool.pollAll();
		// Only busy slots were stepped: 0, 2 and 3, which was just taken again; slot 1 is still
		// ready.
		assertArrayEquals(new int[] { 1, 0, 1, 1 }, new int[] { j[0].steps, j[1].steps, j[2].steps, j[3].steps });
		assertEquals("[0]\tjob0:1;[1]\tjob1:0;[2]\tjob2:1;[3]\tjob3:1;", pool.describe());
		// Reached while all four slots were taken.
		assertEquals(4, pool.getPeakUse());
		assertSame(j[1], pool.takeReady());
		assertTrue(pool.isConsistent());
	}

	@Test
	void slotFreedDuringTheSecondWaitIsTaken() throws Exception {
		WorkerPool pool = new WorkerPool(Job.class, 1);
		Worker only = pool.takeReady();
		java.lang.reflect.Field wait = WorkerPool.class.getDeclaredField("waitMillis");
		wait.setAccessible(true);
		// waitMillis is private, so reflection sets it to 1000 ms to make the timing below
		// predictable.
		wait.setLong(pool, 1000);
		Worker[] got = new Worker[1];
		Thread taker = new Thread(() -> {
			try {
				got[0] = pool.takeReady();
			} catch (InterruptedException e) {
			}
		});
		taker.start();
		// the first wait times out at 1 s; the slot is freed halfway through the second
		Thread.sleep(1500);
		pool.markReady(0);
		taker.join(5000);
		// The waiting call returns the freed worker itself, not a new one.
		assertSame(only, got[0]);
	}

	@Test
	void reuseModeMakesAFreshWorkerEachTime() throws Exception {
		WorkerPool.reuseWorkers = true;
		try {
			WorkerPool pool = new WorkerPool(Job.class, 1);
			Worker a = pool.takeReady(), b = pool.takeReady();
			assertNotSame(a, b);
			// b was never assigned a slot; finally resets the static flag for other tests.
			assertEquals(-1, ((Job) b).index);
		} finally {
			WorkerPool.reuseWorkers = false;
		}
	}
}
