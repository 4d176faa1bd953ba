/*
 * GalleryMangaFileResponse has the same shape as GalleryFileResponse and declares nothing of its
 * own.
 */
package mobile9.backend.model;

public class GalleryMangaFileResponse extends GalleryFileResponse {

}
