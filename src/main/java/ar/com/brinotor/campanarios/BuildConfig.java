package ar.com.brinotor.campanarios;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ar.com.brinotor.campanarios";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.3.1";
  public static final String ENTRY_URL = "https://portal.example/acceso/";
  public static final String SCOPE_PATH = "/";
}
