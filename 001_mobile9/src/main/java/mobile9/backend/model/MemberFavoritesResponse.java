/*
 * MemberFavoritesResponse is a paged Response of File entries, with a separate torvito_ads File
 * array.
 */
package mobile9.backend.model;

public class MemberFavoritesResponse extends Response {

    public int total;
    public boolean has_more;
    public File[] files;
    public File[] torvito_ads;
}
