/*
 * Carries the two PIN pad options, a delete button and shuffled digits, as an immutable
 * Serializable value so it can travel in the intent extra that PinPadActivity reads in onCreate.
 */
package com.galvevik.sdk.ui;

import java.io.Serializable;

public class PinPadArgs implements Serializable {
    private final boolean withDelButton;
    private final boolean randomizeNums;

    public PinPadArgs(boolean withDelButton, boolean randomizeNums) {
        this.withDelButton = withDelButton;
        this.randomizeNums = randomizeNums;
    }

    public boolean isWithDelButton() {
        return withDelButton;
    }

    public boolean isRandomizeNums() {
        return randomizeNums;
    }
}
