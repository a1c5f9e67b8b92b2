/*
 * Replacement for org.json.me.JSONArray (JSON for Java ME), which no registry serves:
 * the members LorroVio calls, handing the work on to org.json.
 */
package org.json.me;

public class JSONArray {
  private final org.json.JSONArray json;

  JSONArray(org.json.JSONArray json) {
    this.json = json;
  }

  public int length() {
    return json.length();
  }

  public JSONObject getJSONObject(int index) throws JSONException {
    try {
      return new JSONObject(json.getJSONObject(index));
    } catch (org.json.JSONException e) {
      throw new JSONException(e.getMessage());
    }
  }
}
