package ru.valvovo.hardware;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
