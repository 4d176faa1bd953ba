/*
 * Folder is a Filter subtype with no added members; MangaFolder builds on it.
 */
package mobile9.backend.model;

public class Folder extends Filter {

}
