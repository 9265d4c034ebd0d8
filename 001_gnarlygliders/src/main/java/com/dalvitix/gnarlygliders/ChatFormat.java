package com.dalvitix.gnarlygliders;

import com.hypixel.hytale.server.core.Message;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Shared chat formatting. TinyMsg is used when the optional dependency is on the classpath
 * (loaded reflectively so the plugin works without TinyMsg). The mod name "Dalvitix Gliders" is
 * replaced with a formatted version (aqua "Dalvitix", light purple "Gliders"). On any failure
 * we use plain text (color and link tags stripped).
 */
public final class ChatFormat {

  /**
   * Only applied on the TinyMsg path. Plain-text output keeps "Dalvitix Gliders" uncoloured.
   */
  private static final String MOD_NAME_FORMATTED = "<color:aqua>Dalvitix</color> <color:light_purple>Gliders</color>";

  private static final boolean TINY_MSG_AVAILABLE;
  private static final MethodHandle PARSE_METHOD;

  private static final Pattern LINK_TAG = Pattern.compile("<link:([^>]+)>([^<]*)</link>");
  private static final Pattern COLOR_TAG = Pattern.compile("<color:[^>]+>([^<]*)</color>");

  static {
    boolean available = false;
    MethodHandle handle = null;
    try {
      Class<?> tinyMsg = Class.forName("fi.sulku.hytale.TinyMsg");
      // The lookup needs a public static parse(String) returning Message. Any mismatch leaves
      // TinyMsg marked unavailable.
      handle = MethodHandles.publicLookup().findStatic(tinyMsg, "parse", MethodType.methodType(Message.class, String.class));
      available = true;
    } catch (Throwable ignored) {
      // TinyMsg not on classpath; use plain text
    }
    TINY_MSG_AVAILABLE = available;
    PARSE_METHOD = handle;
  }

  private ChatFormat() {
  }

  @Nonnull
  public static Message format(@Nonnull String raw) {
    if (TINY_MSG_AVAILABLE && PARSE_METHOD != null) {
      try {
        String withModName = raw.replace("Dalvitix Gliders", MOD_NAME_FORMATTED);
        return (Message) PARSE_METHOD.invoke(withModName);
      } catch (Throwable ignored) {
        // Falls back to the original raw text, not withModName, so the inserted name tags never
        // reach plain output.
        return Message.raw(stripToPlainText(raw));
      }
    }
    return Message.raw(stripToPlainText(raw));
  }

  private static String stripToPlainText(String raw) {
    String s = raw;
    // Links become "text: target", so "<link:u>t</link>" gives "t: u".
    s = LINK_TAG.matcher(s).replaceAll("$2: $1");
    // Only color tags with no tag inside them are stripped. A color tag wrapping another tag is
    // left as written.
    s = COLOR_TAG.matcher(s).replaceAll("$1");
    return s;
  }
}
