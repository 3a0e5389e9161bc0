package ru.belvevia.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.belvevia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "4.0";
  public static final String API_BASE = "https://rentals.example/";
  public static final String SSE_BASE = "https://rentals.example/sse/";
}
