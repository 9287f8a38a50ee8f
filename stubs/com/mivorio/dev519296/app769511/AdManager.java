package com.mivorio.dev519296.app769511;

/**
 * Stand-in for the ad service. Ads are not rebuilt in this project, so both calls do nothing.
 */
public final class AdManager
{
    private AdManager() {
    }

    static void prepare() {
    }

    static void refresh() {
    }
}
