/*
 * Filter is the base for Category and Folder, holding a string id, a name and CategoryLinks.
 */
package mobile9.backend.model;

public class Filter {

    public String id;
    public String name;
    public CategoryLinks links;
}
