/*
 * A ProfileResult is a search Result with an id, name and avatar; SearchResponse builds it from
 * entries that have a name.
 */
package mobile9.backend.model;

public class ProfileResult extends Result {

    public int id;
    public String name;
    public String avatar;
}
