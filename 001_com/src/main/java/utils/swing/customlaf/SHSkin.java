/*
 * Wraps Liquid skin drawing so that on a Retina Mac each draw call halves the graphics scale and
 * doubles every coordinate and size passed on, leaving the drawn area the same logical size. Each
 * override saves the current transform, scales, delegates to the matching Skin method with
 * multiplied arguments and restores the transform in a finally block, so an exception while
 * drawing cannot leave the caller's Graphics scaled. Off Retina the factor stays 1 and calls pass
 * through unchanged.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import utils.ostools.OS;

/** This class adds MacOS Retina support */
public class SHSkin extends Skin
{
  /**
   * Evaluated once when the class loads and shared by every instance and by subclasses in this
   * package.
   */
  static final boolean isRetina = OS.isOSXRetina();

  public SHSkin(String fileName, int nrImages, int ulX, int ulY, int lrX, int lrY)
  {
    super(fileName, nrImages, ulX, ulY, lrX, lrY);
  }

  public SHSkin(String fileName, int nrImages, int roundedSize)
  {
    super(fileName, nrImages, roundedSize);
  }

  public void draw(Graphics g, int index, double x, double y, double sizeX, double sizeY)
  {
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();

    int factor = 1;
    if (isRetina)
    {
      // The halved scale and doubled arguments cancel out in logical units: a 10 by 10 request
      // becomes 20 by 20 at half scale, still covering 10 by 10 logical pixels.
      g2d.scale(0.5, 0.5);
      factor = 2;
    }

    try
    {
      // The cast applies to x and y before multiplying but to the sizes after, so on Retina x =
      // 2.7 becomes 2 * 2 = 4 while sizeX = 2.7 becomes (int) 5.4 = 5.
      super.draw(g, index, (int) x * factor, (int) y * factor, (int) (sizeX * factor), (int) (sizeY * factor));
    }
    finally
    {      
      g2d.setTransform(oldTransform);
    }
  }

  public void draw(Graphics g, int index, int x, int y, int sizeX, int sizeY)
  {
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();

    int factor = 1;
    if (isRetina)
    {
      g2d.scale(0.5, 0.5);
      factor = 2;
    }
    try
    {
      super.draw(g, index, x * factor, y * factor, sizeX * factor, sizeY * factor);
    }
    finally
    {
      g2d.setTransform(oldTransform);
    }
  }

  public void drawCentered(Graphics g, int index, int x, int y, int sizeX, int sizeY)
  {
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();

    int factor = 1;
    if (isRetina)
    {
      g2d.scale(0.5, 0.5);
      factor = 2;
    }
    try
    {
      super.drawCentered(g, index, x * factor, y * factor, sizeX * factor, sizeY * factor);
    }
    finally
    {    
      g2d.setTransform(oldTransform);
    }
  }

  public void drawCentered(Graphics g, int index, int sizeX, int sizeY)
  {
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();

    int factor = 1;
    if (isRetina)
    {
      g2d.scale(0.5, 0.5);
      factor = 2;
    }
    try
    {
      super.drawCentered(g, index, sizeX * factor, sizeY * factor);
    }
    finally
    {
      g2d.setTransform(oldTransform);
    }
  }

  public void draw(Graphics g, int index, int sizeX, int sizeY)
  {
    Graphics2D g2d = (Graphics2D) g;
    AffineTransform oldTransform = g2d.getTransform();

    int factor = 1;
    if (isRetina)
    {
      g2d.scale(0.5, 0.5);
      factor = 2;
    }
    try
    {
      super.draw(g, index, sizeX * factor, sizeY * factor);
    }
    finally
    {
      g2d.setTransform(oldTransform);
    }
  }
}
