/*
 * A GalleryFolderGroup is a SectionItem that groups Folder entries under one family string.
 */
package mobile9.backend.model;

public class GalleryFolderGroup extends SectionItem {

    public String family;
    public Folder[] folders;
}
