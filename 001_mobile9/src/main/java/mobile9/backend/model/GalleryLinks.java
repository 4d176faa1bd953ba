/*
 * GalleryLinks is a Links subtype with notify and topic link strings.
 */
package mobile9.backend.model;

public class GalleryLinks extends Links {

    public String notify;
    public String topic;

}
