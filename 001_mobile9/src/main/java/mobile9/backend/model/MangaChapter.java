/*
 * A MangaChapter is a File with an extra chapter_id string; MangaVolume lists them.
 */
package mobile9.backend.model;

public class MangaChapter extends File {

    public String chapter_id;
}
