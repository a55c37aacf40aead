package io.calrivel.global.a;

/**
 * The crop size the ID flow starts with, in px: 2 x 2 in at 300 DPI.
 */
class Defaults {
    static final int[] cropSize = {600, 600};
}
