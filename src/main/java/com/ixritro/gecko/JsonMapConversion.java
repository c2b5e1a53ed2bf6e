/*
 * Converts between nested Java maps and org.json values in both directions: maps become
 * JSONObjects and iterables become JSONArrays, while JSONObjects become HashMaps and JSONArrays
 * become ArrayLists. fromJson is the shared step that turns JSONObject.NULL into null and nested
 * objects into maps.
 */
package com.ixritro.gecko;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMapConversion {

	public static JSONObject ConvertMapToJson(Map<String, Object> hash_map) {

		HashMap<String, Object> tmp_map = new HashMap<String, Object>();

		for (String key : hash_map.keySet()) {
			Object val = hash_map.get(key);

			// Nested maps are converted first so the result holds JSONObjects rather than raw
			// maps; other values, lists included, are stored as they are.
			if (val instanceof Map) {
				val = ConvertMapToJson((HashMap<String, Object>) val);
			}
			tmp_map.put(key, val);

		}

		return new JSONObject(tmp_map);

	}

	public static Map<String, Object> toMap(JSONObject object)
			throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		Iterator keysItr = object.keys();
		while (keysItr.hasNext()) {
			String key = (String) keysItr.next();
			Object value = object.get(key);

			map.put(key, fromJson(value));
		}
		return map;
	}

	/**
	 * JSONArray values are returned unchanged, so toMap on {"a":[1]} keeps the array as a
	 * JSONArray; only toList converts arrays.
	 */
	public static Object fromJson(Object json) throws JSONException {
		if (json == JSONObject.NULL) {
			return null;
		} else if (json instanceof JSONObject) {
			return toMap((JSONObject) json);
		} else {
			return json;
		}
	}

	public static Object toJSON(Object object) throws JSONException {

		if (object instanceof Map) {

			JSONObject json = new JSONObject();
			Map map = (Map) object;
			for (Object key : map.keySet()) {
				json.put(key.toString(), toJSON(map.get(key)));
			}
			return json;
		} else if (object instanceof Iterable) {
			JSONArray json = new JSONArray();
			// Elements are added without recursion, so a map inside a list is not turned into a
			// JSONObject here.
			for (Object value : ((Iterable) object)) {
				json.put(value);
			}
			return json;
		} else {
			return object;
		}

	}

	public static List toList(JSONArray array) throws JSONException {
		List list = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			list.add(fromJson(value));
		}
		return list;
	}

}
