/*
 * Accepts a string as an in-app route only if it is a root-relative path and returns it unchanged,
 * or returns null otherwise. A route is rejected for a double leading slash, a backslash,
 * whitespace or a control character, a dot segment, or a location under /api or /auth. URI parse
 * errors also yield null.
 */
package com.vellenia.android;

import java.net.URI;

public final class NotificationRoute {
  private NotificationRoute() {}

  public static String validate(String value) {
    // A leading "//" is rejected because it would name a host, as in "//host/x".
    if (value == null || value.length() > 2048 || !value.startsWith("/")
        || value.startsWith("//") || value.indexOf('\\') >= 0) {
      return null;
    }
    for (int i = 0; i < value.length(); i += 1) {
      if (Character.isWhitespace(value.charAt(i)) || Character.isISOControl(value.charAt(i))) {
        return null;
      }
    }
    try {
      URI uri = new URI(value);
      // getPath decodes escapes, so "/%2e%2e/x" becomes "/../x" and fails the dot-segment and
      // character checks that follow.
      String path = uri.getPath();
      for (String segment : path.split("/")) {
        if (segment.equals(".") || segment.equals("..")) return null;
      }
      if (uri.isAbsolute() || uri.getRawAuthority() != null || path == null
          || path.startsWith("//") || path.indexOf('\\') >= 0
          || path.equals("/api") || path.startsWith("/api/")
          || path.equals("/auth") || path.startsWith("/auth/")) {
        return null;
      }
      for (int i = 0; i < path.length(); i += 1) {
        if (Character.isWhitespace(path.charAt(i))
            || Character.isISOControl(path.charAt(i))) {
          return null;
        }
      }
      return value;
    } catch (Exception error) {
      return null;
    }
  }
}
