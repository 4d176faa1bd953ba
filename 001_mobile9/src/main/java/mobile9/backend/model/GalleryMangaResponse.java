/*
 * GalleryMangaResponse is a MemberFavoritesResponse plus an array of MangaFolder entries.
 */
package mobile9.backend.model;

public class GalleryMangaResponse extends MemberFavoritesResponse {

    public MangaFolder[] folders;
}
