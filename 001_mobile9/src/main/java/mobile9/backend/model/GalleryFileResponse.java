/*
 * GalleryFileResponse wraps one GalleryFile plus a File named torvito and a File array named
 * torvito_ads.
 */
package mobile9.backend.model;

public class GalleryFileResponse extends Response {

    public GalleryFile file;
    public File torvito;
    public File[] torvito_ads;
}
