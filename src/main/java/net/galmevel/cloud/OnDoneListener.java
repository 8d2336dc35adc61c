/*
 * Callback for the end of an operation, passed an Exception.
 */
package net.galmevel.cloud;

public interface OnDoneListener {
	void onDone(Exception e);
}
