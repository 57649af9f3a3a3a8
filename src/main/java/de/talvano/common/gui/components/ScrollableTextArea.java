/*
 * Builds a read-only or editable word-wrapping text area inside a bordered scroll pane, with a
 * preferred size picked from the text's length. Callers add the result of getScroller to their
 * layout and use getTextArea to read or change the text.
 */
package de.talvano.common.gui.components;

import de.talvano.common.GuiUtils;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

public final class ScrollableTextArea {

 private JTextArea textArea;
 private JScrollPane scroller;

 public ScrollableTextArea(String text, boolean editable) {
  this(text, null, editable);
 }

 /**
  * The preferredSize argument is not used; the size always comes from the text length. The text
  * must not be null.
  */
 private ScrollableTextArea(String text, Dimension preferredSize, boolean editable) {
  textArea = new JTextArea(text);
  textArea.setFont(GuiUtils.FONT_DEFAULT);
  textArea.setLineWrap(true);
  textArea.setWrapStyleWord(true);
  textArea.setEditable(editable);
  // A read-only area is not opaque, so it takes on the background of its container.
  textArea.setOpaque(editable);
  scroller = GuiUtils.createScrollPane(textArea);
  Border border = BorderFactory.createLineBorder(new Color(190, 190, 190), 1);
  scroller.setBorder(border);
  // Example: 50 characters give the small size, 150 the middle size, and 300 or more the full
  // size.
  if(text.length() < 100) {
   scroller.setPreferredSize(GuiUtils.TEXTAREA_SIZE_W_SMALL);
  } else if(text.length() >= 100 && text.length() < 300) {
   scroller.setPreferredSize(GuiUtils.TEXTAREA_SIZE_W_MIDDLE);
  } else {
  scroller.setPreferredSize(GuiUtils.TEXTAREA_SIZE_W);
  }
 }

 public final JTextArea getTextArea() {
  return textArea;
 }

 public final JScrollPane getScroller() {
  return scroller;
 }
}
