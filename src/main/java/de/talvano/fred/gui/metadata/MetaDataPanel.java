/*
 * Builds and keeps a form of metadata fields for a pool's vignettes. Active specs from the pool
 * are split into editable fields, each shown with a value editor, and non-editable ones, shown as
 * read-only labels and only in Mode.ALL. createComponent must run before fillFields, resetFields
 * or the add button's callback, since they all lay out into the panel it creates. fillFields loads
 * the selected vignettes and shows the value they share, or a default. save and createValues read
 * the editors back. An optional single new property with one value can be entered through a modal
 * dialog and is handed on by save.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.fred.gui.FredDialog;
import de.talvano.fred.gui.RoundedWindow;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeListener;

/**
 * Erzeugt und pflegt die Metadaten
 */
public final class MetaDataPanel implements MetadataValueEditorConfiguration {

	/**
	 * Zugriffsmodus auf den MetaDataPanel
	 *
	 */
	public static final class Mode {

		/**
		 * Es werden nur editierbare Felder angezeigt
		 */
		public static final int ONLY_EDITABLE = 1;

		/**
		 * Es werden alle Felder angezeigt, also auch nicht-editierbare, aber die ohne Funktion
		 */
		public static final int ALL = 2;

	}

	/**
	 * One of the Mode constants; only Mode.ALL lets non-editable specs into fixedFields.
	 */
	private final int mode;

	/**
	 * When true, the slot holding the add button or the pending new property is added as a full
	 * row after the editable fields.
	 */
	private boolean allowNew;

	private final FredPool pool;

	/**
	 * Editierbare Felder
	 */
	private Collection<MetadataSpec> editableFields;

	/**
	 * Nicht-Editierbare Felder
	 */
	private Collection<MetadataSpec> fixedFields;

	/**
	 * key - name, value-String
	 */
	private HashMap<String, String> fixedValues = new HashMap<String, String>();

	/**
	 * Editors by spec key, filled by updateComponent. fillFields, save and createValues look
	 * editors up here, so the rows must have been built for the current editable fields.
	 */
	private HashMap<String, MetadataValueEditor> editors = new HashMap<String, MetadataValueEditor>();

	/**
	 * Vignettes last passed to fillFields. While null, no take boxes are shown.
	 */
	private List<Vignette> curVignettes;

	/**
	 * oneCell is used for the take-box and label cells. consLast ends a row with REMAINDER, so the
	 * next editor or value starts on a new row.
	 */
	private GridBagConstraints oneCell;
	private GridBagConstraints consLast;

    private JPanel keyValuePanel;

	private JPanel newMetadataPanel;

	private JButton addMetaButton;

	/**
	 * Pending new property from the add dialog. A null key means none, and the add button is shown
	 * instead of the info label; only resetFields clears it again.
	 */
	private String newMetaKey;
	private String newMetaValue;

	private JLabel newMetadataInfo;

	/**
	 *
	 * @param pool
	 * @param mode Nutzen {@link Mode}
	 * @param allowNew wenn true, darf eine neue Metadaten-Eigenschaft angelegt werden
	 */
	public MetaDataPanel(FredPool pool, int mode, boolean allowNew) {
		this.mode = mode;
		this.allowNew = allowNew;

		oneCell = new GridBagConstraints();
		oneCell.weightx = 1;
		oneCell.ipadx = 0;
		oneCell.ipady = 0;
		oneCell.insets = new Insets(8, 5, 5, 5);
		oneCell.gridwidth = 1;
		oneCell.anchor = GridBagConstraints.WEST;

		consLast = new GridBagConstraints();
		consLast.weightx = 2;
		consLast.ipadx = 0;
		consLast.ipady = 0;
		consLast.fill = GridBagConstraints.HORIZONTAL;
		consLast.anchor = GridBagConstraints.WEST;
		consLast.insets = new Insets(8, 10, 5, 5);
		consLast.gridwidth = GridBagConstraints.REMAINDER;

		editableFields = new ArrayList<MetadataSpec>();
		fixedFields = new ArrayList<MetadataSpec>();

		newMetadataPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		addMetaButton = new JButton("Neue Eigenschaft hinzufügen");
		addMetaButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// The pool's limit is checked before the dialog opens, so the user gets the error
				// without typing anything.
				if(!pool.allowNewMetaData()) {
					GuiUtils.showErrorPopup("Mehr Eigenschaften können Sie nicht anlegen.\nLöschen Sie ggf. eine ungenutze Eigenschaft.");
					return;
				}

				final AddMetaDataDialog dia = new AddMetaDataDialog("Neue Eigenschaft hinzufügen", WindowsRegistry.getFrame(), true);
				dia.setSubListener(new DialogSubmitListener() {

					@Override
					public void submitted() {
						// The key is trimmed the same way as in the dialog's duplicate check; the
						// value is kept exactly as typed.
						newMetaKey = dia.key.getText().trim();
						newMetaValue = dia.value.getText();
						updateNewMetadataPanel();
					}
				});

				ActionRunner.execute(dia);
			}

		});

		this.pool = pool;

		// Fills the field lists right away, so they are usable before createComponent is called.
		updateMetadatas();
	}

	/**
	 * Swaps the content of the new-property slot between the add button and a label with the
	 * pending key and value, then lays keyValuePanel out again; keyValuePanel must already exist.
	 */
	private void updateNewMetadataPanel() {
		newMetadataPanel.removeAll();

		if(newMetaKey != null) {
			newMetadataInfo = new JLabel("Neue Eigenschaft: " + newMetaKey + ", Wert:" + newMetaValue);
			newMetadataPanel.add(newMetadataInfo);
		} else {
			newMetadataPanel.add(addMetaButton);
		}

		keyValuePanel.validate();
		keyValuePanel.doLayout();
	}

	/**
	 * Rebuilds the field lists from the pool's specs by index and skips inactive ones. Editable
	 * specs always go to editableFields; non-editable ones go to fixedFields only in Mode.ALL.
	 * fixedValues is emptied as well, so only fillFields can fill it again.
	 */
	private void updateMetadatas() {
		editableFields.clear();
		fixedFields.clear();
		fixedValues.clear();

		int cnt = pool.countMetadataSpecs();
		for(int i = 0; i < cnt; i++) {
			MetadataSpec key = pool.getMetadataSpec(i);

			if(! key.isActive()) {
				continue;
			}

			if(key.isValueEditable()) {
				editableFields.add(key);
			} else {

				if(mode == Mode.ALL) {
					fixedFields.add(key);
				}
			}
		}
	}

	/**
	 * Erzeugt die Swing-Komponenten zur Eingabe
	 *
	 * @return JComponent im GridBagLayout
	 */
	public JComponent createComponent() {
        // A fresh panel on each call; the previous one is no longer updated by this object.
        keyValuePanel = new JPanel(new GridBagLayout());

        updateMetadatas();
        updateComponent();

        return keyValuePanel;
	}

	/**
	 * Re-creates every row from scratch. New editors replace the old entries in editors by key, so
	 * earlier input is lost unless fillFields pushes values afterwards. Row order: optional take
	 * box, label and editor for each editable field, then the new-property slot, then the fixed
	 * fields.
	 */
	private void updateComponent() {
		updateNewMetadataPanel();

		keyValuePanel.removeAll();

        for(MetadataSpec metadata:editableFields){

        	MetadataValueEditor editor = metadata.createValueEditor(this);
        	editors.put(metadata.getKey(), editor);

            Box labelBox = Box.createVerticalBox();
           	labelBox.add(editor.getLabelComponent());

        	// Take boxes appear only when more than one vignette is loaded.
        	if(showTakeBox()) {
        		keyValuePanel.add(editor.getTakeBox(), oneCell);
        	}
            keyValuePanel.add(labelBox, oneCell);
            keyValuePanel.add(editor.getEditorComponent(), consLast);
        }

        if(allowNew) {
	        keyValuePanel.add(newMetadataPanel, consLast);
        }

        for(MetadataSpec field:fixedFields){

            Box labelBox = Box.createVerticalBox();
            JLabel val = new JLabel(field.getDisplayName());
            labelBox.add(val);

           	// The value from fillFields is preferred, with the spec's default display as fallback.
           	// A fixed field whose text is null or blank gets no row at all.
           	String sVal = fixedValues.get(field.getKey());
           	if(sVal == null) {
           		sVal = field.getDefaultValueDisplay();
           	}

           	if(sVal != null && sVal.trim().length() > 0) {
	            keyValuePanel.add(labelBox, oneCell);
	            keyValuePanel.add(new JLabel(sVal), consLast);
           	}
        }


	}

	/**
	 * Initialisiert die Texte und Wahlboxen aus den Vignetten
	 * @param vignetten
	 */
	public void fillFields(List<Vignette> vignetten) {
		this.curVignettes = vignetten;

		updateMetadatas();

		for(MetadataSpec field:fixedFields) {
			String val = null;

        	String key = field.getKey();

        	// Without vignettes the spec default is shown; otherwise the value shared by all
        	// vignettes, formatted for display by the spec.
        	if(this.curVignettes == null || this.curVignettes.isEmpty()) {
        		val = field.getDefaultValueDisplay();
        	} else {
        		val = sameMetaValue(key);
        		val = field.getValueForDisplay(val);
        	}

        	fixedValues.put(key, val);
        }

		// The rows are rebuilt before the values are pushed, so the update calls below reach the
		// freshly created editors.
		updateComponent();

		for(MetadataSpec field:editableFields) {
			if(this.curVignettes == null || this.curVignettes.isEmpty()) {
        		editors.get(field.getKey()).update(field.getDefaultValue());
        	} else {
        		// The editor gets the shared value: "" when the vignettes differ, null when none
        		// has a value.
        		editors.get(field.getKey()).update(sameMetaValue(field.getKey()));
        	}
		}

		keyValuePanel.validate();
		keyValuePanel.doLayout();

	}

	/**
	 * nur wenn alle Vignetten den gleichen Metawert haben, wird der zurückgegeben
	 * wenn bei einer Vignette der Wert leer ist, so ist es approximativ (null)
	 * wenn einer abweicht, wird "" zurück gegeben
	 * @param key
	 * @return gemeinsamer Wert, "" bei Abweichung oder null
	 */
	private String sameMetaValue(String key) {
		// Vignettes with a null value are skipped until one has a value. After that, any
		// difference, including a later null, returns "". Examples: [null, "A", "A"] gives "A";
		// ["A", null] gives ""; ["A", "B"] gives ""; all null or an empty list gives null.
		String val = null;

		for(Vignette vig:curVignettes) {
			if(val == null) {
				val = vig.getMetadata(key);
			} else {
				String curVal = vig.getMetadata(key);
				if(! val.equals(curVal)) {
					return "";
				}
			}
		}

		return val;
	}

	/**
	 * Speichert, die geänderten Metadaten in die Vignetten
	 *
	 */
	public void save(FredPool pool) {

		// Only fields whose editor says to take the value and whose text differs from the shared
		// old value are written; an old value of null always counts as changed. Example: vignettes
		// holding "A" and "B" give the old value "", so an editor text of "A" is written to both.
		// The pending new property is passed along even when it is null.
		HashMap<String, String> newData = new HashMap<String, String>();

		for (MetadataSpec field : editableFields) {
			String oldData = sameMetaValue(field.getKey());

			MetadataValueEditor editor = editors.get(field.getKey());
			String newDataText = editor.getValue();
			if (editor.takeValue() && (oldData == null || !oldData.equals(newDataText))) {
				newData.put(field.getKey(), newDataText);
			}
		}

		pool.updateMetadata(curVignettes, newData, newMetaKey, newMetaValue);
	}


	/**
	 * Speichert Metadaten in ein HashMap: key=key, value=value
	 *
	 * @return <code>HashMap</code> mit Daten
	 */
	public HashMap<String, String> createValues() {
		// commit is called on each taken editor before it is read. Unlike save, nothing is
		// compared with vignette values, so every taken field is included.
		HashMap<String, String> meta = new HashMap<String, String>();

		for(MetadataSpec field:editableFields){
        	MetadataValueEditor editor = editors.get(field.getKey());

        	if(!editor.takeValue()) {
        		continue;
        	}

        	editor.commit();
        	meta.put(field.getKey(), editor.getValue());
        }

		return meta;
	}

	/**
	 * Editors created by this panel get no change, caret or item listeners; their values are read
	 * only by save or createValues.
	 */
	@Override
	public ChangeListener createChangeListener() {
		return null;
	}

	@Override
	public CaretListener createCaretListener() {
		return null;
	}

	@Override
	public ItemListener createItemListener() {
		return null;
	}

	@Override
	public boolean ignoreEditable() {
		return false;
	}

	@Override
	public boolean longTextInSmallField() {
		return false;
	}

	@Override
	public boolean allowAddForBoundedStrings() {
		return true;
	}

	/**
	 * Modal input for the name and value of one new property. Its text fields are read by the add
	 * button's submit listener after a successful submit.
	 */
	final class AddMetaDataDialog extends FredDialog {

		JTextField key;
		JTextField value;

		protected AddMetaDataDialog(String title, Frame owner, boolean modal) throws HeadlessException {
			super(title, owner, modal);
			init();
		}

		@Override
		protected RoundedWindow getRoundedWindow() {
			JPanel root = new JPanel(new GridBagLayout());

	        GridBagConstraints cons = new GridBagConstraints();

	        cons.anchor = GridBagConstraints.WEST;
	        cons.insets = new Insets(2, 5, 2, 5);

	        key = new JTextField(20);
	        value = new JTextField(20);

	        // RELATIVE followed by REMAINDER puts each label and its field on one row.
	        cons.gridwidth = GridBagConstraints.RELATIVE;
	        root.add(new JLabel("Name der Eigenschaft:"), cons);
	        cons.gridwidth = GridBagConstraints.REMAINDER;
	        root.add(key, cons);
	        cons.gridwidth = GridBagConstraints.RELATIVE;
	        root.add(new JLabel("Wert:"), cons);
	        cons.gridwidth = GridBagConstraints.REMAINDER;
	        root.add(value, cons);

	        cons.gridwidth = GridBagConstraints.RELATIVE;
	        root.add(new JLabel("Hinweis"), cons);
	        cons.gridwidth = GridBagConstraints.REMAINDER;
	        root.add(new JLabel("Es wird eine neue Aufzählung erzeugt. Weitere siehe Datei->Aufgabeneigenschaften."), cons);

			return new RoundedWindow("Neue Eigenschaft hinzufügen", root, new JLabel(""));
		}

		@Override
		protected void resetFields() {
		}

		@Override
		protected boolean submitDialog() {
			// Rejects the input by returning false, which keeps the dialog open after the error
			// popup. A name must be non-blank, a value must be non-blank, and the name must not
			// already be a pool key.
			String neuerKey = key.getText().trim();

			if(neuerKey.trim().length() == 0) {
				GuiUtils.showErrorPopup("Die Eigenschaft benötigt einen Namen.");
				return false;
			}

			if(value.getText().trim().length() == 0) {
				GuiUtils.showErrorPopup("Die Eigenschaft benötigt einen Wert.");
				return false;
			}

			// The name is trimmed before this lookup, so " x" matches an existing "x".
			if(pool.getMetadataKeys().contains(neuerKey)) {
				GuiUtils.showErrorPopup("Eine Eigenschaft mit diesem Namen exisitiert bereits.\nVergeben Sie bitte einen neuen Namen.");
				return false;
			}

			return true;
		}

	}

	/**
	 * Drops the pending new property and rebuilds the lists and rows. Because updateMetadatas
	 * empties fixedValues, fixed fields fall back to their default display until fillFields runs
	 * again.
	 */
	public void resetFields() {
		newMetaKey = null;
		newMetaValue = null;

		updateNewMetadataPanel();

		updateMetadatas();
		updateComponent();
	}

	public String getNewMetaKey() {
		return newMetaKey;
	}

	public String getNewMetaValue() {
		return newMetaValue;
	}

	@Override
	public boolean showTakeBox() {

		if(this.curVignettes == null) {
			//nur zur Sicherheit um NPE's zu vermeiden
			return false;
		}

		// With one vignette or none, every editor is shown without a take box.
		if(curVignettes.size() > 1) {
			return true;
		} else {
			return false;
		}
	}

}
