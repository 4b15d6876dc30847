package ru.brirolor.messenger;

public final class R {
 private R() {}

 public static final class color {
  private color() {}
  public static int chat_background = 0x7f020004;
  public static int fix_background = 0x7f020005;
 }

 public static final class drawable {
  private drawable() {}
  public static int chat_foreground = 0x7f040000;
  public static int fix_mascot = 0x7f040001;
  public static int ic_connection = 0x7f040008;
 }

 public static final class mipmap {
  private mipmap() {}
  public static int ic_launcher = 0x7f080000;
 }

 public static final class raw {
  private raw() {}
  public static int chat_chime = 0x7f090000;
 }
}
