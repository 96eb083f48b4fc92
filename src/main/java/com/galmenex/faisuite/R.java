package com.galmenex.faisuite;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int fai_icon_background = 0x7f02000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int edit_clear_symbolic = 0x7f040013;
    public static int fai_phi = 0x7f040014;
    public static int fai_phi_padded = 0x7f040015;
    public static int view_refresh_symbolic = 0x7f04002b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int fai_icon = 0x7f080000;
  }

  public static final class raw {
    private raw() {}

    public static int isrg_root_x1 = 0x7f090000;
    public static int isrg_root_x2 = 0x7f090001;
    public static int third_party_notices = 0x7f090002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_FaiSuite = 0x7f0b000a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0d0000;
  }
}
