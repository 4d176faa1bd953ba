/*
 * A MangaVolume is a named list of MangaChapter entries; GalleryFile keeps these in volumes.
 */
package mobile9.backend.model;

public class MangaVolume {

    public String name;
    public MangaChapter[] chapters;
}
