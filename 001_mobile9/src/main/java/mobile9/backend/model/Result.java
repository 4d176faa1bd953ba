/*
 * Result is the base search result and holds one link; ProfileResult and TagResult are built as
 * Results.
 */
package mobile9.backend.model;

public class Result {

    public String link;
}
