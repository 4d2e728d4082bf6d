package com.velrivik.iwhd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
