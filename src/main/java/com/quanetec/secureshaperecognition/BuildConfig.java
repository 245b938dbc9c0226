package com.quanetec.secureshaperecognition;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
