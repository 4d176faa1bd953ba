/*
 * Extends Author with profile counts and a MemberLinks field that plain Gson skips because it is
 * transient. The nested Deserializer and Serializer move that field by hand under the links key,
 * so the links survive only when a Member is converted through them.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class Member extends Author {

    public String cover_img;
    public int credits;
    public String favorites;
    public String uploads;
    public String downloads;
    public boolean is_premium;
    /**
     * This field hides the inherited AuthorLinks field of the same name.
     */
    public transient MemberLinks links;

    public static class Deserializer implements JsonDeserializer<Member> {

        @Override
        public Member deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            Gson gson = new Gson();
            Member member = gson.fromJson(json, Member.class);
            // Reads the same links object again as MemberLinks, because the plain pass above
            // skipped the transient field.
            member.links = gson.fromJson(((JsonObject) json).get("links"),
                    MemberLinks.class);
            return member;
        }
    }

    public static class Serializer implements JsonSerializer<Member> {

        @Override
        public JsonElement serialize(Member member, Type typeOfSrc,
                JsonSerializationContext context) {
            Gson gson = new Gson();
            // The plain tree can already hold a links entry from the inherited field; the add that
            // follows replaces it with the MemberLinks tree.
            JsonElement json = gson.toJsonTree(member, Member.class);
            ((JsonObject) json).add("links", gson.toJsonTree(member.links,
                    MemberLinks.class));
            return json;
        }
    }
}
