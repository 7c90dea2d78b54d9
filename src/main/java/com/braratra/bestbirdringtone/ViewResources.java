package com.braratra.bestbirdringtone;

/**
 * The resources that the app's custom views read.
 */
final class ViewResources {

    private ViewResources() {
    }

    /**
     * The attribute sets of the custom views, as declared in res/values/attrs.xml.
     */
    static final class Styleable {

        /**
         * AspectRatioImageView's attributes, in the order the view reads them: 0 the match
         * flags, 1 the height ratio, 2 the id of an ancestor to scale against, 3 the width ratio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
