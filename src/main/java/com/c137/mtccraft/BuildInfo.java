package com.c137.mtccraft;

/**
 * Compile-time constants identifying this build; logged at startup so a
 * reported issue can be matched to the exact version, commit and build.
 */
public final class BuildInfo {
    /**
     * Shown in the startup log line together with the studio, authors, build id and commit.
     */
    public static final String VERSION = "1.0.0";
    public static final String COMMIT = "70a48b6";
    public static final String BUILD_ID = "4533c633-846d-4445-9705-85a30553d3ba";
    public static final String BUILD_TIME = "2026-10-08T08:56:42.481099700Z";

    /** Who this specific build is for. */
    public static final String RECIPIENT = "public";

    /** An opaque fingerprint of this exact build. */
    public static final String TAG = "35082eca4e3e6c806687d5e24c7ecc24a5546150904f9104601ba8dd822c1c13";

    /** The studio that makes this mod. */
    public static final String STUDIO = "Examplesoft";

    /** The people who built this mod. */
    public static final String AUTHORS = "Alex Sample, Sam Placeholder";

    /** The studio's site. */
    public static final String URL = "https://studio.example/";

    /** The studio's Discord community. */
    public static final String DISCORD = "https://discord.gg/example";

    /**
     * Holds only constants, so it is never instantiated.
     */
    private BuildInfo() {}
}
