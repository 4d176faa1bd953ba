/*
 * GalleryCategoryResponse adds category and folder arrays to the collections and files of a topic
 * response.
 */
package mobile9.backend.model;

public class GalleryCategoryResponse extends GalleryTopicResponse {

    public Category[] categories;
    public Folder[] folders;
}
