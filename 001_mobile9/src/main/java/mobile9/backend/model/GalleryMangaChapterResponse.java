/*
 * GalleryMangaChapterResponse is a Response that wraps a single MangaChapter.
 */
package mobile9.backend.model;

public class GalleryMangaChapterResponse extends Response {

    public MangaChapter chapter;
}
