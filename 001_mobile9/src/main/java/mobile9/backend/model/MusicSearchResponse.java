/*
 * Converts a music search JSON array into a MusicSearchResponse whose topic is a GalleryTopic of
 * music File entries, named from the localized search and result strings joined by a space. Each
 * element becomes a File with the mp3 extension and the music family and is serialized with plain
 * Gson. The collected strings are then parsed back as one File array by the Gson from App.getGson.
 * Status is set to ok, and messages are left unset.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mobile9.market.ggs.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import mobile9.common.ScreenSize;
import mobile9.core.App;

public class MusicSearchResponse extends TopicResponse {

    public static class Deserializer
            implements JsonDeserializer<MusicSearchResponse> {

        @Override
        public MusicSearchResponse deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            Gson gson = new Gson();

            JsonArray array;
            try {
                // A non-array body is parsed by plain Gson straight into
                // MusicSearchResponse with the TopicResponse fields.
                array = (JsonArray) json;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return gson.fromJson(json, MusicSearchResponse.class);
            }

            MusicSearchResponse musicSearchResponse = new MusicSearchResponse();

            List<String> files = new ArrayList<String>();

            GalleryTopic galleryTopic = new GalleryTopic();
            galleryTopic.name = ScreenSize.getString(R.string.search) + " "
                    + ScreenSize.getString(R.string.result);

            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = (JsonObject) array.get(i);
                File file = new File();
                FileLinks links = new FileLinks();

                file.lbf_id = jsonObject.get("id").getAsString();
                // The channel may be missing or JSON null, which leaves folder null; id,
                // thumbnail, url and title must be present.
                if (jsonObject.get("channel") != null && !jsonObject.get("channel").isJsonNull()) {
                    file.folder = jsonObject.get("channel").getAsString();
                }
                file.thumb = jsonObject.get("thumbnail").getAsString();

                // Unlike MusicResponse, this code uses the same url as the share, download and
                // media link.
                links.share = jsonObject.get("url").getAsString();
                links.download = jsonObject.get("url").getAsString();
                links.media = jsonObject.get("url").getAsString();

                file.links = links;
                file.ext = "mp3";
                file.family = "music";
                file.name = jsonObject.get("title").getAsString();

                files.add(gson.toJson(file));
            }
            galleryTopic.family = "music";
            // Joining the JSON strings with List.toString yields a JSON array, so an empty input
            // gives a topic with zero files.
            galleryTopic.files = App.getGson().fromJson(files.toString(),
                    File[].class);

            musicSearchResponse.topic = galleryTopic;
            musicSearchResponse.status = "ok";

            return musicSearchResponse;
        }
    }
}
