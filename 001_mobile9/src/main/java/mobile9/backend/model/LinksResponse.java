/*
 * LinksResponse is the link directory Response: member, search, gallery and incentivized links,
 * per-family and per-section maps keyed by string, landing content, several single link strings,
 * and the int array sexy_folders.
 */
package mobile9.backend.model;

import java.util.Map;

public class LinksResponse extends Response {

    public MemberLinks member;
    public Map<String, FamilyLinks> family;
    public Map<String, SectionLinks> sections;
    public LandingContent content;
    public String premium;
    public SearchLinks search;
    public GalleryLinks gallery;
    public IncentivizedLinks incentivized;
    public String feed;
    public String credits;
    public String payment;
    public int[] sexy_folders;
}
