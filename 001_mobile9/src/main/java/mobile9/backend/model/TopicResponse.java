/*
 * Response holding a topic, a total, and collection, suggestion and family arrays.
 */
package mobile9.backend.model;

public class TopicResponse extends Response {
	public int total;
	public GalleryTopic topic;
	public GalleryCollection[] collections;
	public GallerySuggestion[] suggestions;
	public FamilyTopic families[];
}
