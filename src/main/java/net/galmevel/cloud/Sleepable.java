/*
 * Lets a caller pause for a given number of milliseconds.
 */
package net.galmevel.cloud;

public interface Sleepable {
	public void sleep(int msSleepTime);
}
