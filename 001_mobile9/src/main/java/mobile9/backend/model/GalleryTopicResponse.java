/*
 * GalleryTopicResponse is a MemberFavoritesResponse plus an array of Collection entries.
 */
package mobile9.backend.model;

public class GalleryTopicResponse extends MemberFavoritesResponse {

    public Collection[] collections;
}
