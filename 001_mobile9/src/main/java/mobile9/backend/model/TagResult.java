/*
 * Result subclass adding a tag string and an en_tag string.
 */
package mobile9.backend.model;

public class TagResult extends Result {
	public String en_tag;
	public String tag;
}
