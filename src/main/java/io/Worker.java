/*
 * Unit that WorkerPool assigns a slot, steps, and tells of neighbour releases.
 */
package io;

public interface Worker {
	public void assign(int index, WorkerPool host);
	public int remaining();
	public String status();
	public void notifyReleased();
	public void step();
}
