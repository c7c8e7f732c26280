/* Stand-in for the maker's framework class: a JSON array on org.json. */
package com.lanbelor.json;

public class JSONArray {
	private final org.json.JSONArray arr;

	JSONArray(org.json.JSONArray arr) {
		this.arr = arr;
	}

	public int length() {
		return arr.length();
	}

	public Object get(int index) {
		return JSONObject.wrap(arr.opt(index));
	}

	public JSONObject getJSONObject(int index) {
		return (JSONObject) get(index);
	}

	public String getString(int index) {
		try {
			return arr.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public String optString(int index) {
		return arr.optString(index);
	}

	@Override
	public String toString() {
		return arr.toString();
	}
}
