package com.obvolor.subterfuge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
