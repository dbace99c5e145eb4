package com.dortevia.sdk.utils.promises;

/**
 * Work that a DelayedAction runs when it resolves. Subclasses override onComplete and call super.
 */
public class PromiseCallback<T> {
    public void onComplete() {
        // The default has nothing to do.
    }
}
