package com.dortevia.sdk.managers;

/** Keeps the variation that was last applied from the debug dialogs or the socket. */
public class VariationApplier {
    private static final VariationApplier INSTANCE = new VariationApplier();

    public static VariationApplier getInstance() {
        return INSTANCE;
    }

    private String appliedVariation;

    private VariationApplier() {}

    public void apply(String variation) {
        appliedVariation = variation;
    }
}
