package app.payment;

import javax.microedition.lcdui.Image;

/** Icons of providers that have no picture of their own. */
public final class Icons {
    public static final Image defaultIcon = load("/providers/default.png");
    public static final Image hiddenIcon = load("/providers/hidden.png");

    private Icons() {
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
