package com.fenrato.testing.teststudioframework;

/**
 * Stub implementation of the resource class.
 */
public final class R {
    private R() {
    }
}
