package net.mivorio.dev459376.app948098;

/**
 * The styleable attribute arrays the app's own views read.
 */
public final class AppAttrs {

    public static final class StyleableAttrs {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
