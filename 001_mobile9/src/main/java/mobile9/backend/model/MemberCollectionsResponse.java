/*
 * MemberCollectionsResponse is a paged Response of Collection entries, with total and has_more
 * fields.
 */
package mobile9.backend.model;

public class MemberCollectionsResponse extends Response {

    public int total;
    public boolean has_more;
    public Collection[] collections;
}
