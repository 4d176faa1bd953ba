/*
 * A Collection is a SectionItem with family, cover image, link, total count and thumbnail strings.
 */
package mobile9.backend.model;

public class Collection extends SectionItem {

    public String family;
    public String cover_img;
    public String link;
    public int total;
    public String[] thumbs;
}
