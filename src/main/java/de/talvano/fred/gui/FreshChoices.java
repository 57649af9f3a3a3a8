/*
 * Lists the choices offered on a fresh installation, each pairing a display name with an HTML help
 * fragment. toString returns the name, so widgets that render values through toString show it, and
 * getHelp wraps the fragment in html tags for display.
 */
package de.talvano.fred.gui;

/**
 * Enumeration of the different possible choices for fresh installation of fred.
 * 
 */
public enum FreshChoices {
  /**
   * Choose demo mode.
   * 
   */
  NEW_DEMO_DATA_DIR("Als Demoversion benutzen, neues Datenverzeichnis angeben",
      "<H2>Demoversion</H2>Mit der Demoversion können Sie die alle Funktionen des Programms ausprobieren."
          + "<br>Einschränkung: der Einsatz für echte Prüfungen ist nicht erlaubt. Darauf wird auch auf den Ausgabedokumenten hingewiesen."
          + "<H2>Was ist das Datenverzeichnis?</H2>"
          + "Fred speichert Ihren Aufgabenpool in einer Datei (fred.data) ab. Darin sind alle Aufgaben, Einstellungen usw. enthalten."
          + "<br>"
          + "Das Datenverzeichnis ist der Ordner auf Ihrem Rechner, in dem diese Datei liegt."),
  /**
   * Registration with stated licence.
   * 
   */
  NEW_REGISTERED_DATA_DIR("Fred Vollversion aktivieren, neues Datenverzeichnis angeben",
      "<H2>Was ist das Datenverzeichnis?</H2>"
          + "Fred speichert Ihren Aufgabenpool in einer Datei (fred.data) ab. Darin sind alle Aufgaben, Einstellungen usw. enthalten."
          + "<br>"
          + "Das Datenverzeichnis ist der Ordner auf Ihrem Rechner, in dem diese Datei liegt."),
  /**
   * Shares its help text with NEW_REGISTERED_DATA_DIR and NEW_DATA_DIR; only the demo choice adds
   * an extra section.
   */
  EXISTING_DATA_DIR("Bestehendes Datenverzeichnis verwenden",
      "<H2>Was ist das Datenverzeichnis?</H2>"
          + "Fred speichert Ihren Aufgabenpool in einer Datei (fred.data) ab. Darin sind alle Aufgaben, Einstellungen usw. enthalten."
          + "<br>"
          + "Das Datenverzeichnis ist der Ordner auf Ihrem Rechner, in dem diese Datei liegt."),
  NEW_DATA_DIR("Neues Datenverzeichnis angeben",
      "<H2>Was ist das Datenverzeichnis?</H2>"
          + "Fred speichert Ihren Aufgabenpool in einer Datei (fred.data) ab. Darin sind alle Aufgaben, Einstellungen usw. enthalten."
          + "<br>"
          + "Das Datenverzeichnis ist der Ordner auf Ihrem Rechner, in dem diese Datei liegt.");

  /**
   * Name of the choice.
   * 
   */
  private String name;

  /**
   * The help text.
   * 
   */
  private String help;

  /**
   * The help fragments contain HTML tags but no html wrapper; getHelp adds the wrapper on each
   * call.
   */
  private FreshChoices(final String name, final String help) {
    this.name = name;
    this.help = help;
  }

  /**
   * Returns the help text of this choice as HTML.
   * 
   * @return The help text wrapped in html tags.
   */
  public final String getHelp() {
    // Swing renders text as HTML only when it starts with an html tag, so this wrapping lets the
    // H2 and br tags take effect.
    return "<html>" + help + "</html>";
  }

  @Override
  public final String toString() {
    // Returns the display name rather than the constant name, so this value cannot be passed to
    // valueOf.
    return name;
  }
}
