/*
 * Declares an empty class with no fields or methods.
 */
package mobile9.core;

public class Analytics {
}
