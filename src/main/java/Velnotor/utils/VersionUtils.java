package Velnotor.utils;

public class VersionUtils {

    /**
     * The version that pom.xml gives, read from the jar's manifest; "" when run outside the jar.
     */
    public static String getVelnotorVersion() {
        String version = VersionUtils.class.getPackage().getImplementationVersion();
        return version == null ? "" : version;
    }
}
