/*
 * LandingContent describes one landing entry: its id, name, family, type, section, topic and link,
 * the same per-source id strings as File, and CategoryLinks.
 */
package mobile9.backend.model;

public class LandingContent {

    public int id;
    public String name;
    public String family;
    public String type;
    public String section;
    public String topic;
    public String link;

    public String asf_id;
    public String app_id;
    public String lbf_id;
    public String gif_id;
    public String manga_id;

    public CategoryLinks links;
}
