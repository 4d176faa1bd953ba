/*
 * A GalleryFolder is a Gallery that also carries the File array it contains.
 */
package mobile9.backend.model;

public class GalleryFolder extends Gallery {

    public File[] files;
}
