package de.brineria.sat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
