package com.example.testvideoandroid;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
