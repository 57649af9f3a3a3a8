/*
 * Swing component that shows a scaled thumbnail of an image file, usable as a file chooser
 * accessory since it reacts to directory and selection changes. setFile or a property change
 * stores the file; loadImage reads it, scales it to fit the component's fixed size minus a margin,
 * and keeps the original pixel size for the millimeter getters. When no thumbnail exists, painting
 * retries the load and otherwise draws a localized placeholder text. A disabled component gets a
 * translucent grey overlay on the image.
 */
package de.talvano.common.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.MimeTypes;
import de.talvano.common.Stuff;
import de.talvano.common.actions.StatusCollector;
import de.talvano.common.images.ImageLoader;
import de.talvano.common.pdf.PdfUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ImagePreview extends JComponent implements PropertyChangeListener {

    private static final Logger LOG = Logger.getLogger(ImagePreview.class);

    /**
     * Pixel size of the last loaded original image; the millimeter getters read these and they
     * keep the old values when loading fails.
     */
    private int pixelW;
    private int pixelH;

    private ImageIcon thumbnail;
    private File file;
    private JScrollPane scrollPane = null;

    /** show the image scaled to the maximum size */
    private boolean autoscale = true;

    /** define a preferred size for this preview component */
    private boolean usePreferredSize = true;

    /** place a scaled image centered. Otherwise top/left is used */
    private boolean centered = true;

    /** fill the background white before painting */
    private boolean printCanvas = false;

    private int scaledW;
    private int scaledH;

    public ImagePreview(Dimension maxSize) {
        this(maxSize, null, true, false, true, true);
    }

    private ImagePreview(Dimension maxSize, JScrollPane scrollPane, boolean autoscale, boolean printCanvas,
            boolean usePreferredSize, boolean centered) {

        // The given size is fixed as preferred, minimum and maximum, and loadImage scales against
        // the preferred size.
        setPreferredSize(maxSize);
        setMinimumSize(maxSize);
        setMaximumSize(maxSize);

        this.autoscale = true;
        this.printCanvas = false;

    }

    public final void setFile(File file) {

        if (LOG.isDebugEnabled()) {

            LOG.debug(new StringBuilder("Setting image file: ").append(file).toString());
        }

        // A file that is not a pure Java image is rejected and the previously shown file stays;
        // null is accepted and clears the thumbnail.
        if (file != null && !MimeTypes.isPureJavaImage(file)) {
            LOG.error(new StringBuilder("No such mimetype allowed: ").append(file.getAbsolutePath()).toString());
            return;
        }

        this.file = file;
        loadImage();
        repaint();
        if (scrollPane != null && scrollPane.getViewport() != null) {
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
    }

    public final File getFile() {
        return this.file;
    }

    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    /**
     * This method loads, rescales and sets the image
     */
    public final void loadImage() {

        // Any other file, including null, only clears the thumbnail, and painting then shows the
        // placeholder.
        if (this.file != null && MimeTypes.isPureJavaImage(this.file)) {

            Cursor cu = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            BufferedImage img = ImageLoader.getImage(this.file);

            // On a failed read the file is dropped as well, so painting does not retry the same
            // file.
            if (img == null) {
                LOG.error("Could not read image");
                StatusCollector.receiveError(Intl.intl("imagepreview.er.unsupported.image.type"));
                this.file = null;
                this.thumbnail = null;
                setCursor(cu);
                return;
            }

            Dimension maxSize;
            if (usePreferredSize) {
                maxSize = getPreferredSize();
            } else if (autoscale && scrollPane != null) {
                maxSize = scrollPane.getSize();
            } else {
                maxSize = getSize();
            }

            // A 5-pixel margin on each side is reserved, matching the minimum offset used in
            // paintComponent.
            double maxW = maxSize.getWidth() - 10;
            double maxH = maxSize.getHeight() - 10;

            this.pixelW = img.getWidth();
            double wRel = maxW / this.pixelW;
            // dont stretch too much
            if (wRel > 1.4142) {
                maxW = this.pixelW * 1.4142;
            }

            this.pixelH = img.getHeight();
            double hRel = maxH / this.pixelH;
            if (hRel > 1.4142) {
                maxH = this.pixelH * 1.4142;
            }

            int w, h;
            if (!autoscale) {
                w = (int) maxW;
                h = (int) maxH;
            } else {
                // The smaller ratio decides the fit. Example: a 410x310 preferred size gives
                // 400x300; an 800x400 image has wRel 0.5 and hRel 0.75, so the width limits, w
                // becomes 400 and h is passed as -1.
                if (wRel > hRel) {
                    // height limits the scaling
                    w = -1;
                    h = (int) maxH;
                } else {
                    // width limits the scaling
                    w = (int) maxW;
                    h = -1;
                }
            }

            this.thumbnail = new ImageIcon(Stuff.getScaledImage(img, w, h));

            // hugeImage not needed anymore
            img.flush();
            this.scaledW = this.thumbnail.getIconWidth();
            this.scaledH = this.thumbnail.getIconHeight();

            setCursor(cu);

        } else {
            this.thumbnail = null;
        }
    }

    /**
     * Reacts on a directory change or a file selection, if it was triggered from a
     * {@link JFileChooser} or another component using the same properties.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {

        boolean update = false;
        String prop = e.getPropertyName();
        // A directory change clears the file, so the preview goes blank until a new file is
        // selected.
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
            // update this preview to null image and file
            this.file = null;
            update = true;
        } else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            this.file = (File) e.getNewValue();
            update = true;
        }

        if (update) {

            this.thumbnail = null;

            // When not showing, loading is left to the next paint, which loads because the
            // thumbnail is now null.
            if (isShowing()) {
                loadImage();
                repaint();
            }
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        int w = getWidth();
        int h = getHeight();

        if (this.printCanvas) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
        }

        if (this.thumbnail == null) {
            loadImage();
        }
        if (this.thumbnail == null) {
            String text = Intl.intl("imagepreview.no.image");
            int strW = g.getFontMetrics().stringWidth(text);
            int strH = g.getFontMetrics().getHeight();
            // The placeholder is centered from its measured string width and line height.
            int textX = (w - strW) / 2;
            int textY = (h - strH) / 2;
            GuiUtils.antiAliasHints(g);
            g.drawString(text, textX, textY);
            return;
        }

        int left = 0;
        int top = 0;
        if (this.centered) {
            left = (w - this.thumbnail.getIconWidth()) / 2;
            top = (h - this.thumbnail.getIconHeight()) / 2;
        }

        // The image keeps at least 5 pixels from the top and left edges, even if centering would
        // place it closer.
        if (top < 5) {
            top = 5;
        }
        if (left < 5) {
            left = 5;
        }

        this.thumbnail.paintIcon(this, g, left, top);

        if (!this.isEnabled()) {
            g.setColor(new Color(100, 100, 100, 50));
            g.fillRect(left, top, this.thumbnail.getIconWidth(), this.thumbnail.getIconHeight());
        }
    }

    /** @return the height of the image in millimeters assuming 72 dpi */
    public final int getMmHeight() {
        // Pixels are read as points at 72 per inch, so 720 pixels give 10 inches, converted to
        // centimeters and then times 10 for millimeters.
        return (int) (PdfUtils.inchToCm(this.pixelH / 72.0F) * 10.0F);
    }

    /** @return the width of the image in millimeters assuming 72 dpi */
    public final int getMmWidth() {
        return (int) (PdfUtils.inchToCm(this.pixelW / 72.0F) * 10.0F);
    }
}
