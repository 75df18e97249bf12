package com.ixlerel.dev739608.app942202;

/**
 * Stand-in for the ad service's configuration: only the placement names the screens pass.
 */
public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
