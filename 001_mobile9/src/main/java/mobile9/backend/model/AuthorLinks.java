/*
 * AuthorLinks is a Links subtype that holds a single profile link string.
 */
package mobile9.backend.model;

public class AuthorLinks extends Links {

    public String profile;

}
