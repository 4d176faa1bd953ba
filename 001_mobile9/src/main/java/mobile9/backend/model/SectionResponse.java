/*
 * Turns a section-listing JSON object into a SectionResponse by hand, so that the abstract Item
 * array can hold the right subclass for each element. The nested Deserializer first copies status
 * and messages from a plain Gson parse of the base Response. It then picks a class for each items
 * element from its "type" string, parses torvito_ads as File objects, and reads has_more last.
 */
package mobile9.backend.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Response for a section listing, with items of mixed types, optional torvito_ads and a has_more
 * flag.
 */
public class SectionResponse extends Response {
	public Item[] items;
	public mobile9.backend.model.File[] torvito_ads;
	public boolean has_more;

	/**
	 * Takes effect only once registered for SectionResponse on a GsonBuilder. It builds its own
	 * plain Gson, so nested types are parsed without any other registered adapters.
	 */
	public static class Deserializer implements JsonDeserializer<SectionResponse> {
		@Override
		public SectionResponse deserialize(JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
			final Gson gson = new Gson();
			final SectionResponse response = new SectionResponse();
			final Response baseResponse = gson.fromJson(json, Response.class);
			response.status = baseResponse.status;
			response.messages = baseResponse.messages;
			List<Item> items = new ArrayList<Item>();
			final JsonObject obj = (JsonObject) json;
			JsonElement element;
			element = obj.get("items");
			if (element != null) {
				JsonArray jsonArray = element.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					element = jsonArray.get(i);
					if (element != null) {
						element = ((JsonObject) element).get("type");
						if (element != null) {
							// Elements with any other type string are dropped, so items can be
							// shorter than the JSON array. A missing items key gives an empty
							// array, not null.
							switch (element.getAsString()) {
								case "folder":
									items.add(gson.fromJson(jsonArray.get(i), GalleryFolder.class));
									break;
								case "folder_group":
									items.add(gson.fromJson(jsonArray.get(i), GalleryFolderGroup.class));
									break;
								case "collection":
									items.add(gson.fromJson(jsonArray.get(i), GalleryCollection.class));
									break;
							}
						}
					}
				}
			}
			Item[] itemsArray = new Item[items.size()];
			itemsArray = items.toArray(itemsArray);
			response.items = itemsArray;
			// Unlike items, torvito_ads stays null when the key is absent.
			element = obj.get("torvito_ads");
			if (element != null) {
				List<mobile9.backend.model.File> fileList = new ArrayList<mobile9.backend.model.File>();
				JsonArray jsonArray = element.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					element = jsonArray.get(i);
					if (element != null) {
						fileList.add(gson.fromJson(jsonArray.get(i), mobile9.backend.model.File.class));
					}
				}
				mobile9.backend.model.File[] adsArray = new mobile9.backend.model.File[fileList.size()];
				adsArray = fileList.toArray(adsArray);
				response.torvito_ads = adsArray;
			}
			// The arrays are checked for presence but has_more is not, so the JSON must carry this
			// key.
			response.has_more = obj.get("has_more").getAsBoolean();
			return response;
		}

	}
}
