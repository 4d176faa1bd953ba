/*
 * FamilyLinks holds search and topic link strings plus a nested CategoryLinks; LinksResponse keys
 * these by family string.
 */
package mobile9.backend.model;

public class FamilyLinks extends Links {

    public String search;
    public String topic;
    public String topic_overview;

    public CategoryLinks gallery;

}
