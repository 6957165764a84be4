package unnamed;

/**
 * Fonts in assets/fonts used by the home and My Creation screens.
 */
public class FontPaths {
    public static final String titleFont = "fonts/DejaVuSerif-Bold.ttf";
    public static final String textFont = "fonts/Roboto-Light.ttf";
}
