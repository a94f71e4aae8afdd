/*
 * Declares the app's custom permission name for cloud-to-device messages.
 */
package jp.weltedex.f23a211;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "jp.weltedex.f23a211.permission.C2D_MESSAGE";
  }
}
