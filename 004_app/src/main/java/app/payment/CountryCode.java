/*
 * Pairs a country code with its dialling prefix and lazily loads a flag image named after the
 * lowercased code.
 */
package app.payment;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Класс кода страны (флаг и собственно код)
 */
public final class CountryCode {
    private         String countryCode;
    public final    String prefix;
    private         Image  flagImage;

    public CountryCode(String cc, String prefix) {
        this.countryCode = cc;
        this.prefix = prefix;
    }

    public Image getFlag() {
        // A failed load leaves the field null, so the next call tries again and callers may
        // receive null.
        if (flagImage == null) {
            try {
                flagImage = Image.createImage("/countries/" + countryCode.toLowerCase() + ".png");
            } catch (IOException e) {
            }
        }
        return flagImage;
    }
}
