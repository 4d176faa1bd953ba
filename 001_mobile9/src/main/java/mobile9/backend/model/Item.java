/*
 * Item is the base record, with an int id, a name and a type string; FeedResponse filters entries
 * on type.
 */
package mobile9.backend.model;

public class Item {

    public int id;
    public String name;
    public String type;
}
