package jp.weltedex.f23a211;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
