package com.appnexus.opensdk;

/**
 * Stand-in for another ad SDK's ad view type, which is not rebuilt: what its listener is handed.
 */
public interface h {
}
