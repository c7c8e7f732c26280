/* Stand-in for the maker's framework class: a JSON object on org.json where absent keys give null
 * unless the caller requires them. */
package com.lanbelor.json;

public class JSONObject {
	private final org.json.JSONObject obj;

	public JSONObject(String json) {
		try {
			this.obj = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	JSONObject(org.json.JSONObject obj) {
		this.obj = obj;
	}

	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) value);
		return value == org.json.JSONObject.NULL ? null : value;
	}

	/** The value, or null for an absent key. */
	public Object get(String key) {
		return wrap(obj.opt(key));
	}

	/** Like get(key), but an absent key throws when it is required. */
	public Object get(String key, boolean required) {
		Object value = get(key);
		if (value == null && required)
			throw new JSONException("JSONObject[\"" + key + "\"] not found.");
		return value;
	}

	/** The value as text, or null for an absent key. */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** The value as text, or "" for an absent key. */
	public String optString(String key) {
		return obj.optString(key);
	}

	public boolean getBoolean(String key) {
		try {
			return obj.getBoolean(key);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String key, boolean required) {
		return (JSONArray) get(key, required);
	}

	@Override
	public String toString() {
		return obj.toString();
	}
}
