/*
 * Category is a Filter subtype that adds no members of its own.
 */
package mobile9.backend.model;

public class Category extends Filter {

}
