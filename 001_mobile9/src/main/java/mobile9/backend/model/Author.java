/*
 * An Author is an Item extended with an avatar string and an AuthorLinks object.
 */
package mobile9.backend.model;

public class Author extends Item {

    public String avatar;
    public AuthorLinks links;

}
