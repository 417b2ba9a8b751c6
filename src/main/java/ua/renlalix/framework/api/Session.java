/*
 * Immutable holder of one debug flag, set once by the constructor.
 */
package ua.renlalix.framework.api;

public class Session {
	public final boolean debug;
	
	public Session(boolean debug) {
		this.debug = debug;
	}
}
