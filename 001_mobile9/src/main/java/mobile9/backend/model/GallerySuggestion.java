/*
 * A GallerySuggestion is a Gallery that adds manga_id and gallery strings, plus three string
 * constants: category, family and folder.
 */
package mobile9.backend.model;

public class GallerySuggestion extends Gallery {

    public static final String TYPE_CATEGORY = "category";
    public static final String TYPE_FAMILY = "family";
    public static final String TYPE_FOLDER = "folder";

    public String manga_id;
    public String gallery;
}
