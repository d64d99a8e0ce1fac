package model;

/**
 * The screen's size in pixels.
 */
public record ScreenInfo(int width, int height) {
}
