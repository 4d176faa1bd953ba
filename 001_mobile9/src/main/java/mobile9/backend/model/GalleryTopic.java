/*
 * A GalleryTopic is a Topic that also carries a File array; MusicSearchResponse fills one.
 */
package mobile9.backend.model;

public class GalleryTopic extends Topic {

    public File[] files;
}
