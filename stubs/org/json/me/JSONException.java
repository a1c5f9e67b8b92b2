/*
 * Replacement for org.json.me.JSONException (JSON for Java ME), which no registry serves:
 * the checked exception that the replacement JSONObject and JSONArray throw.
 */
package org.json.me;

public class JSONException extends Exception {
  public JSONException(String message) {
    super(message);
  }
}
