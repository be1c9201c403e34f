package local.orderpopup;

import java.util.Locale;

public final class OrderRefreshFeedback {
  // Suppresses the failure message when the logs already show a price line.
  public static String failure(String message, String logs) {
    // Null logs keep the message; an empty result means the message is suppressed.
    if (logs == null) return message;
    for (String line : logs.split("\\n")) {
      String l = line.toLowerCase(Locale.ROOT);
      if ((l.contains("наш расчёт") || l.contains("ваш тариф"))
          && line.matches(".*[0-9][0-9 \\u00a0\\u202f.,]*\\s*₽.*")) {
        return "";
      }
    }
    return message;
  }
}
