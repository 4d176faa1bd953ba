/*
 * Turns a feed JSON object into a FeedResponse whose feed map sends each key to the File entries
 * listed under it. The nested Deserializer reads status and messages by hand, then walks every key
 * of the feed object and keeps only the array elements whose type is file, parsing each one with a
 * fresh Gson as File. Input that is not an object yields an empty FeedResponse with every field
 * null.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedResponse extends Response {

    /**
     * A HashMap backs this map, so the key order of the JSON is not kept; a key whose array holds
     * no file entries still maps to a zero-length array.
     */
    public Map<String, Item[]> feed;

    public static class Deserializer implements JsonDeserializer<FeedResponse> {

        @Override
        public FeedResponse deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            Gson gson = new Gson();

            FeedResponse response = new FeedResponse();

            if (json instanceof JsonObject) {
                JsonObject root = (JsonObject) json;

                response.status = root.get("status").getAsString();

                // The messages key must hold an array; it goes through a JSON string round trip
                // into a List of String and is then copied into a String array.
                List<String> messages = gson.fromJson(root.get("messages")
                        .getAsJsonArray().toString(),
                        new TypeToken<List<String>>() {}.getType());
                response.messages = messages.toArray(
                        new String[messages.size()]);

                Map<String, Item[]> feed = new HashMap<String, Item[]>();
                for (Map.Entry<String, JsonElement> entry
                        : root.get("feed").getAsJsonObject().entrySet()) {

                    List<Item> items = new ArrayList<Item>();
                    for (JsonElement value
                            : entry.getValue().getAsJsonArray()) {
                        JsonElement type = ((JsonObject) value).get("type");
                        // Each element is cast to JsonObject; one with no type or any other type
                        // is dropped, so [{type:file},{type:x}] stores a one-element Item array
                        // holding a File.
                        if (type != null
                                && type.getAsString().equals("file")) {
                            items.add(gson.fromJson(value.toString(), File.class));
                        }
                    }

                    feed.put(entry.getKey(), items.toArray(new Item[items.size()]));
                }

                response.feed = feed;
            }

            return response;
        }

    }

}
