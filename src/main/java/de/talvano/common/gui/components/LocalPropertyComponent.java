/*
 * Binds one stored property to a labeled Swing input whose widget depends on a code from Type.
 * Subclasses supply getValue and setValue, which read and write the store by key. The constructor
 * reads the stored value once, falls back to a default, and fills the widget. save turns the
 * widget state back into a string and writes it only when it differs from the last known value.
 * reload pulls the stored value back into the widget. Callers place the label, the value field and
 * the optional help button in their own layout.
 */
package de.talvano.common.gui.components;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.NetUtils;
import de.talvano.common.Stuff;
import de.talvano.common.secure.StringEncrypter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.Document;

public abstract class LocalPropertyComponent {

 /**
  * Integer codes passed as uiType; each one picks which single widget field is created and used.
  */
 public static final class Type {
  private Type() {
   // no instance
  }

  // simple text field for a string value
  public static final int TEXT = 1;
  // password field in UI, stored encrypted
  public static final int PASSWORD = 2;
  // checkbox (boolean) for selection
  public static final int CHECKBOX = 3;
  // number with spinner for range, increment spinner (and text field)
  public static final int NUMBER = 4;
  // number only (without spinner), inserting other chars than digits is prohibited
  public static final int NUMBER_NO_SPINNER = 5;
  // dropdown - need to set list of elements in constructor
  public static final int COMBOBOX = 6;
 }

 private JLabel keyLabel;
 private JComponent valueField;
 private JTextField textField;
 private JTextField numberTextField;
 private JPasswordField passField;
 private JCheckBox checkBox;
 private JSpinner numberSpinner;
 private JComboBox<String> comboBox;
 private JButton helpBut;
 private NetUtils.PreOpenConnectionModifier saveListener;
 /**
  * Fixed at construction; save and reload switch on it, and they only touch the widget field
  * created for this code.
  */
 private final int uiType;
 private String propertyKey;
 /**
  * The last value read from or written to the store; save writes only when the new value differs
  * from it.
  */
 private String oldValue;

 /**
  * Delegates with a null help topic, so getHelpButton returns null for components built this way.
  */
 protected LocalPropertyComponent(String propertyKey, String propertyName, int uiType) {
  this(propertyKey, propertyName, uiType, null);
 }

 private LocalPropertyComponent(String propertyKey, String propertyName, int uiType, String helpTopicName) {
  // No parameters, default or save listener are passed, and the help topic is null, so helpBut
  // stays null.
  this(propertyKey, propertyName, null, null, uiType, null, "hilfe.png", null);
 }

 protected LocalPropertyComponent(String propertyKey, String propertyName, String[] parameters, String
   defaultValue, int type, String htmlHelpTopic, String helpButtonText, NetUtils.PreOpenConnectionModifier saveListener) {
  keyLabel = new JLabel("");
  uiType = type;
  this.propertyKey = propertyKey;
  this.saveListener = saveListener;
  keyLabel.setText(propertyName);
  // For every type, the stored value takes precedence over defaultValue.
  String propVal = getValue(propertyKey);
  switch (uiType) {
   case Type.TEXT: {
    textField = new JTextField(20);
    textField.setText(propVal != null ? propVal : defaultValue);
    valueField = textField;
   }
   break;
   case Type.NUMBER_NO_SPINNER: {
    numberTextField = new JTextField(5) {
     @Override
     protected final Document createDefaultModel() {
      Document theModel =  super.createDefaultModel();
      return GuiUtils.addOnlyDigitsListener(theModel, false);
     }
    };
    numberTextField.setText(propVal != null ? propVal : defaultValue);
    valueField = numberTextField;
   }
   break;
   case Type.PASSWORD: {
    passField = new JPasswordField(20);
    String val = null;
    // A stored password is kept encrypted and is decrypted for display. A blank stored value falls
    // back to defaultValue, which is decrypted as well and so must be given in encrypted form.
    if(!Stuff.isEmptyString(propVal, true)) {
    val = StringEncrypter.decrypt(propVal);
    } else if (!Stuff.isEmptyString(defaultValue, true)) {
     val = StringEncrypter.decrypt(defaultValue);
    }
    passField.setText(val);
    valueField = passField;
   }
   break;
   case Type.CHECKBOX: {
    checkBox = new JCheckBox("", false);
    boolean value = false;
    if (propVal != null) {
     value = Boolean.valueOf(propVal);
    } else if (defaultValue != null) {
     value = Boolean.valueOf(defaultValue);
    }
    checkBox.setSelected(value);
    valueField = checkBox;
    break;
   }
   case Type.NUMBER: {
    // NUMBER reads the minimum, maximum and step from parameters[0..2]. For example, parameters
    // {"0","100","5"}, default "10" and stored "35" give a spinner that starts at 35 and moves in
    // steps of 5. SpinnerNumberModel throws IllegalArgumentException if the default lies outside
    // the minimum and maximum.
    int defaultNumber = Stuff.extractNumber(defaultValue);
    int minVal = Stuff.extractNumber(parameters[0]);
    int maxVal = Stuff.extractNumber(parameters[1]);
    int stepSize = Stuff.extractNumber(parameters[2]);
    SpinnerNumberModel spinnerNumberModel = new SpinnerNumberModel(defaultNumber, minVal, maxVal, stepSize);
    numberSpinner = new JSpinner(spinnerNumberModel);
    int propValNumber = Stuff.extractNumber(propVal != null ? propVal : defaultValue);
    numberSpinner.setValue(propValNumber);
    valueField = numberSpinner;
    break;
   }
   case Type.COMBOBOX: {
    comboBox = new JComboBox<>();
    // For COMBOBOX the parameters are the options. A stored value that is not among them does not
    // change the selection, because the combo box is not editable.
    for (String option : parameters) {
     comboBox.addItem(option);
    }
    comboBox.setSelectedItem(propVal != null ? propVal : defaultValue);
    valueField = comboBox;
    break;
   }
  }
  // With nothing stored, oldValue stays null, so the first save compares against null.
  if(propVal != null) {
   oldValue = propVal;
  }
  if (htmlHelpTopic == null) {
   helpBut = null;
  } else {
   helpBut = GuiUtils.createHelpButton(Intl.intl("generic.help"), htmlHelpTopic, helpButtonText);
  }
 }

 /**
  * Called with the property key, it returns the stored string, or null when nothing is stored.
  */
 public abstract String getValue(String theVal);


 public abstract void setValue(String theKey, String theVal);

 /**
  * A blank password is stored as an empty string rather than encrypted. Any other password is
  * encrypted before the comparison, so oldValue holds the encrypted form.
  */
 public final void save(boolean showValue) {
  String valueToStore = "";
  switch (uiType) {
   case Type.TEXT:
    valueToStore = textField.getText();
    break;
   case Type.NUMBER_NO_SPINNER:
    valueToStore = numberTextField.getText();
    break;
   case Type.PASSWORD: {
    char[] pw = passField.getPassword();
    if (pw != null) {
     String plain = new String(pw);
     if (!plain.trim().isEmpty()) {
      valueToStore = StringEncrypter.encrypt(plain);
     }
    }
   }
   break;
   case Type.CHECKBOX:
    valueToStore = String.valueOf(this.checkBox.isSelected());
    break;
   case Type.NUMBER:
    valueToStore = numberSpinner.getValue().toString();
    break;
   case Type.COMBOBOX:
    valueToStore = comboBox.getSelectedItem().toString();
    break;
  }
  // If nothing changed, nothing is written, which avoids needless store writes on every save.
  if (!Intl.equals(valueToStore, oldValue)) {
   oldValue = valueToStore;
   setValue(propertyKey, valueToStore);
  }
 }

 public final JLabel getKeyLabel() {
  return keyLabel;
 }

 public final JComponent getValueField() {
  return valueField;
 }


 public final JComponent getHelpButton() {
  return helpBut;
 }

 /**
  * gets actual value from store and sets it here
  */
 public final void reload() {
  String newVal = getValue(propertyKey);
  switch (uiType) {
   case Type.TEXT:
    if (newVal != null) {
     textField.setText(newVal);
    }
    break;
   case Type.NUMBER_NO_SPINNER:
    if (newVal != null) {
     numberTextField.setText(newVal);
    }
    break;
   case Type.PASSWORD: {
    if(!Stuff.isEmptyString(newVal, true)) {
     String pwFromPref = StringEncrypter.decrypt(newVal);
     passField.setText(pwFromPref);
    }
   }
   break;
   case Type.CHECKBOX:
    if (newVal != null) {
     checkBox.setSelected(Boolean.valueOf(newVal));
    }
    break;
   case Type.NUMBER:
    if (newVal != null) {
     numberSpinner.setValue(Stuff.extractNumber(newVal));
    }
    break;
   case Type.COMBOBOX:
    if (newVal != null) {
     comboBox.setSelectedItem(newVal);
    }
  }
  // Updating oldValue here means a save right after reload writes nothing unless the user has
  // edited the widget.
  if(newVal != null) {
   oldValue = newVal;
  }
 }

 /**
  * Wrapping text in html tags makes Swing labels render it as HTML, which allows line breaks and
  * styling. A null argument yields the literal text null inside the tags.
  */
 public static String html(String theText) {
  StringBuilder result = new StringBuilder("<html>");
  result.append(theText);
  result.append("</html>");
  return result.toString();
 }
}
