/*
 * Package-private holder of one constant flag, assertionsOff, fixed at false.
 */
package de.evtevo.jm.g2d;

class PointManagerAssertions {
	static final boolean assertionsOff = false;
}
