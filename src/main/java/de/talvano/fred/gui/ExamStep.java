/*
 * Defines the five steps of building an exam, each with a display name, two image resource names
 * and a tooltip. ExamStatusPane creates one button per constant from values(). It uses the first
 * image for an idle button and the second one for a selected or hovered button.
 */
package de.talvano.fred.gui;

/**
 * Main steps for the process of creating exams with fred.
 */
enum ExamStep {
    CHOOSE_EXAM("Prüfung wählen", "fred_subnav_waehlen_unselect.png",
            "fred_subnav_waehlen_select.png",
            "Prüfung als aktive Prüfung auswählen."),

    STRUCTURE("Struktur", "fred_subnav_struktur_unselect.png",
            "fred_subnav_struktur_select.png",
            "Struktur der Prüfung festlegen."),

    PERMUTATIONS("Varianten", "fred_subnav_varianten_unselect.png",
            "fred_subnav_varianten_select.png",
            "Varianten der Prüfung anlegen."),

    PREVIEW("Voransicht", "fred_subnav_voransicht_unselect.png",
            "fred_subnav_voransicht_select.png",
            "Layout der Prüfung einstellen."),

    EXPORT("Export", "fred_subnav_export_unselect.png",
            "fred_subnav_export_select.png", "Prüfung zum Druck exportieren.");

    /**
     * Name to display.
     */
    private String displayName;

    /**
     * Shown as the status button's tooltip.
     */
    private String toolTip;

    /**
     * The name of the image in resource folder.
     */
    private String imageFile;

    /**
     * Despite its name, it is also drawn while the step is selected.
     */
    private String hoverImageFile;

    /**
     * The tooltip comes last in the argument order, although its field is declared second.
     */
    private ExamStep(String displayName, String imageFile,
                     String hoverImageFile, String toolTip) {
        this.displayName = displayName;
        this.imageFile = imageFile;
        this.hoverImageFile = hoverImageFile;
        this.toolTip = toolTip;
    }

    /**
     * @return the displayName
     */
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * @return the imageFile
     */
    public final String getImageFile() {
        return imageFile;
    }

    /**
     * @return the hoverImageFile
     */
    public final String getHoverImageFile() {
        return hoverImageFile;
    }

    /**
     * @return the toolTip
     */
    public final String getToolTip() {
        return toolTip;
    }
}
