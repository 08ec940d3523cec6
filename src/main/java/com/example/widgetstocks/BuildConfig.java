package com.example.widgetstocks;

/**
 * Build-time values. No default AI token is built in: the user enters one in the settings.
 */
final class BuildConfig {
    static final int[] DEFAULT_AI_AUTH_TOKEN_BYTES = {};

    private BuildConfig() {
    }
}
