/*
 * Enum of two font types, each tied to an integer id that getFont maps back to its constant.
 */
package com.torbetec.android.basis.peak.view;

/**
 * Describes available font types
 */
public enum  FontType {
    CONDENSED(0),
    CONDENSED_BOOK(1);

    static final int TYPE_CONDENSED_BOOK = 1;

    private int fontId;

    private FontType(int fontId) {
        this.fontId = fontId;
    }

    /**
     * Does a linear search over the constants; an id that matches no constant throws
     * IllegalArgumentException.
     */
    public static FontType getFont(int id) {
        for (FontType type : FontType.values()) {
            if (type.fontId == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Illegal font id: " + id);
    }
}
