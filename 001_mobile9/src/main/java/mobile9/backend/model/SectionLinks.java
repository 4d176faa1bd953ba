/*
 * SectionLinks holds per-section url, search and topic overview strings, family lists and a
 * premium_search flag; it is not a Links subtype.
 */
package mobile9.backend.model;

public class SectionLinks {

    public String url;
    public String[] families;
    public String[] premium_families;
    public boolean premium_search;
    public String search;
    public String topic_overview;
}
