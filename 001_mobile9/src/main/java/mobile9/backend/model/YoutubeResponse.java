/*
 * Turns a bare JSON array of video entries into a YoutubeResponse shaped like an ordinary gallery
 * collection. The Deserializer builds one GalleryFile per entry and gathers them under a single
 * GalleryCollection named from a string resource. It exposes the files both as response.files and
 * as the only element of items. JSON that is not an array is parsed by plain Gson as a regular
 * YoutubeResponse.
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

public class YoutubeResponse extends GalleryCollectionsResponse {
	public boolean has_more;
	public Item[] items;

	public static class Deserializer implements JsonDeserializer<YoutubeResponse> {
		
		@Override
		public YoutubeResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			final Gson gson = new Gson();
			JsonArray jsonArr = null;
			// A JSON object fails this cast and falls back to field-by-field parsing, so the same
			// type can read both shapes.
			try {
				jsonArr = (JsonArray) json;
			} catch (ClassCastException e) {
				return gson.fromJson(json, YoutubeResponse.class);
			}
			final YoutubeResponse response = new YoutubeResponse();

			final List<Item> items = new ArrayList<Item>();
			final ArrayList<Object> gfList = new ArrayList<>();
			final GalleryCollection galleryCollection = new GalleryCollection();
			galleryCollection.name = ScreenSize.getString(R.string.youtube_video_chart);

			for (int i = 0; i < jsonArr.size(); i++) {
				final JsonObject jsonItem = (JsonObject) jsonArr.get(i);
				final GalleryFile galleryFile = new GalleryFile();

				final FileLinks fl = new FileLinks();
				// The keys id, share_url, url, title, description and source are read without
				// checks, while only thumbnail and category may hold JSON null.
				galleryFile.lbf_id = jsonItem.get("id").getAsString();
				fl.share = jsonItem.get("share_url").getAsString();
				fl.download = jsonItem.get("url").getAsString();
				fl.media = jsonItem.get("url").getAsString();
				galleryFile.links = fl;

				galleryFile.family = "videos";
				if (!jsonItem.get("thumbnail").isJsonNull())
					galleryFile.thumb = jsonItem.get("thumbnail").getAsString();
				galleryFile.name = jsonItem.get("title").getAsString();
				galleryFile.description = jsonItem.get("description").getAsString();
				if (!jsonItem.get("category").isJsonNull())
					galleryFile.category = jsonItem.get("category").getAsString();
				galleryFile.ext = "mp4";
				galleryFile.source = jsonItem.get("source").getAsString();

				// Each file is kept as a JSON string. gfList.toString() then joins them as "[a,
				// b]", which parses back as a JSON array of GalleryFile.
				gfList.add(gson.toJson(galleryFile));
			}
			galleryCollection.family = "videos";
			galleryCollection.files = App.getGson().fromJson(gfList.toString(), GalleryFile[].class);
			items.add(gson.fromJson(App.getGson().toJson(galleryCollection), GalleryCollection.class));
			response.files = galleryCollection.files;

			final Item[] itemsArray = new Item[items.size()];
			response.items = items.toArray(itemsArray);
			response.has_more = false;
			return response;
		}
	}
}
