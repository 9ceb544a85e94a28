package calratia.a11_g;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
