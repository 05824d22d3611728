/*
 * Provides one shared Gson instance. Its custom deserializer for hand-input args reads the word
 * list out of a JSON array instead of mapping named fields.
 */
package com.baidu.imesceneinput.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedList;

public enum GsonIns {

	/**
	 * Single enum constant, so the Gson below is built once, when the enum class is initialised.
	 */
	INS;
	
	private Gson mGson = new GsonBuilder().registerTypeAdapter(Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo.class, new HandInputWordsTypeAdapter()).create();
	
	public Gson getGson() {
		return mGson;
	}

	class HandInputWordsTypeAdapter implements JsonDeserializer<Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo> {

		/**
		 * Expects json to be an array with at least two elements, or getAsJsonArray or get throws.
		 * Other elements are ignored. The inner fromJson targets a list of Word, so it does not
		 * call back into this adapter.
		 */
		@Override
		public Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo argsPojo = new Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo();
			// the word list is the second element of the args array
			argsPojo.words = mGson.fromJson(json.getAsJsonArray().get(1), new TypeToken<LinkedList<Pojo.HandInputJsonMsgPojo.JsonPojo.ArgsPojo.Word>>(){}.getType());
			return argsPojo;
		}
		
	}
}
