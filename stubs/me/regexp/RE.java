/*
 * Replacement for me.regexp.RE (regular expressions for Java ME), which no registry serves:
 * the members LorroVio calls, handing the work on to Jakarta Regexp (org.apache.regexp),
 * whose flag 0 in subst replaces every match.
 */
package me.regexp;

public class RE {
  private final org.apache.regexp.RE re;

  public RE(String pattern) throws RESyntaxException {
    try {
      re = new org.apache.regexp.RE(pattern);
    } catch (org.apache.regexp.RESyntaxException e) {
      throw new RESyntaxException(e.getMessage());
    }
  }

  public String subst(String substituteIn, String substitution, int flags) {
    return re.subst(substituteIn, substitution, flags);
  }
}
