/*
 * Asks the user for a target file through a glass-pane file chooser and saves a styled document
 * there as HTML or as plain text. The format follows whichever of the two suffix filters reports
 * the higher getLastAcceptRequest value, and HTML wins ties. A missing suffix is appended, an
 * existing file needs confirmation before it is overwritten, and any failure while writing is
 * shown in a message dialog.
 */
package com.syrorio.sdesktop.util;

import com.syrorio.shelp.common.Language;
import com.syrorio.utils.SuffixFileFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.RootPaneContainer;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLEditorKit;

import utils.swing.SafeJFileChooser;
import utils.swing.glassdialog.GlassOptionPane;
import utils.swing.images.ImageLoader;

public class TranscriptSaver
{
  /**
   * A null container returns at once, with no dialog shown.
   */
  public static void saveTranscript(RootPaneContainer comp, StyledDocument doc)
  {
    if (comp == null)
      return;
    JFileChooser fc = new SafeJFileChooser();
    fc.setDialogType(JFileChooser.SAVE_DIALOG);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    SuffixFileFilter htmlfilter = new SuffixFileFilter(
        "HTML transcript", new String[]
        { ".html", ".htm" });
    SuffixFileFilter txtfilter = new SuffixFileFilter(
        "Plain text transcript", new String[]
        { ".txt" });
    // HTML is the preselected filter, and plain text is the alternative.
    fc.setFileFilter(htmlfilter);
    fc.addChoosableFileFilter(txtfilter);

    // A null result skips every later step, so nothing is written.
    File file = GlassOptionPane.showFileChooser(comp,
        Language.DEFLANG.getString("SAVE"),
        fc);
    if (file != null)
    {
      String lcfname = file.getName().toLowerCase();
      // Equal values, for example both 0, select HTML.
      if (htmlfilter.getLastAcceptRequest() >=
          txtfilter.getLastAcceptRequest())
      {
        if (!lcfname.endsWith(".htm") && !lcfname.endsWith(".html"))
          file = new File(file.getAbsolutePath() + ".html");
      }
      else if (!lcfname.endsWith(".txt"))
        file = new File(file.getAbsolutePath() + ".txt");
    }
    // The existence check runs after the suffix is added, so it tests the name that will really be
    // written.
    if (file != null && file.exists())
    {
      // Declining the overwrite sets file to null, which skips the save below.
      if (!GlassOptionPane.showConfirmDialog(comp,
          Language.DEFLANG.getString("OVERWRITE_MSG"),
          Language.DEFLANG.getString("OVERWRITE_TITLE"),
          ImageLoader.getImageIcon("images/48/general/error.png")))
        file = null;
    }
    if (file != null)
    {
      String lcfname = file.getName().toLowerCase();
      try
      {
        if (htmlfilter.getLastAcceptRequest() >=
            txtfilter.getLastAcceptRequest())
        {
          // Save as HTML
          String path = file.getAbsolutePath();
          if (!lcfname.endsWith(".htm") && !lcfname.endsWith(".html"))
            path = path + ".html";
          saveAsHtml(doc, new File(path));
        }
        else
        {
          // Save as TXT
          String path = file.getAbsolutePath();
          if (!lcfname.endsWith(".txt"))
            path = path + ".txt";
          saveAsText(doc, new File(path));
        }
      }
      catch (Exception e)
      {
        // Any exception from either writer lands here, and its message is embedded in the dialog
        // text.
        GlassOptionPane
            .showMessageDialog(
                comp,
                "Sorry, an error occurred while exporting this transcript (" +
                    e.getMessage() + ")",
                "Error Exporting Transcript",
                ImageLoader.getImageIcon("images/48/general/error.png"));
      }
    }
  }

  /**
   * Writes the whole document, from offset 0 to its length, through HTMLEditorKit into a file
   * opened by FileOutputStream, which truncates existing content. Exceptions reach the caller, and
   * the stream is closed in finally.
   */
  @SuppressWarnings("resource")
  public static void saveAsHtml(StyledDocument doc, File file)
      throws Exception
  {
    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try
    {
      HTMLEditorKit kit = new HTMLEditorKit();
      kit.write(out, doc, 0, doc.getLength());
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Same as saveAsHtml, but DefaultEditorKit writes only the document's text, so styling is
   * dropped.
   */
  public static void saveAsText(StyledDocument doc, File file)
      throws Exception
  {
    OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
    try
    {
      DefaultEditorKit kit = new DefaultEditorKit();
      kit.write(out, doc, 0, doc.getLength());
    }
    finally
    {
      out.close();
    }
  }
}
