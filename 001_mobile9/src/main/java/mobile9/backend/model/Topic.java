/*
 * Item subclass carrying a link string and a family string.
 */
package mobile9.backend.model;

public class Topic extends Item {
	public String link;
	public String family;
}
