/*
 * Carries one skin texture value together with its signature string.
 */
package dev.talviren.globalreplay.replay;

public record SkinTextures(String value, String signature) {
}
