/*
 * MemberUploadsResponse is a MemberFavoritesResponse plus a single Member object.
 */
package mobile9.backend.model;

public class MemberUploadsResponse extends MemberFavoritesResponse {

    public Member member;
}
