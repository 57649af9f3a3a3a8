/*
 * Builds a Swing panel for editing an image question: the user picks an image file, sees a
 * clickable preview, sets a display size with a scale slider, or removes the image. Picking a file
 * may first convert it to a temporary PNG. The preview is then set and the slider is reset from
 * the preview's millimetre size. createNewQuestion copies the previewed file into the pool under a
 * new id, unless it is the very file loaded by fillFields, and returns a FredImageQuestion sized
 * in millimetres. Registered listeners hear of each user change: removing, choosing, or leaving
 * the slider.
 */
package de.talvano.fred.gui;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.MimeTypes;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.ImagePreview;
import de.talvano.common.gui.ImageScaleSlider;
import de.talvano.common.gui.ModelEditorListener;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredImageQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public final class ImageQuestionEditor
{

   private static final Logger      LOG          = Logger.getLogger(FredPool.class);

   private static final Dimension   PREVIEW_SIZE = new Dimension(150, 80);

   /**
    * Notified in registration order after the image is removed, after a file is picked and
    * converted, and when the slider loses focus.
    */
   private List<ModelEditorListener> listeners = new LinkedList<ModelEditorListener>();

   private ImagePreview             preview      = new ImagePreview(PREVIEW_SIZE);
   /**
    * Pool file id of the image loaded by fillFields, or -1 when there is none; createNewQuestion
    * reuses it while the preview still shows that file, and otherwise draws a new one.
    */
   private int                      fileId;
   /**
    * Stored image loaded by fillFields, null after clear; compared with the previewed file to
    * decide whether a copy into the pool is needed, and opened by the preview dialog.
    */
   private File                     imageFile;
   private ImageScaleSlider         slider;

   /**
    * Package-visible root panel holding the preview, slider, slider label and both buttons.
    */
   JPanel content = new JPanel(new GridBagLayout());

   public ImageQuestionEditor()
   {

      GridBagConstraints gridConstraints;

      slider = new ImageScaleSlider(false);

      JButton removeImage = new JButton("Bild entfernen");
      removeImage.addActionListener(new ActionListener()
      {
         @Override
         public final void actionPerformed(ActionEvent e)
         {
            // Only the preview is cleared, so hasImage becomes false and createNewQuestion returns
            // null.
            setPreviewFile(null);

            for (ModelEditorListener listener : listeners)
               listener.editorDataChanged();
         }
      });

      preview.addMouseListener(new MouseAdapter()
      {

         @Override
         public final void mouseClicked(MouseEvent e)
         {
            // Guards the dialog, which reads imageFile's path when it is built.
            if (imageFile != null)
               ActionRunner.execute(new PreviewImageDialog());
         }

      });

      // Open-file locator; only its button is placed in the panel, and the listener below runs
      // after the user has picked a file.
      final GenericFileLocator fileLoc = new FredFileLocator(GenericFileLocator.FileLocatorType.OPEN_FILE, null, "");
      fileLoc.setButtonText("Bilddatei wählen...");

      fileLoc.setPostSelectActionListener(new ActionListener()
      {

         @Override
         public final void actionPerformed(ActionEvent e)
         {
            File file = new File(fileLoc.getFilename());

            // Stays the chosen file unless it has to be converted, in which case it becomes a
            // temporary PNG.
            File outFile = file;

            // Non-image files are rejected before reading, so the preview stays as it was and no
            // listener fires.
            if (!MimeTypes.isImage(file))
            {
               GuiUtils.showErrorPopup("Ausgewählte Datei ist keine Bilddatei:" + file.getAbsolutePath()
                     + ". Bitte wählen Sie eine Bilddatei aus (JPG, GIF oder PNG)");
               return;
            }

            try
            {
               // Decoded to check its pixel size; a file within 1200 by 1200 that is not a GIF is
               // then used as it is.
               BufferedImage bi = ImageIO.read(file);

               boolean tooBigWidth = bi.getWidth() > 1200;

               boolean tooBigHeight = bi.getHeight() > 1200;

               // Example: 2400x900 exceeds the width limit and is scaled, while exactly 1200x1200
               // is not.
               boolean needsScale = tooBigWidth || tooBigHeight;

               // oversized images and GIFs are stored as PNG
               boolean justConvert = needsScale || MimeTypes.isGif(file);

               if (justConvert)
               {
                  // Named after the source's base name with a png suffix, so the later pool copy
                  // and the mime lookup in createNewQuestion both see png.
                  outFile = File.createTempFile(GenericFileLocator.getBasename(file), ".png");

                  BufferedImage outImage = bi;

                  if (needsScale)
                  {
                     // Keeps the aspect ratio, so 2400x900 becomes 1200x450.
                     Dimension scaled = scaleDownToBound(new Dimension(bi.getWidth(), bi.getHeight()),
                           new Dimension(1200, 1200));
                     outImage = Stuff.getScaledImage(bi, scaled.width, scaled.height);
                  }

                  Stuff.writeImage(outImage, "png", outFile);

                  // Releases the decoded images once the PNG has been written.
                  outImage.flush();
                  bi.flush();
               }
            }
            catch (IOException e1)
            {
               // On a read or write failure the error is reported, the preview keeps its previous
               // file and no listener is notified.
               ExceptionCollector.errorOccured("Konnte Bilddatei nicht konvertieren.", e1, false, null, getClass());
               return;
            }

            setPreviewFile(outFile);

            // Resets the slider to the preview's natural size, with millimetres divided by 10 to
            // give centimetres.
            slider.setup(preview.getMmWidth() / 10f, preview.getMmHeight() / 10f);

            for (ModelEditorListener listener : listeners)
               listener.editorDataChanged();
         }

      });

      slider.getSlider().setPreferredSize(new Dimension(220, 20));
      // Slider changes are reported only when it loses focus, not on every movement.
      slider.getSlider().addFocusListener(new FocusListener()
      {

         @Override
         public final void focusLost(FocusEvent e)
         {
            for (ModelEditorListener listener : listeners)
               listener.editorDataChanged();
         }

         @Override
         public final void focusGained(FocusEvent e)
         {
            // nothing to do here
         }
      });

      // The preview spans three rows on the left; the slider fills the rest of the first row, the
      // label and file button share the second, and the remove button sits alone on the third.
      gridConstraints = new GridBagConstraints();

      gridConstraints.gridheight = 3;
      gridConstraints.fill = GridBagConstraints.HORIZONTAL;
      gridConstraints.anchor = GridBagConstraints.EAST;

      content.add(preview, gridConstraints);

      gridConstraints.anchor = GridBagConstraints.WEST;
      gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridConstraints.gridheight = 1;
      gridConstraints.weightx = 2d;
      content.add(slider.getSlider(), gridConstraints);

      gridConstraints.gridwidth = GridBagConstraints.RELATIVE;
      gridConstraints.weightx = 2d;
      gridConstraints.fill = GridBagConstraints.HORIZONTAL;
      content.add(slider.getLabel(), gridConstraints);

      gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
      gridConstraints.fill = GridBagConstraints.NONE;
      gridConstraints.anchor = GridBagConstraints.EAST;
      content.add(fileLoc.getButton(), gridConstraints);
      content.add(removeImage, gridConstraints);

      // No stored image yet.
      fileId = -1;
   }

   public final FredQuestion createNewQuestion(FredPool pool)
   {
      // The previewed file, not imageFile, decides whether there is anything to save.
      File imageSource = preview.getFile();

      if (imageSource == null)
         return null;

      double[] sizes;

      // Slider centimetres times 10 give millimetres, which are rounded below; 4.26 cm becomes
      // 42.6 and then 43.
      sizes = new double[]
      {slider.getWidthCm() * 10f, slider.getHeightCm() * 10f };

      // A new or replaced image is copied into the pool under a freshly drawn id, while an
      // unchanged stored image keeps its fileId. If the copy fails, the error is reported and
      // logged, and the question is still built with the new id.
      if (!imageSource.equals(imageFile))
      {
         fileId = pool.nextImageFileId();
         try
         {
            FredMain.createNewImageFile(imageSource, fileId, GenericFileLocator.getExtension(imageSource));
         }
         catch (IOException e)
         {
            ExceptionCollector.errorOccured("Die Datei konnte nicht kopiert werden", e, true, null, getClass());
            LOG.error("Die Datei konnte nicht kopiert werden", e);
         }
      }

      // The mime type comes from the source file's extension, e.g. png for a converted temporary
      // file.
      return new FredImageQuestion(MimeTypes.findImageTypeForExtension(GenericFileLocator.getExtension(imageSource)),
            (int) Math.round(sizes[0]), (int) Math.round(sizes[1]), fileId);
   }

   /**
    * clear runs first, so a null question leaves an empty editor; any other question is cast to
    * FredImageQuestion.
    */
   final void fillFields(FredQuestion question)
   {
      clear();

      if (question == null)
         return;

      FredImageQuestion imageQuestion = (FredImageQuestion) question;

      fileId = imageQuestion.getFileId();

      String extension = MimeTypes.extensionForMime(imageQuestion.getMimetype());

      // This file becomes both imageFile and the preview, so createNewQuestion finds them equal
      // and keeps the existing fileId.
      imageFile = FredMain.getImageFile(fileId, extension);

      setPreviewFile(imageFile);

      // Stored sizes are millimetres and the slider works in centimetres, so 420 mm becomes 42.0.
      slider.setup(imageQuestion.getWidthMm() / 10f, imageQuestion.getHeightMm() / 10f);
   }

   /**
    * Drops the preview, the loaded image and its id, and resets the slider, without notifying
    * listeners.
    */
   public final void clear()
   {
      setPreviewFile(null);
      imageFile = null;
      fileId = -1;

      slider.clear();
   }

   /**
    * Keeps the tooltip and hand cursor in step with whether a file is shown.
    */
   private void setPreviewFile(File file)
   {
      preview.setFile(file);

      if (file != null)
      {
         preview.setToolTipText("Bildvorschau");
         preview.setCursor(GuiUtils.CURSOR_HAND);
      }
      else
      {
         preview.setToolTipText("");
         preview.setCursor(GuiUtils.CURSOR_DEFAULT);
      }
   }

   public final boolean hasImage()
   {
      if (preview.getFile() != null)
         return true;
      else
         return false;
   }

   /**
    * Modal, scrollable dialog that shows imageFile at full size; it offers no cancel action, and a
    * click on the image closes it.
    */
   final class PreviewImageDialog extends AbstractDialog
   {
      private ImageIcon icon;

      private PreviewImageDialog() throws HeadlessException
      {
         super("Bildvorschau", WindowsRegistry.getFrame(), true);
         icon = new ImageIcon(imageFile.getAbsolutePath());
         init();

         enableHorizontalScrolling(true);
         enableVerticalScrolling(true);
      }

      @Override
      protected final boolean submitDialog()
      {
         // There is nothing to save, so submitting always succeeds.
         return true;
      }

      @Override
      protected final boolean allowCancel()
      {
         return false;
      }

      @Override
      protected final JComponent createContent()
      {
         DrawImagePanel imagePanel = new DrawImagePanel(icon);

         imagePanel.addMouseListener(new MouseAdapter()
         {
            @Override
            public final void mouseClicked(MouseEvent e)
            {
               // Any click on the image closes the dialog.
               cancelDialog();
            }
         });

         return imagePanel;
      }

      @Override
      protected final void resetFields()
      {
         // nothing to do here

      }

   }

   /**
    * Panel sized to the icon's own width and height, so the dialog's scrolling can reach the whole
    * image.
    */
   final class DrawImagePanel extends JPanel
   {
      private ImageIcon icon;

      private DrawImagePanel(ImageIcon icon)
      {
         this.icon = icon;
         setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
      }

      @Override
      public final void paintComponent(Graphics g)
      {
         super.paintComponent(g);
         // Paints the background first, then the image unscaled at the top-left corner.
         icon.paintIcon(this, g, 0, 0);
      }

   }

   /**
    * Shrinks a size to fit inside a box while keeping its aspect ratio; sizes already inside are
    * returned unchanged. Width is fitted first, then the resulting height, and fractions are
    * floored. With a 1200x1200 box, 3000x2000 becomes 1200x800, and 1000x3000 passes the width
    * test and then becomes 400x1200.
    */
   public static Dimension scaleDownToBound(Dimension imageSize, Dimension boundBox)
   {
      double width = imageSize.width;
      double height = imageSize.height;
      double sizeFactor;

      if (imageSize.width > boundBox.width)
      {
         sizeFactor = (double) imageSize.width / (double) boundBox.width;
         width = imageSize.width / sizeFactor;
         height = imageSize.height / sizeFactor;
      }

      // Tests the height after any width fit, so that both limits hold at the end.
      if (height > boundBox.height)
      {
         sizeFactor = height / boundBox.height;
         width = width / sizeFactor;
         height = height / sizeFactor;
      }

      return new Dimension((int) Math.floor(width), (int) Math.floor(height));

   }

   /**
    * Listeners can only be added, since there is no remove method.
    */
   public final void addDataChangedListener(ModelEditorListener listener)
   {
      listeners.add(listener);
   }
}
