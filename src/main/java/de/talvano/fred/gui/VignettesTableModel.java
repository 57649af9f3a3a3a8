/*
 * Serves the pool's vignettes as table rows, in the pool's own order, with four fixed columns, one
 * column per non-hidden metadata spec and a membership column while an exam is active. The
 * constructor registers listeners on the pool. Vignette events repaint rows. Exam activation and
 * metadata update or load rebuild the column set and fire a structure change. Each cell reads its
 * vignette from the pool through vign(row) at call time, so the model keeps no row list of its
 * own.
 */
package de.talvano.fred.gui;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.MetadataEvent;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteEvent;
import de.talvano.fred.model.VignetteListener;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class VignettesTableModel extends FredTableModel<Vignette> {
   
   /* (non-Javadoc)
    * @see de.talvano.fred.gui.table.FredTableModel#getModelName()
    */
   @Override
   protected final String getModelName() {
      return "de.talvano.fred.gui.VignettesTableModel";
   }
   

  private static final Logger LOG = Logger.getLogger(VignettesTableModel.class);
  private FredPool pool = null;
  
  
  public VignettesTableModel(FredPool pool){
    super(false);
    // The pool is assigned before any column setup because getAllCols and every column class read
    // it.
    this.pool = pool;
      
    initCols();
    
    pool.addVignetteListener(new VTMVignetteListener());
    pool.addExamListener(new FredListener(){
      public final void actionPerformed(Object obj) {
        ExamEvent ee = (ExamEvent) obj;
        // Only activation triggers a rebuild, because getAllCols adds the InCurrentExam column
        // only while the pool has an active exam.
        if(ee.getType()==EventType.ACTIVATED){
          initCols();
          fireTableStructureChanged();
        }
      }
    });
    
    pool.addMetadataListener(new FredListener(){
      public final void actionPerformed(Object obj) {
        MetadataEvent me = (MetadataEvent) obj;
        // Metadata update or load can change which specs exist or are hidden, so the metadata
        // columns are rebuilt.
        if(me.getType()==EventType.UPDATE || me.getType()==EventType.LOAD){
          initCols();
          fireTableStructureChanged();
        }
      }
    });
  }
  
  
  /* (non-Javadoc)
   * @see javax.swing.table.TableModel#getRowCount()
   */
  public int getRowCount() {
    // The count is asked of the pool on each call, so it always matches what vign(row) can fetch.
    return pool.countVignettes();
  }
  
  
  private Vignette vign(int row){
    return pool.getVignette(row);
  }
  
  public final Vignette getVignette(int rowviewIndex){
    return vign(rowviewIndex);
  }
  
  public final int findVignette(Vignette comparator){
    return pool.findVignette(comparator);
  }
  

  
  final class VTMVignetteListener implements VignetteListener {

    public final void actionPerformed(VignetteEvent evt) {
      switch(evt.getType()){
      case CREATE:
        fireTableDataChanged();
        break;
      case DELETE:
        fireTableDataChanged();
        break;
      case UPDATE:
        // An empty list is skipped, since min would stay at the row count and exceed max.
        if(!evt.getVignettes().isEmpty()){
          // min starts at the row count and max at 0, so each found index narrows the range. For
          // example, with 10 rows and updated vignettes at rows 3 and 7, rows 3 through 7 are
          // reported, including the unchanged rows 4 to 6.
          int min = getRowCount();
          int max = 0;
          for(Vignette vi : evt.getVignettes()){
            int index = pool.findVignette(vi);
            min = Math.min(min, index);
            max = Math.max(max, index);
          }
          LOG.debug("max = " + max + "; min = " + min);
          fireTableRowsUpdated(min,max);
				}
        break;
      case LOAD:
      case SAVE:
        fireTableDataChanged();
        break;
      // Any event type not handled above is rejected instead of being ignored.
      default:
        throw new IllegalArgumentException("unknown event type");
      }
    }
    
    
    public final int getTier() {
      return Tier.MODEL;
    }
  }
  

  @Override
  public final Col<?>[] getAllCols() {
    ArrayList<Col<?>> allcols = new ArrayList<Col<?>>();
    
    allcols.add(new Art());
    allcols.add(new Name());
    allcols.add(new Points());
    allcols.add(new NumAnswers());
    
    // Without a pool, only the four fixed columns are returned.
    if(pool!=null) {
  		for (int j = 0; j < pool.countMetadataSpecs(); j++) {
  			MetadataSpec md = pool.getMetadataSpec(j);
  			
  			// Hidden specs get no column at all.
  			if (md.isHidden())
  				continue;
  			else {
  				// The spec type picks the column class, so the table sorts by number or date. Any
  				// type other than INT, DATE or DOUBLE falls back to a plain text column.
  				if (md.getType() == MetadataType.INT)
  					allcols.add(new MetadataInt(md));
  				else if (md.getType() == MetadataType.DATE)
  					allcols.add(new MetadataDate(md));
  				else if (md.getType() == MetadataType.DOUBLE)
  					allcols.add(new MetadataDouble(md));
  				else
  					allcols.add(new Metadata(md));
  			}
  		}
  
      // The membership column depends on an active exam, because InCurrentExam.getValue calls
      // contains on it directly.
      if(null!=pool.getActiveExam())
        allcols.add(new InCurrentExam());
    }
    
    
    // Copies the list into an array in insertion order, so fixed columns come first, then metadata
    // columns in spec order, then the exam column.
    Col<?>[] ret = new Col[allcols.size()];
    
    for(int i=0; i<allcols.size(); i++){
      ret[i] = allcols.get(i);
    }
    
    return ret;
  }
  
  
  final class Art extends Col<String> {
    public final String colName(){
      return Intl.intl("vignettestable.ct.type");
    }
    public final String getValue(int row){
      return vign(row).getType();
    }
    protected final Class<String> dataClass(){
      return String.class;
    }
    protected final int getMaxWidth(){
      return 200;
    }
  }
  
  
  final class Name extends Col<String> {
    public final String colName(){
      return Intl.intl("vignettestable.ct.name");
    }
    public final String getValue(int row){
      return vign(row).getName();
    }
    protected final Class<String> dataClass(){
      return String.class;
    }
    protected final int getDefaultWidth(){
      return 300;
    }
  }
  
  final class Points extends Col<Double> {
    public final String colName(){
      return "Punktzahl";
    }
    public final Double getValue(int row){
      // Divides the point count by 1000 for display. For example, a count of 2500 is shown as 2.5.
      return vign(row).countPoints().doubleValue()/1000;
    }
    protected final Class<Double> dataClass(){
      return Double.class;
    }
    protected final int getMaxWidth(){
      return 100;
    }
    protected final int getDefaultWidth(){
      return 70;
    }
  }
  
  final class NumAnswers extends Col<Integer> {
    public final String colName(){
      return "Antwortenzahl";
    }
    public final Integer getValue(int row){
      return vign(row).countAnswers();
    }
    protected final Class<Integer> dataClass(){
      return Integer.class;
    }
    protected final int getMaxWidth(){
      return 50;
    }
    protected final int getDefaultWidth(){
      return 30;
    }
  }
  
 
  /**
   * A text column showing the raw metadata value stored under the spec's key.
   */
  final class Metadata extends Col<String> {
	  
	  /**
	   * Metadatenspezifikation.
	   */
	  private MetadataSpec meta;
	  
	  /**
	   * Konstruktor.
	   * 
	   * @param meta Metadatenspezifikation
	   */
	  private Metadata(MetadataSpec meta) {
		  super();
		  this.meta = meta;
	  }
	  
	  public final String colName() {
		  return this.meta.getDisplayName();
	  }
	  
	  public final String getValue(int row) {
		  String val = vign(row).getMetadata(this.meta.getKey());
		  if (this.meta.getType() == MetadataType.DATE) {
			  try {
				  val = 
					  Stuff.formatDateTime(new Date(Long.parseLong(val)));
			  }
			  catch (NumberFormatException nfe) {
				  val = "";
			  }
		  }     
		  return val;
	  }
	  
	  protected final Class<String> dataClass() {
		  return String.class;
	  }
	  
	  /**
	   * Metadata columns start hidden until the user selects them.
	   */
	  protected final boolean isSelectedByDefault() {
		  return false;
	  }
  }
  
 
  final class MetadataInt extends Col<Integer> {
	  
	  /**
	   * Metadatenspezifikation.
	   */
	  private MetadataSpec meta;
	  
	  /**
	   * Konstruktor.
	   * 
	   * @param meta Metadatenspezifikation
	   */
	  private MetadataInt(MetadataSpec meta) {
		  super();
		  this.meta = meta;
	  }
	  
	  public final String colName() {
		  return this.meta.getDisplayName();
	  }
	  
	  public final Integer getValue(int row) {
		  try {
			  // Integer.parseInt also throws NumberFormatException on a null string, so both
			  // missing and non-numeric values show as 0.
			  return Integer.parseInt(vign(row).getMetadata(this.meta.getKey()));
		  }
		  catch (NumberFormatException nfe) {
			  return 0;
		  }
	  }
	  
	  protected final Class<Integer> dataClass() {
		  return Integer.class;
	  }
	  
	  protected final boolean isSelectedByDefault() {
		  return false;
	  }
  }
  
 
  final class MetadataDate extends Col<Col.DateTime> {
	  
	  /**
	   * Metadatenspezifikation.
	   */
	  private MetadataSpec meta;
	  
	  /**
	   * Konstruktor.
	   * 
	   * @param meta Metadatenspezifikation
	   */
	  private MetadataDate(MetadataSpec meta) {
		  super();
		  this.meta = meta;
	  }
	  
	  public final String colName() {
		  return this.meta.getDisplayName();
	  }
	  
	  public final DateTime getValue(int row) {
		  Long value = null;
		  try {
			  // Long.parseLong throws NumberFormatException on null as well, so for missing or
			  // non-numeric values, value stays null and that null is handed to DateTime.
			  value = Long.parseLong(vign(row).getMetadata(this.meta.getKey()));
		  }
		  catch (NumberFormatException nfe) {}
		  return new DateTime(value);
	  }
	  
	  protected final Class<DateTime> dataClass() {
		  return DateTime.class;
	  }
	  
	  protected final boolean isSelectedByDefault() {
		  return false;
	  }
  }
  
  
  final class MetadataDouble extends Col<Double> {
	  
	  /**
	   * Metadatenspezifikation.
	   */
	  private MetadataSpec meta;
	  
	  /**
	   * Konstruktor.
	   * 
	   * @param meta Metadatenspezifikation
	   */
	  private MetadataDouble(MetadataSpec meta) {
		  super();
		  this.meta = meta;
	  }
	  
	  public final String colName() {
		  return this.meta.getDisplayName();
	  }
	  
	  public final Double getValue(int row) {
		  try {
        String str;
        // The null check is needed because Double.parseDouble throws NullPointerException rather
        // than NumberFormatException on null, which the catch below would not handle.
        if((str = vign(row).getMetadata(this.meta.getKey()))==null)
          return Double.NaN;
			  
        return Double.parseDouble(str);
		  }
		  catch (NumberFormatException nfe) {
			  // Non-numeric text shows as NaN, the same as a missing value.
			  return Double.NaN;
		  }
	  }
	  
	  protected final Class<Double> dataClass() {
		  return Double.class;
	  }
	  
	  protected final boolean isSelectedByDefault() {
		  return false;
	  }
  }
  
  
  /**
   * Spalte die angibt, ob die Vignette Bestandteil der aktuellen Klausur ist oder nicht
   * und die das entsprechend verändern kann.
   */
  final class InCurrentExam extends Col<Boolean> {
    public final String colName(){
      return Intl.intl("vignettestable.ct.active");
    }
    public final Boolean getValue(int row){
      // Membership is checked against the exam that is active when the cell is read, not the one
      // active when the column was built.
      return pool.getActiveExam().contains(vign(row));
    }
    
    /**
     * Wraps a single vignette in a list, because the pool's exam methods and reasonNotAddToExam
     * take lists.
     */
    private List<Vignette> vignAsList(int row){
      ArrayList<Vignette> ret = new ArrayList<Vignette>(1);
      ret.add(vign(row));
      return ret;
    }
    
    protected final Class<Boolean> dataClass(){
      return Boolean.class;
    }
    
    protected final int getMaxWidth(){
      return 70;
    }
    protected final int getDefaultWidth(){
      return 50;
    }
    
    protected final boolean isEditable(int row){
      // A non-null reason means the vignette may not be added to an exam, so the checkbox is
      // locked.
      if(null!=FredPool.reasonNotAddToExam(vignAsList(row)))
        return false;
      
      Exam exam = pool.getActiveExam();
      // A finalized exam cannot be changed, so its membership checkbox stays read-only.
      if(exam!=null && exam.isFinalized())
        return false;
      
      return true;
    }
    
    protected final void setValue(Boolean value, int row){
      // The value must be a non-null Boolean, or the unboxing fails.
      if(value){
        fireTableDataChanged();
        pool.addVignettesToExam(vignAsList(row), pool.getActiveExam());
      }else{
        // Unchecking removes only this row's vignette from the active exam.
        pool.removeVignettesFromExam(vignAsList(row), pool.getActiveExam());
      }
    }
  }



}
