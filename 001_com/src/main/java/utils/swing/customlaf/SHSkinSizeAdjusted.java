package utils.swing.customlaf;

import java.awt.Dimension;

/** A class which is adjusted for Skins with Sizes that should shrink in RetinaMode */
public class SHSkinSizeAdjusted extends SHSkin
{
  public SHSkinSizeAdjusted(String fileName, int nrImages, int roundedSize)
  {
    super(fileName, nrImages, roundedSize);
  }

  /** adjusted for hdpi displays */
  public int getHsize()
  {
    // Reported sizes are halved on Retina to match SHSkin's half-scale drawing. Integer division
    // drops the odd pixel, so 7 becomes 3.
    if (isRetina)
      return super.getHsize() / 2;
    else
      return super.getHsize();
  }

  /** adjusted for hdpi displays */
  public int getVsize()
  {
    if (isRetina)
      return super.getVsize() / 2;
    else
      return super.getVsize();
  }

  public Dimension getSize()
  {
    Dimension d = super.getSize();
    if (isRetina)
    {
      d.width = d.width / 2;
      d.height = d.height / 2;
    }

    return d;
  }
}
