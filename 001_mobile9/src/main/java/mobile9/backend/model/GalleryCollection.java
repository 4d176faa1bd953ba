/*
 * A GalleryCollection is a Collection that also carries its File array; MusicResponse builds one.
 */
package mobile9.backend.model;

public class GalleryCollection extends Collection {

    public File[] files;
}
