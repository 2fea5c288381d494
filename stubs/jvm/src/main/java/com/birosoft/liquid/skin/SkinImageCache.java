/*
 * Stand-in for the Liquid look-and-feel's skin image cache (com.birosoft.liquid.skin.SkinImageCache). One instance
 * serves all skins; an image that can't be loaded is a 1x1 transparent image.
 */
package com.birosoft.liquid.skin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

public class SkinImageCache {

    private static SkinImageCache instance = new SkinImageCache();

    private Map map = new HashMap();

    public static SkinImageCache getInstance() {
        return instance;
    }

    public Image getAutomaticImage(String fileName) {
        Image img = (Image) map.get(fileName);
        if (img == null) {
            try {
                img = SecretLoader.load(fileName);
            } catch (Exception x) {
                System.out.println("[Liquid] " + x.getMessage());
                img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
            map.put(fileName, img);
        }
        return img;
    }
}
