/*
 * Plain mutable width and height pair; both start at zero.
 */
package mobile9.adapter.model;

public class SizePair {
    public int width;
    public int height;
}
