/*
 * Converts between JSON text and Java objects, using Gson for beans and lists and org.json for
 * flat string maps and string arrays. The Gson helpers share one Gson created on first use or
 * create their own, and they report bad input by returning null or logging it. The org.json
 * helpers either throw JSONException or fall back to an empty result.
 */
package cn.galritra.common.utils;

import cn.galritra.common.log.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {

	private final static String TAG = "JSONUtil";

	private static Gson gson;

	/** json字符串转成对象 */
	public static <T> T jsonToBean(String jsonStr, Class<T> cls) {

		// A null argument and a parse failure both produce null, so callers cannot tell the two
		// apart.
		if (jsonStr != null && cls != null) {
			T t = null;

			if (gson == null) {
				gson = new Gson();
			}

			try {
				t = gson.fromJson(jsonStr, cls);

			} catch (Exception e) {
				return null;
			}

			return t;
		}
		return null;

	}


	/** json字符串转成list */
	public static <T> List<T> jsonToList(String jsonStr, Class<T> cls) {

		if (jsonStr != null && cls != null) {
			List<T> lst = new ArrayList<T>();

			if (gson == null) {
				gson = new Gson();
			}

			try {
				// The input must be a top-level JSON array; each element is converted to cls on
				// its own, and any failure discards the whole list.
				JsonArray array = new JsonParser().parse(jsonStr).getAsJsonArray();
				Gson gson = new Gson();
				for (JsonElement elem : array) {
					lst.add(gson.fromJson(elem, cls));
				}

			} catch (Exception e) {
				return null;
			}


			return lst;
		}
		return null;
	}



	/**
	 * 将json 转成 List
	 */
	public static <T> List<T> getList(String jsonStr,Class<T> cls){
		List<T> list=null;
		try{
			if (gson == null) {
				gson = new Gson();
			}
			// TypeToken builds List<cls> so that Gson creates cls instances instead of generic
			// maps. On failure the message is logged and null is returned.
			Type type=TypeToken.getParameterized(List.class,cls).getType();
			list=gson.fromJson(jsonStr,type);
		}catch (Exception e) {
			Logger.i(TAG,e.getMessage());
		}
		return list;
	}

	/**
	 * 将list 转成json字符串
	 *
	 */
	public static <T> String getJson(List<T> clsList){
		if (gson == null) {
			gson = new Gson();
		}
		return gson.toJson(clsList);
	}



	/** json 转 对象*/
	public static <T> T jsonToBean(String jsonStr, Class<T> cls, Class innerClass) {
		// For example, jsonToBean(s, Result.class, User.class) parses s as Result<User>. Parse
		// exceptions propagate to the caller.
		Gson gson = new Gson();
		// 第二个爲內部泛型
		return gson.fromJson(jsonStr, type(cls, innerClass));
	}

	public static String beanToJson(Object object){
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	//对象转为JsonObject对象:
	public static JsonObject beanToJsonObject(Object object){
		Gson gson = new Gson();
		JsonElement element = gson.toJsonTree(object);
		JsonObject jsonObj = null;
		// Trees that are not objects, such as primitives, arrays or JSON null, become an empty
		// JsonObject.
		if (element.isJsonObject()) {
			jsonObj = (JsonObject) element;
		}else{
			jsonObj = new JsonObject();
		}

		return jsonObj;
	}

	/**
	 * Builds the ParameterizedType that Gson needs for raw<args...>; a null owner marks a
	 * top-level class.
	 */
	static ParameterizedType type(final Class raw, final Type... args) {
		return new ParameterizedType() {
			public Type getRawType() {
				return raw;
			}

			public Type[] getActualTypeArguments() {
				return args;
			}

			public Type getOwnerType() {
				return null;
			}
		};
	}

	public static List<String> jsonarrayToList(JSONArray classArray)
			throws JSONException {
		List<String> classes = new ArrayList<String>();
		if (classArray == null) {
			return classes;
		}
		for (int i = 0; i < classArray.length(); i++) {
			String a = classArray.getString(i);
			if (a != null) {
				classes.add(a);
			}
		}
		return classes;
	}

	public static Map<String, String> jsonStringToMap(String data)
			throws JSONException {
		// Null or "" gives an empty map. Every value is read as a string, so {"n":1} maps "n" to
		// "1".
		if (data == null || data.equals("")) {
			return new HashMap<String, String>();
		}
		JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
		Map<String, String> m = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Iterator<String> keys = json.keys();
		String key;
		while (keys.hasNext()) {
			key = keys.next();
			m.put(key, json.getString(key));
		}
		return m;
	}

	/**
	 * map<String,String> 转 Json
	 */
	public static String mapToJsonString(Map<String, String> map){
		if(map == null){
			return "{}";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		Iterator<Map.Entry<String,String>> it = map.entrySet().iterator();
		boolean first = true;
		while (it.hasNext()) {
			Map.Entry<String,String> entry = it.next();
			if(first == false){
				sb.append(",");
			}
			// Keys and values are quoted with escaping, and null values are written as JSON null,
			// so {a=1, b=null} becomes {"a":"1","b":null}. Entry order follows the map's iteration
			// order.
			sb.append(JSONObject.quote(entry.getKey())).append(":");
			sb.append(entry.getValue() == null ? "null" : JSONObject.quote(entry.getValue()));
			first = false;
		}
		sb.append("}");
		return sb.toString();
	}

	public static String[] jsonArrayToStringArray(String jsonArrayString){
		// The array is wrapped in an object so it can be read through getJSONArray("key"). Any
		// JSONException returns an empty array.
		String newJson = "{key:" + jsonArrayString + "}";
		JSONArray jsonArray = null;
		try {
			JSONObject json = (JSONObject) new JSONTokener(newJson).nextValue();
			jsonArray = json.getJSONArray("key");
			int length = jsonArray.length();
			String[] strArray = new String[length];
			for (int i=0; i<length; i++) {
				strArray[i] = jsonArray.getString(i);
			}
			return strArray;
		} catch (JSONException e) {
		}
		return new String[0];
	}

}
