package de.talvano.common.gui;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;

import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * just functional component containing a label and a slider, which can be used to set an image scale. Please note,
 * that the component only calculates the picture dimensions, it is the responsibility of the using class to
 * apply these parameters to the image.
 * Additionally the scaling is bounded so it can never go below 0.5 cm and above the maximum of 17cm * 22cm.
 */
public final class ImageScaleSlider {
  private static final String NO_PIC_YET = Intl.intl("imageeditor.no.picture.selected");

  /**
   * current image scale in cm.
   */
  private float cmHeight;
  private float cmWidth;
  private DecimalFormat df = new DecimalFormat("0.0");
  private JSlider slider = new JSlider(0, 100, 0);
  private JLabel label = new JLabel();
  /**
   * Set while setup or clear changes the slider range, so values the slider clamps meanwhile do not rescale
   * the stored size.
   */
  private boolean ignoreSliderChange = false;
  /**
   * At least two digits: 5 shows as 05, 150 as 150.
   */
  private DecimalFormat procFormt = new DecimalFormat("00");
  private boolean showPercent = false;

  public ImageScaleSlider(boolean showPercent) {
    slider.setEnabled(false);
    label.setText(NO_PIC_YET);
    slider.addChangeListener(new ChangeListener() {

      public final void stateChanged(ChangeEvent e) {
        // The slider value is a percent of the 17 cm width, e.g. 8.5 cm gives 50. Moving the
        // slider to 60 gives ratio 1.2, so 8.5 x 11 becomes 10.2 x 13.2 and the aspect ratio is
        // kept.
        if (!ignoreSliderChange) {
          // new scale factor
          double ratio = (double) slider.getValue() / calcPercent();

          // apply to current scale
          cmWidth *= ratio;
          cmHeight *= ratio;

          StringBuilder txt = new StringBuilder("");
          if (ImageScaleSlider.this.showPercent) {
            txt.append(Intl.intl("imagescale.in.percentsize", procFormt.format(slider.getValue())));
            txt.append(", ");
          }
          txt.append(Intl.intl("imagescale.in.size", df.format(cmWidth), df.format(cmHeight)));
          label.setText(txt.toString());
        }
      }
    });
  }

  public final JComponent getSlider() {
    return slider;
  }

  public final JComponent getLabel() {
    return label;
  }

  public final void clear() {
    ignoreSliderChange = true;
    slider.setValue(0);
    slider.setMinimum(0);
    slider.setMaximum(100);
    ignoreSliderChange = false;
    slider.setEnabled(false);
    // Shows the empty state again, as after construction.
    label.setText(NO_PIC_YET);

  }

  /**
   * sets up slider and label to allow scaling of image.
   * @param currWidthInCm current image width in cm
   * @param currHeightInCm current image height in cm.
   */
  public final void setup(float currWidthInCm, float currHeightInCm) {
    // store new picture size
    this.cmWidth = currWidthInCm;
    this.cmHeight = currHeightInCm;

    // initialize min max scale in relation to the lower and upper bounds
    ignoreSliderChange = true;

    // force size to be within the following rect: 0.5 <= width <= 17 cm; 0.5 <= height <= 22 cm
    double[] scaledDim = Stuff.scaleToFit(cmWidth, cmHeight, 0.5, 17, 0.5, 22);
    cmWidth = (float) scaledDim[0];
    cmHeight = (float) scaledDim[1];

    int percent = calcPercent();
    // Portrait: the height reaches 22 cm at the maximum and the width 0.5 cm at the minimum.
    // Landscape swaps the roles. For 8.5 x 11 cm: percent 50, max 50 * 22 / 11 = 100, min
    // round(2.94 + 1) = 4. Equal sides keep the previous range.
    if (cmHeight > cmWidth) {
      double max = percent * (22.0 / cmHeight);
      slider.setMaximum((int) Math.round(max));
      double min = percent * (0.5f / cmWidth);
      slider.setMinimum((int) Math.round(min + 1));
    }
    if (cmWidth > cmHeight) {
      double max = percent * (17.0 / cmWidth);
      slider.setMaximum((int) Math.round(max));
      double min = percent * (0.5f / cmHeight);
      slider.setMinimum((int) Math.round(min + 1));
    }

    // Cleared before setValue, so that call runs the listener with ratio 1 and refreshes the label
    // without resizing. No event fires if the value already equals percent.
    ignoreSliderChange = false;
    slider.setValue(percent);
    slider.setEnabled(true);
  }

  /**
   * calculates percent of current image relative to maximum scale size.
   * @return int with percent value (0 <= percent <= 100)
   */
  private int calcPercent() {
    return (int) Math.round((cmWidth / 17.0) * 100.0);
  }

  public final float getWidthCm() {
    // Clamped because rounded slider limits let the size step a little past the bounds.
    return boundedSize(cmWidth, 0.5f, 17);
  }

  public final float getHeightCm() {
    return boundedSize(cmHeight, 0.5f, 22);
  }

  private static float boundedSize(float val, float lower, float upper) {
    if (val < lower) {
      return lower;
    } else if (val > upper) {
      return upper;
    }
    return val;
  }
}
