/*
 * Holds a service's id and request URL for subclasses and offers a shared Gson factory; subclasses
 * implement executeService to start their work.
 */
package de.lornelor.skiresort.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Base class for all services. Provides methods for gson processing etc.
 */
public abstract class BaseService {
	
	public static final String BASE_URL = "https://service.example/v6";

	String id;
	
	String url;
	
	public BaseService(String pId, String pUrl) {
		super();
		this.id = pId;
		this.url = pUrl;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
	
	public abstract void executeService();
	
	/**
	 * Overwritten by every getGson call, so it holds the most recently built instance.
	 */
	static Gson gson;
	
	/**
	 * Helper for using GSON with right types and dateformat.
	 * Booleans are read and written as the numbers 0 and 1.
	 */
	public static Gson getGson() {
		Type boolType = new TypeToken<Boolean>() {
		}.getType();
		
		// Each call builds a new Gson whose dates use the year-month-day pattern and whose boxed
		// Boolean values go through the numeric adapter below.
		gson = new GsonBuilder()
		.setDateFormat("yyyy-MM-dd")
		.registerTypeAdapter(boolType, new TypeAdapter<Boolean>() {

			@Override
			public Boolean read(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
			return null;
			}
			int value = reader.nextInt();
				// Any nonzero number maps to true, e.g. 2 reads as true; a JSON true or false
				// literal makes nextInt throw.
				return (value != 0);
			}

			@Override
			public void write(JsonWriter writer, Boolean value) throws IOException {
			if(value== null) {       
				writer.nullValue();
			} else {
				int newValue = value ? 1 : 0;
				writer.value(newValue);
			}
			}

		})
		.create();
		
		return gson;
	}
}
