/*
 * Parses a search JSON object into a SearchResponse whose results mix TagResult and ProfileResult
 * entries. The Deserializer reads status and messages by hand. It then picks each result's subtype
 * from the keys that result has and copies the fields one by one.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchResponse extends Response {

    public Result[] results;

    public static class Deserializer implements JsonDeserializer<SearchResponse> {

        @Override
        public SearchResponse deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            Gson gson = new Gson();

            JsonObject root;
            try {
                root = (JsonObject) json;
            } catch (ClassCastException e) {
                return (SearchResponse) gson.fromJson(json, Response.class);
            }

            SearchResponse response = new SearchResponse();

            response.status = root.get("status").getAsString();

            // The messages key must hold an array; it goes through a JSON string into a List of
            // String and is then copied into a String array.
            List<String> messages = gson.fromJson(root.get("messages")
                    .getAsJsonArray().toString(),
                        new TypeToken<List<String>>() {}.getType());
            response.messages = messages.toArray(new String[messages.size()]);

            List<Result> results = new ArrayList<Result>();
            // Each element is taken as a JsonObject through an unchecked raw cast, so results must
            // hold only objects.
            for (JsonObject value: (Iterable<JsonObject>) (Iterable) root.get("results").getAsJsonArray()) {
                // The tag key is checked first, so an entry with both tag and name becomes a
                // TagResult, and an entry with neither is dropped. A tag entry also needs en_tag
                // and link; a name entry needs id, avatar and link.
                if (value.has("tag")) {
                    TagResult result = new TagResult();
                    result.tag = value.get("tag").getAsString();
                    result.en_tag = value.get("en_tag").getAsString();
                    result.link = value.get("link").getAsString();
                    results.add(result);
                } else if (value.has("name")) {
                    ProfileResult profile = new ProfileResult();
                    profile.id = value.get("id").getAsInt();
                    profile.name = value.get("name").getAsString();
                    profile.avatar = value.get("avatar").getAsString();
                    profile.link = value.get("link").getAsString();
                    results.add(profile);
                }
            }

            response.results = results.toArray(new Result[results.size()]);

            return response;
        }

    }

}
