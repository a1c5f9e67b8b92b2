/*
 * Replacement for me.regexp.RESyntaxException (regular expressions for Java ME), which no
 * registry serves: thrown when a pattern does not compile.
 */
package me.regexp;

public class RESyntaxException extends Exception {
  public RESyntaxException(String message) {
    super(message);
  }
}
