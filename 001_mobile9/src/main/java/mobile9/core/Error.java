/*
 * Kinds of failure a Result can carry; a successful Result has none.
 */
package mobile9.core;

public enum Error {
	DATA,
	NETWORK,
	OFFLINE,
	CUSTOM
}
