/*
 * MemberLinks is AuthorLinks plus collection, login and topic strings and two string-to-string
 * maps, favorites and uploads.
 */
package mobile9.backend.model;

import java.util.Map;

public class MemberLinks extends AuthorLinks {

    public String collection;
    public String login;
    public String topic;
    public Map<String, String> favorites;
    public Map<String, String> uploads;
}
