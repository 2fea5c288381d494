/*
 * Stand-in for the Liquid look-and-feel's skin (com.birosoft.liquid.skin.Skin): an image holding nrImages
 * sub-images side by side, one per state. draw stretches a sub-image over a rectangle keeping its corners
 * (ulX/ulY at the upper left, lrX/lrY at the lower right, or roundedSize on every side) unscaled; drawCentered
 * draws it unscaled in the middle of the rectangle.
 */
package com.birosoft.liquid.skin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class Skin {

    private final String fileName;
    private final int nrImages;
    private final int ulX, ulY, lrX, lrY;
    private Image image;

    public Skin(String fileName, int nrImages, int ulX, int ulY, int lrX, int lrY) {
        this.fileName = fileName;
        this.nrImages = nrImages;
        this.ulX = ulX;
        this.ulY = ulY;
        this.lrX = lrX;
        this.lrY = lrY;
    }

    public Skin(String fileName, int nrImages, int roundedSize) {
        this(fileName, nrImages, roundedSize, roundedSize, roundedSize, roundedSize);
    }

    public Image getImage() {
        if (image == null) image = SkinImageCache.getInstance().getAutomaticImage(fileName);
        return image;
    }

    public int getHsize() {
        return Math.max(1, getImage().getWidth(null) / nrImages);
    }

    public int getVsize() {
        return Math.max(1, getImage().getHeight(null));
    }

    public Dimension getSize() {
        return new Dimension(getHsize(), getVsize());
    }

    public void draw(Graphics g, int index, int sizeX, int sizeY) {
        draw(g, index, 0, 0, sizeX, sizeY);
    }

    public void draw(Graphics g, int index, int x, int y, int sizeX, int sizeY) {
        Image img = getImage();
        int w = getHsize(), h = getVsize();
        int sx = Math.min(Math.max(index, 0), nrImages - 1) * w;
        int l = Math.min(ulX, sizeX / 2), r = Math.min(lrX, sizeX - l), t = Math.min(ulY, sizeY / 2), b = Math.min(lrY, sizeY - t);
        int[] dx = {x, x + l, x + sizeX - r, x + sizeX};
        int[] dy = {y, y + t, y + sizeY - b, y + sizeY};
        int[] srcX = {sx, sx + Math.min(ulX, w), sx + w - Math.min(lrX, w), sx + w};
        int[] srcY = {0, Math.min(ulY, h), h - Math.min(lrY, h), h};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (dx[i + 1] > dx[i] && dy[j + 1] > dy[j] && srcX[i + 1] > srcX[i] && srcY[j + 1] > srcY[j]) {
                    g.drawImage(img, dx[i], dy[j], dx[i + 1], dy[j + 1], srcX[i], srcY[j], srcX[i + 1], srcY[j + 1], null);
                }
            }
        }
    }

    public void drawCentered(Graphics g, int index, int sizeX, int sizeY) {
        drawCentered(g, index, 0, 0, sizeX, sizeY);
    }

    public void drawCentered(Graphics g, int index, int x, int y, int sizeX, int sizeY) {
        int w = getHsize(), h = getVsize();
        int sx = Math.min(Math.max(index, 0), nrImages - 1) * w;
        int cx = x + (sizeX - w) / 2, cy = y + (sizeY - h) / 2;
        g.drawImage(getImage(), cx, cy, cx + w, cy + h, sx, 0, sx + w, h, null);
    }
}
