/*
 * Stand-in for the Liquid look-and-feel's image loader (com.birosoft.liquid.skin.SecretLoader), which no registry
 * serves. It loads a skin image shipped beside it (com/birosoft/liquid/skin/<name>); the images here are plain
 * placeholders.
 */
package com.birosoft.liquid.skin;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class SecretLoader {

    private static Image loadImage(String fileName) throws IOException {
        try (InputStream in = SecretLoader.class.getResourceAsStream(fileName)) {
            if (in == null) throw new IOException("No skin image " + fileName);
            return ImageIO.read(in);
        }
    }

    static Image load(String fileName) throws IOException {
        return loadImage(fileName);
    }
}
