/*
 * Stand-in for the ad network's settings: the ad placements screens ask the ad loader for.
 */
package net.mivorio.dev459376.app948098;

public class AdConstants {

    public enum AdPlacement {
        CONTENT,
        BANNER
    }
}
