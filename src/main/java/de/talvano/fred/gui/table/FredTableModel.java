/*
 * Table model base whose column layout is read from and written to the application properties
 * through FredMain, under the column configuration's properties key.
 */
package de.talvano.fred.gui.table;

import de.talvano.common.gui.table.CommonTableModel;
import de.talvano.fred.FredMain;

/**
 * Tabellenmodell, das seine Spalteneinstellungen in den Fred-Einstellungen
 * speichert.
 *
 */
public abstract class FredTableModel<T> extends CommonTableModel<T> {

    protected FredTableModel() {
        // The no-argument constructor passes true to CommonTableModel, and the other constructor
        // passes false.
        super(true);
    }

    protected FredTableModel(boolean multiFred) {
        super(false);
    }

    @Override
    protected final String loadColumnConfigProperty() {
        return FredMain.getProperty(colConf.getPropertiesKey());
    }

    @Override
    protected final void saveColumConfigProperty(String serializedCfg) {
        FredMain.saveProperty(colConf.getPropertiesKey(), serializedCfg);
    }
}
