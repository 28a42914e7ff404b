/*
 * Holds the styling values for a native template: a background drawable, typeface, text color and
 * text size for each of the normal, pressed, focused and selected states, plus a card background,
 * all read through getters. The nested builder creates one StyleConfig when it is constructed and
 * can set only the card background. Its build returns that same instance, so calling
 * setCardBackground after build still changes the object already handed out. Fields that are never
 * set keep Java defaults: null drawables and typefaces, and 0 for colors and sizes.
 */
package com.lantetra.iRecord.nativetemplates;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public class StyleConfig {
    /**
     * Sets fields on the config directly, since a nested class may reach its outer class's private
     * fields; the outer class has no setters.
     */
    public static class StyleConfigBuilder {
        /**
         * One builder wraps exactly one config, so building twice yields the same object, not two
         * copies.
         */
        private StyleConfig config = new StyleConfig();
        public StyleConfigBuilder setCardBackground (ColorDrawable background) {
            config.cardBackground = background;
            return this;
        }

        /**
         * No validation or copy happens here: unset state fields stay null or 0.
         */
        public StyleConfig build() {
            return config;
        }
    }

    private ColorDrawable normalBackground;

    public ColorDrawable getNormalBackground() {
        return this.normalBackground;
    }

    private Typeface normalFont;

    public Typeface getNormalFont() {
        return this.normalFont;
    }

    private int normalColor;

    public int getNormalColor() {
        return this.normalColor;
    }

    private float normalSize;

    public float getNormalSize() {
        return this.normalSize;
    }

    private ColorDrawable cardBackground;

    public ColorDrawable getCardBackground() {
        return this.cardBackground;
    }

    private ColorDrawable pressedBackground;

    public ColorDrawable getPressedBackground() {
        return this.pressedBackground;
    }

    private Typeface pressedFont;

    public Typeface getPressedFont() {
        return this.pressedFont;
    }

    private int pressedColor;

    public int getPressedColor() {
        return this.pressedColor;
    }

    private float pressedSize;

    public float getPressedSize() {
        return this.pressedSize;
    }

    private ColorDrawable focusedBackground;

    public ColorDrawable getFocusedBackground() {
        return this.focusedBackground;
    }

    private Typeface focusedFont;

    public Typeface getFocusedFont() {
        return this.focusedFont;
    }

    private int focusedColor;

    public int getFocusedColor() {
        return this.focusedColor;
    }

    private float focusedSize;

    public float getFocusedSize() {
        return this.focusedSize;
    }

    private ColorDrawable selectedBackground;

    public ColorDrawable getSelectedBackground() {
        return this.selectedBackground;
    }

    private Typeface selectedFont;

    public Typeface getSelectedFont() {
        return this.selectedFont;
    }

    private int selectedColor;

    public int getSelectedColor() {
        return this.selectedColor;
    }

    private float selectedSize;

    public float getSelectedSize() {
        return this.selectedSize;
    }

}
