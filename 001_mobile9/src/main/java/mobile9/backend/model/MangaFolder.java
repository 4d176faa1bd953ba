/*
 * A MangaFolder is a Folder with a total count and a link string.
 */
package mobile9.backend.model;

public class MangaFolder extends Folder {

    public int total;
    public String link;
}
