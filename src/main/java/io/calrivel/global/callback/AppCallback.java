package io.calrivel.global.callback;

/**
 * A listener that App keeps in its listeners and callbacks lists.
 */
public interface AppCallback {
}
