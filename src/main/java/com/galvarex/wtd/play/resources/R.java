package com.galvarex.wtd.play.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int network_security_config=0x7f0f0000;
    public static final int provider_paths=0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static final int notification_channels=0x7f0c001f;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_icon=0x7f06004a;
  }
}
