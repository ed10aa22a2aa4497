package chat.casestudies.android;

/** Aapt-visible android resources. */
public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7f040000;
    public static int google_g = 0x7f040001;
  }

  public static final class font {
    private font() {}

    public static int archivo = 0x7f050000;
    public static int google_sans = 0x7f050001;
    public static int newsreader = 0x7f050002;
    public static int newsreader_italic = 0x7f050003;
    public static int plex_mono = 0x7f050004;
    public static int plex_mono_bold = 0x7f050005;
    public static int plex_mono_regular = 0x7f050006;
    public static int plex_mono_semibold = 0x7f050007;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f0a0000;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;
  }
}
