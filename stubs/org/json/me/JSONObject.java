/*
 * Replacement for org.json.me.JSONObject (JSON for Java ME), which no registry serves:
 * the members LorroVio calls, handing the work on to org.json.
 */
package org.json.me;

public class JSONObject {
  private final org.json.JSONObject json;

  JSONObject(org.json.JSONObject json) {
    this.json = json;
  }

  public JSONObject() {
    this(new org.json.JSONObject());
  }

  public JSONObject(String source) throws JSONException {
    try {
      json = new org.json.JSONObject(source);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
  }

  public JSONObject put(String key, Object value) throws JSONException {
    try {
      json.put(key, value);
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
    return this;
  }

  public String getString(String key) throws JSONException {
    try {
      return json.get(key).toString();
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
  }

  public JSONObject getJSONObject(String key) throws JSONException {
    try {
      return new JSONObject(json.getJSONObject(key));
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
  }

  public JSONArray getJSONArray(String key) throws JSONException {
    try {
      return new JSONArray(json.getJSONArray(key));
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
  }

  public JSONObject optJSONObject(String key) {
    org.json.JSONObject value = json.optJSONObject(key);
    return value == null ? null : new JSONObject(value);
  }

  /**
   * A key holding JSON null gives defaultValue here, because org.json treats its NULL like a
   * missing key, whereas Java ME's org.json.me returns the text "null" for such a key.
   */
  public String optString(String key, String defaultValue) {
    return json.optString(key, defaultValue);
  }

  public int optInt(String key, int defaultValue) {
    return json.optInt(key, defaultValue);
  }

  public long optLong(String key, long defaultValue) {
    return json.optLong(key, defaultValue);
  }

  public String toString() {
    return json.toString();
  }
}
