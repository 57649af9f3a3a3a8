/*
 * Produces the exam document in RTF by plugging RTF-specific behavior into the shared document
 * exporter. The writer it creates streams to the inherited output file. Vertical space is emulated
 * with empty paragraphs whose spacing-before carries the height. Content that must stay together
 * goes into one borderless single-cell table, with each image in its own nested table. Images are
 * scaled to a size in millimetres and written as temporary JPEG files.
 */
package de.talvano.fred.export;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Table;
import com.lowagie.text.rtf.RtfWriter2;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

public class FredRtfExporter extends FredDocumentExporter {

    public FredRtfExporter(String aName, Exam exam, List<MetadataSpec> missingRequiredMetadata, ActionListener progressListener, boolean noImages, boolean noVignetteAnswers, boolean noStats) {
        super(aName, exam, missingRequiredMetadata, progressListener, noImages, noVignetteAnswers, noStats);
    }

    @Override
    final DocWriter createWriter(Document doc) {
        try {
            // A FileNotFoundException becomes an unchecked IllegalStateException, so callers of
            // createWriter declare no checked exception.
            return RtfWriter2.getInstance(doc, new FileOutputStream(outFile));
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Output file must be writable: " + outFile);
        }
    }

    
    // Millimeter in RTF-Pixel
    int toPixel( int mm) {
    	return Stuff.mmToRtfPixels( mm );
    }
    
    
    @Override
    final boolean insertPreviewTextInPageHeader() {
        return true;
    }

    @Override
    final void addVSpace(float contentHeight) throws DocumentException {
        // The cast truncates the point value, so a height under one point yields 0.
        int ptVSpace = (int) cmToPt(contentHeight);
        // When the height rounds to zero, nothing is added, so no stray empty paragraph appears.
        if (ptVSpace != 0) {
            // The two empty one-point chunks keep the paragraph's own line as small as possible,
            // so nearly all of the gap comes from the spacing set below.
            Chunk chunk = new Chunk("", FONT_ONE_PT);
            Chunk chunk2 = new Chunk("", FONT_ONE_PT);
            Paragraph p = new Paragraph(chunk);
            p.add(chunk2);
            currentElementsList().add(p);
            p.setSpacingBefore(ptVSpace);
            p.setSpacingAfter(0);
        }
    }

    @Override
    final void ensureVSpace(float contentHeight) throws DocumentException {
        // Here the space is always added, whatever room is already left.
        addVSpace(contentHeight);
    }

    /**
     * Fügt die Elemente in eine randlose, einspaltige Tabelle ein, damit sie zusammen bleiben.
     * Bilder werden dabei jeweils in eine eigene randlose Tabelle verpackt.
     *
     * @param doc         Document
     * @param elements List<Elements>
     * @throws DocumentException Exception
     */
    @Override
    final void insertKeepingTogether(Document doc, ArrayList<Element> elements) throws DocumentException {
        // The elements become the content of this single cell, so they are laid out as one table
        // block.
        Table t = new Table( 1 );
        t.setBorder( Rectangle.NO_BORDER );
        Cell cell = new Cell();
        cell.setBorder( Rectangle.NO_BORDER );
        
        for ( Iterator i = elements.iterator() ; i.hasNext() ;  ) {
            Element e = (Element) i.next();

            if ( e instanceof com.lowagie.text.Image ) {
                Image img = (com.lowagie.text.Image) e;

                Table table = new Table(1);
                table.setBorder( Rectangle.NO_BORDER );
                // Image tables may run across a page, while the outer table set further down asks
                // to fit on one page.
                table.setTableFitsPage(false);
                
                Cell imageCell = new Cell(img);
                imageCell.setBorder( Rectangle.NO_BORDER );
                table.addCell(imageCell);
                
                e = table;
            }
            
            cell.addElement( e );
        }
        t.addCell(cell);
        t.setTableFitsPage(true);
        t.setWidth(100);
        doc.add(t);
    }

    
    @Override
    final float calcSpace(int linesNeeded) {
        // Space grows linearly per line; for example, 5 lines give 0.6 × 5 = 3.0.
        return 0.6f * linesNeeded;
    }
    
  
    @Override
    public final String getName() {
        return Intl.intl("fredexporter.gen.text");
    }

      
    /**
     * Skaliert das Bild auf die angegebene Größe in Millimetern und schreibt es
     * als JPEG in eine temporäre Datei.
     */
    final File getScaled(File inputFile, int widthInMm, int heightInMm) throws IOException {
    	final String tempFilesPrefix = "freddocumentimg"; // break if shorter than 3 characters
    	// The empty suffix gives a temp file with no extension. The file is handed to the caller
    	// and not deleted here.
    	File outputFile = File.createTempFile(tempFilesPrefix, "");
    	
    	// Millimetres are converted to RTF pixels before scaling, so the JPEG holds the pixel size
    	// that the RTF output expects.
    	int scaledWidthInPixels = toPixel( widthInMm );
    	int scaledHeightInPixels = toPixel( heightInMm );
    	
        BufferedImage in = ImageIO.read(inputFile);
        BufferedImage sourceImage = Stuff.getScaledImage(in, scaledWidthInPixels, scaledHeightInPixels);

        Stuff.writeImage(sourceImage, "jpg", outputFile);
        
        // Flushing releases the scaled image's cached resources once it has been written.
        sourceImage.flush();

        return outputFile;
    }
}
