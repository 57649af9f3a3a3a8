/*
 * Writes the exam as a PDF through iText. createWriter opens a PdfWriter on outFile and registers
 * a page event that stamps preview and demo watermarks as each page ends. insertKeepingTogether
 * places a group of elements in one borderless cell of a full-width, single-column table, and
 * images get their own centred inner table. Question text passes through unchanged.
 */
package de.talvano.fred.export;

import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.Intl;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class FredPdfExporter extends FredDocumentExporter {

	public FredPdfExporter(String fileName, Exam exam, List<MetadataSpec> metadataSpecs, ActionListener callback, boolean print, boolean demo, boolean clusterVignetten) {
		super(fileName, exam, metadataSpecs, callback, print, demo, clusterVignetten);
	}
	
	@Override
	final DocWriter createWriter(Document fredDocument) {
		PdfWriter pdfWriter;
		try {
			// A FileNotFoundException becomes an IllegalStateException. A DocumentException is
			// reported and then falls through to the final throw, so the method never returns
			// null.
			pdfWriter = PdfWriter.getInstance(fredDocument, new FileOutputStream(outFile));

			// Only onEndPage does any work, so each finished page gets its stamp.
			final PdfPageEvent pdfPageEvent = new PdfPageEvent() {
				public void onStartPage(PdfWriter writer, Document document) {}
				public void onOpenDocument(PdfWriter writer, Document document) {}
				public void onEndPage(PdfWriter writer, Document document) {
					printStamp(writer, document);
				}
				public void onCloseDocument(PdfWriter writer, Document document) {}
				public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {}
				public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {}
				public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {}
				public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {}
				public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {}
				public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {}
				public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {}
			};
			
			pdfWriter.setPageEvent(pdfPageEvent);
			
			return pdfWriter;
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Output file must be writable: " + outFile);
		} catch (DocumentException e) {
			ExceptionCollector.errorOccured(Intl.intl("fredexport.er.could.not.create.document"), e, false, null, getClass());
		}
		throw new IllegalStateException("Document unusable " + fredDocument);
	}

	@Override
	final void insertKeepingTogether(Document document, ArrayList<Element> rows) throws DocumentException {
		// Zero spacing and 100 percent width make the wrapper table add no layout of its own.
		final PdfPTable pdfPTable = new PdfPTable(1);
        pdfPTable.setSpacingAfter(0);
        pdfPTable.setSpacingBefore(0);
        pdfPTable.setWidthPercentage(100f);
		
        final PdfPCell cellContainer = new PdfPCell();
        cellContainer.setBorder(0);
        cellContainer.setIndent(0f);
        cellContainer.setPadding(0f);
		for (Element element : rows) {
			Element realElement = element;
			// Images are wrapped in their own table so they can be centred and padded inside the
			// shared cell.
			if (realElement instanceof Image) {
				final Image image = (Image) realElement;
				final PdfPTable imageTable = new PdfPTable(1);
				final float widthPercent = image.getWidthPercentage();
				// A width percentage of 0 means no percentage was set, so the table is locked to
				// the image's scaled width.
				if (widthPercent == 0f) {
			        imageTable.setTotalWidth(image.getScaledWidth());
			        imageTable.setLockedWidth(true);
				} else {
			        imageTable.setWidthPercentage(widthPercent);					
				}
		        // The spacing is copied because the table takes the image's place in the flow.
		        imageTable.setSpacingAfter(image.getSpacingAfter());
		        imageTable.setSpacingBefore(image.getSpacingBefore());
		        imageTable.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
		        // The false argument keeps the image at its own size instead of fitting it to the
		        // cell.
		        final PdfPCell imageCell = new PdfPCell(image, false);
		        imageCell.setPadding(10f);
		        imageCell.setBorder(0);
		        imageTable.addCell(imageCell);
				realElement = imageTable;
			}
			cellContainer.addElement(realElement);
		}
		pdfPTable.addCell(cellContainer);
		document.add(pdfPTable);
	}
	
	final void printStamp(PdfWriter writer, Document document) {
		// Pages stay unstamped unless preview or demo is set.
		if (!preview && !demo) {
			return;
		}
		
		try {
			// Drawing on the under layer puts the stamp behind the page content.
			final PdfContentByte under = writer.getDirectContentUnder();
			final float fontSize = 8;
			final BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);

			if (preview) {
				String text = Intl.intl("fredexport.ti.preview");
				under.beginText();
				under.setFontAndSize(bf, 82);
				// The width is measured at fontSize 8 rather than at the 82 drawn. On a
				// 595-point-wide page with a measured width of 100, textHalf is 50 and xCent is
				// (595 + 50) / 2 = 322.5.
				float textWidth = bf.getWidthPoint(text, fontSize);
				float textHalf = textWidth / 2;
				float xCent = (document.getPageSize().getWidth() + textHalf)/ 2;
				float yCent = document.getPageSize().getHeight()/ 2;
				under.setTextMatrix(30, 30);
				under.setColorFill(Color.LIGHT_GRAY);
				// Centred on that point, light gray and rotated 35 degrees.
				under.showTextAligned(Element.ALIGN_CENTER, text, xCent, yCent, 35f);
				under.endText();
			}
			
			if (demo) {
				String text = Intl.intl("fredexport.it.generated.with.demo.version");
				under.beginText();
				under.setFontAndSize(bf, 18);
				float textWidth = bf.getWidthPoint(text, fontSize);
				float textHalf = textWidth / 2;
				float xCent = (document.getPageSize().getWidth() + textHalf)/ 2;
				float yCent = document.getPageSize().getHeight()/ 2;
				// The net shift is 34 points left and 82 down, which puts the demo line below the
				// centre.
				xCent += 41;
				xCent -= 75;
				yCent -= 82;
				under.setTextMatrix(50, 20);
				under.setColorFill(Color.LIGHT_GRAY);
				under.showTextAligned(Element.ALIGN_CENTER, text, xCent, yCent, 35f);
				under.endText();
			}
			// Returning here skips the throw below, which is reached only after an error has been
			// reported.
			return;
		} catch (DocumentException e) {
			ExceptionCollector.errorOccured(Intl.intl("fredexport.er.could.not.create.document"), e, false, null, getClass());
		} catch (IOException e) {
			ExceptionCollector.errorOccured(Intl.intl("fredexport.er.could.not.create.document"), e, false, null, getClass());
		}
		throw new IllegalStateException("Document unusable " + document);
	}
	
	@Override
	final String filterQuestionText(String questionText) {
		// The PDF writer needs no filtering, so the text is returned as given.
		return questionText;
	}
	
	@Override
	public final String getName() {
		return Intl.intl("fredexporter.gen.pdf");
	}
}
