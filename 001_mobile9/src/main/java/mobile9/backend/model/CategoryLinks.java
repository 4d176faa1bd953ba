/*
 * CategoryLinks holds the featured, newest, popular and premium link strings that Filter, Gallery
 * and LandingContent embed.
 */
package mobile9.backend.model;

public class CategoryLinks extends Links {

    public String featured;
    public String newest;
    public String popular;
    public String premium;
}
