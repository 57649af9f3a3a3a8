/*
 * A combo box that offers every TextEncoding value, with the default encoding preselected.
 */
package de.talvano.common.gui.components;

import de.talvano.common.TextEncoding;

import javax.swing.JComboBox;

public final class TextEncodingChooser extends JComboBox<TextEncoding> {

 public TextEncodingChooser() {
  super(TextEncoding.values());
  this.setSelectedItem(TextEncoding.defaultEncoding());
 }
}
