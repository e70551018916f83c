/*
 * Keeps a fixed set of Worker instances created reflectively, one per slot, each with a busy flag,
 * and readyCount tracks how many are idle. takeReady claims an idle slot, waiting on the pool's
 * monitor for markReady to free one. All state changes run under the pool's lock, and isConsistent
 * checks that the idle flags and readyCount agree.
 */
package io;

public class WorkerPool {

	protected int slotCount;
	public Worker[] workers;
	Class workerClass = null;	
	private boolean[] busy;
	protected int readyCount = 0;
	private int lastIndex = 0;
	private long waitMillis = 10000;
	/**
	 * When true, takeReady returns a new instance and initialize builds no arrays, so set it
	 * before construction and leave it unchanged.
	 */
	public static boolean reuseWorkers = false;
	
	private int lowWater;
	private long lowWaterTime = 0;
	
	public WorkerPool(Class workerClass,
                    int slotCount) {
		initialize(workerClass, slotCount);
	}
	
	public synchronized boolean isConsistent() {
		int idle = 0;
		for (int i = 0 ; i < slotCount ; i++) {
			if (busy[i] == false) {
				idle++;
			}
		}
		if (idle == readyCount) {
			return true;
		}
		return false;
	}

	public synchronized Worker takeReady() throws java.lang.InterruptedException {

		// Instances created here get no assign call and are not tracked, so readyCount is
		// unchanged.
		if (reuseWorkers) {
			try {
				return (Worker) workerClass.newInstance();
			}
			catch (java.lang.InstantiationException e) {
				e.printStackTrace(); System.exit(1);
			}
			catch (java.lang.IllegalAccessException e) {
				e.printStackTrace(); System.exit(1);
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
				System.exit(1);
			}
		}
		
		// Three passes around two waits. Each pass tries the most recently released slot first,
		// then scans all slots. Returns null if nothing frees up after two waits.
		for (int tries = 0 ; tries <= 2 ; tries++) {
		
			if (busy[lastIndex] == false) {
				busy[lastIndex] = true;
				readyCount--;
				updateLowWater();
				return workers[lastIndex];
			}
		
			for (int i = 0 ; i < slotCount ; i++) { 
				if (busy[i] == false) {				
					busy[i] = true;
					readyCount--;
					updateLowWater();
					return workers[i];
				}
			}

			// wait releases the lock so markReady can run; a notify and a timeout both lead to the
			// next scan.
			if (tries < 2) wait(waitMillis);

		}		
		// With waitMillis at 10000, a caller can block about 20 seconds before getting null.
		return null;
	}

	public synchronized void markReady(int index) {
	
		if (index == -1) return;
	
		busy[index] = false;
		readyCount++;
		
		lastIndex = index;
		
		notify();
		// Busy neighbours at index-1 and index+1 are told that a slot next to them has been freed.
		if (index-1 >= 0 && busy[index-1] == true) {
			workers[index-1].notifyReleased();
		}
		if (index+1 < workers.length && busy[index+1] == true) {
			workers[index+1].notifyReleased();
		}
	}

	/**
	 * Fills every slot with a new workerType instance given its index and this pool; any
	 * instantiation failure exits the process.
	 */
	public synchronized boolean initialize(Class workerType, int size) {

		this.slotCount = size;
		this.lowWater = size;
		workerClass = workerType;
		
		if (reuseWorkers) {
			this.readyCount = this.slotCount;
			return true;
		}
		workers = new Worker[size];
		busy = new boolean[size];
		
		for (int i = 0 ; i < this.slotCount ; i++) {
			try {
				workers[i] = (Worker) workerType.newInstance();
			}
			catch (java.lang.InstantiationException e) {
				e.printStackTrace(); System.exit(1);
			}
			catch (java.lang.IllegalAccessException e) {
				e.printStackTrace(); System.exit(1);
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println(e.getMessage());
				System.exit(1);
			}
			workers[i].assign(i, this);
			busy[i] = false;
		}
		this.readyCount = this.slotCount;

		lastIndex = 0;

		return isConsistent();
	}

	public int getReadyCount() {
		return readyCount;
	}
	
	public int getSize() {
		return slotCount;
	}

	public long getLowWaterTime() {
		return lowWaterTime;
	}
	
	public int getPeakUse() {
		return slotCount - lowWater;
	}

	public int getBusyCount() {
		return slotCount - readyCount;
	}

	/**
	 * lowWater is the smallest readyCount seen, and <= moves lowWaterTime to the latest moment
	 * that minimum is reached. Example: 10 slots with idle dropping to 3 give getPeakUse 7.
	 */
	private void updateLowWater() {
		if (readyCount <= lowWater) {
			lowWater = readyCount;
			lowWaterTime = System.currentTimeMillis();
		}
	}

	public String describe() {
		String s = "";
		for (int i = 0 ; i < slotCount ; i++) {
			s += "["+i+"]\t"+workers[i].status();
		}
		return s;		
	}
	
	/**
	 * Steps each busy worker while holding the pool's lock, so takeReady and markReady from other
	 * threads wait until the sweep ends.
	 */
	public synchronized boolean pollAll() {
		for (int i = 0 ; i < slotCount ; i++) {
			if (busy[i] == true) {
				workers[i].step();
				Thread.yield();
			}
		}
		return isConsistent();
	}
	
}
