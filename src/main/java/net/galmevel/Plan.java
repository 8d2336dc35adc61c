/*
 * Three plan levels, in ascending order.
 */
package net.galmevel;

public enum Plan {
	FREE, PRO, PREMIUM
}
