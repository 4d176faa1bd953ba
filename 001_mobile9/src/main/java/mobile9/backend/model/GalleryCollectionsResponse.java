/*
 * GalleryCollectionsResponse is a MemberFavoritesResponse with an extra name string; MusicResponse
 * extends it.
 */
package mobile9.backend.model;

public class GalleryCollectionsResponse extends MemberFavoritesResponse {

    public String name;
}
