package com.caltanix.sdk.proguardkeep;

/**
 * Marker for classes whose names and members must survive shrinking, because the game's scripts
 * or reflection reach them by name.
 */
public interface Proguard {
}
