package xyz.dorvotec.weightnsee;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
	public static final String APPLICATION_ID = "xyz.dorvotec.weightnsee";
	public static final String BUILD_TYPE = "debug";
	public static final String VERSION_NAME = "1.0.0-rc14-immersive-domain";
	public static final int VERSION_CODE = 83;
}
