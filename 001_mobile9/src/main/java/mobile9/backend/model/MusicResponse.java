/*
 * Converts a music chart JSON array into a MusicResponse holding one GalleryCollection of music
 * files, named from the music_chart string resource. The Deserializer builds a GalleryFile for
 * each element and serializes it with plain Gson. It then joins these strings into a JSON array
 * and parses it back with the Gson from App.getGson. The collection is round-tripped the same way
 * into the single entry of items. A body that is not an array is parsed by plain Gson straight
 * into MusicResponse.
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

public class MusicResponse extends GalleryCollectionsResponse {

    /**
     * This field hides the has_more inherited through GalleryCollectionsResponse; the array path
     * sets only this one, to false.
     */
    public boolean has_more;
    public Item[] items;

    public static class Deserializer implements JsonDeserializer<MusicResponse> {

        @Override
        public MusicResponse deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) {
            Gson gson = new Gson();

            JsonArray array;
            try {
                array = (JsonArray) json;
            } catch (ClassCastException e) {
                e.printStackTrace();
                return gson.fromJson(json, MusicResponse.class);
            }

            MusicResponse musicResponse = new MusicResponse();

            List<Item> items = new ArrayList<Item>();
            List<String> files = new ArrayList<String>();

            GalleryCollection galleryCollection = new GalleryCollection();
            galleryCollection.name = ScreenSize.getString(R.string.music_chart);

            for (int i = 0; i < array.size(); i++) {
                JsonObject jsonObject = (JsonObject) array.get(i);
                GalleryFile file = new GalleryFile();
                FileLinks links = new FileLinks();

                // The id, channel, thumbnail, file_url, url and title keys are read without
                // checks; only kind is optional and defaults to an empty string.
                file.lbf_id = jsonObject.get("id").getAsString();
                file.folder = jsonObject.get("channel").getAsString();
                file.thumb = jsonObject.get("thumbnail").getAsString();

                // The url value serves as both the download and media link, while file_url becomes
                // the share link.
                links.share = jsonObject.get("file_url").getAsString();
                links.download = jsonObject.get("url").getAsString();
                links.media = jsonObject.get("url").getAsString();
                file.kind = jsonObject.has("kind") ? jsonObject.get("kind").getAsString() : "";

                file.links = links;
                file.ext = "mp3";
                file.family = "music";
                file.category = jsonObject.get("channel").getAsString();
                file.name = jsonObject.get("title").getAsString();

                files.add(gson.toJson(file));
            }
            galleryCollection.family = "music";
            // List.toString wraps the JSON strings in brackets and separates them with commas,
            // which forms a JSON array; an empty input array gives [] and so zero files.
            galleryCollection.files = App.getGson().fromJson(files.toString(),
                GalleryFile[].class);
            items.add(gson.fromJson(App.getGson().toJson(galleryCollection),
                GalleryCollection.class));

            musicResponse.files = galleryCollection.files;
            musicResponse.items = items.toArray(new Item[items.size()]);
            musicResponse.has_more = false;

            return musicResponse;
        }
    }
}
