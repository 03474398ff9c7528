/*
 * Terminal outcome of a check, one of success, failed or partial, with a message normalized by
 * clean.
 */
package com.beldelia.server.checklist;

public final class CheckResult {
  public final String state;
  public final String message;

  private CheckResult(String state, String message) {
    this.state = state;
    this.message = clean(message);
  }

  public static CheckResult success(String message) { return new CheckResult("success", message); }
  public static CheckResult failure(String message) { return new CheckResult("failed", message); }
  /** A completed but only partly meaningful attempt. */
  public static CheckResult partial(String message) { return new CheckResult("partial", message); }

  static String clean(String message) {
    if (message == null || message.isBlank()) {
      return "No further details were reported.";
    }
    // Collapses line breaks and tabs to spaces, then masks values after password, secret, token
    // and similar keys, so "token: abc" becomes "token=[redacted]".
    String cleaned = message.replaceAll("[\\r\\n\\t]+", " ").trim()
        .replaceAll("(?i)(password|passwd|pwd|secret|token)\\s*[=:]\\s*([^\\s;,]+)", "$1=[redacted]");
    // Caps the message at 800 chars, ending it with "...".
    return cleaned.length() > 800 ? cleaned.substring(0, 797) + "..." : cleaned;
  }
}
