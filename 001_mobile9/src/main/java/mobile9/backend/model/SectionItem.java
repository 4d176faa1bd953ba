/*
 * A SectionItem is an Item with a sticky flag; Collection, Gallery and GalleryFolderGroup extend
 * it.
 */
package mobile9.backend.model;

public class SectionItem extends Item {

    public boolean sticky;
}
