/*
 * The emoji font request, as its loader.
 */
package emojifont;

public final class FontRequestConfig {
    public final FontRequestLoader loader;

    public FontRequestConfig(FontRequestLoader loader) {
        this.loader = loader;
    }
}
