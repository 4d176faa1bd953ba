/*
 * FileLinks holds the per-file link strings; MusicResponse and MusicSearchResponse fill share,
 * download and media by hand.
 */
package mobile9.backend.model;

public class FileLinks extends Links {

    public String market;
    public String file;
    public String fav;
    public String download;
    public String share;
    public String chapter;
    public String media;

}
