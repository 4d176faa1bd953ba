/*
 * SearchLinks is a Links subtype with gallery and member search link strings.
 */
package mobile9.backend.model;

public class SearchLinks extends Links {

    public String gallery;
    public String member;

}
