/*
 * IncentivizedLinks holds two plain link strings, ad_url and video_url, read through
 * LinksResponse; it does not extend Links.
 */
package mobile9.backend.model;

public class IncentivizedLinks {

    public String ad_url;
    public String video_url;
}
