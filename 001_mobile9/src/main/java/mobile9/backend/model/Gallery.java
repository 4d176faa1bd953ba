/*
 * A Gallery is a SectionItem with a title, a family, CategoryLinks and an integer sorting value.
 */
package mobile9.backend.model;

public class Gallery extends SectionItem {

    public String title;
    public String family;
    public CategoryLinks links;
    public int sorting;
}
