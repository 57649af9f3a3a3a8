/*
 * Maps file extensions to MIME types and back, using three fixed tables whose rows are {extension,
 * MIME type} or, for documents, {extension, MIME type, German label}. The tables hold all
 * recognised image types, a smaller image subset used by isPureJavaImage, and document types.
 * Lookups lower-case the extension with the application locale and match through Intl.equals, so
 * matching follows the locale collator rather than exact characters. The file predicates take the
 * extension from GenericFileLocator.getExtension and classify it through the
 * extension-to-image-type lookup.
 */
package de.talvano.common;

import java.io.File;

public final class MimeTypes {

    /**
     * Subset of the image types that isPureJavaImage accepts, matched by MIME type rather than by
     * extension.
     */
    private static String[][] pureJavaImageTypes;
    /**
     * Several extensions share one MIME type (jpg/jpeg, tif/tiff); the first row for a type
     * decides which extension extensionForMime returns.
     */
    private static String[][] imageTypes;
    private static String[][] documentTypes;

    static {
        pureJavaImageTypes = new String[3][];
        pureJavaImageTypes[0] =
                new String[]{
                        "jpg",
                        "image/jpeg"
                };
        pureJavaImageTypes[1] =
                new String[]{
                        "gif",
                        "image/gif"
                };
        pureJavaImageTypes[2] =
                new String[]{
                        "png",
                        "image/png"
                };
        imageTypes = new String[6][];
        imageTypes[0] =
                new String[]{
                        "jpg",
                        "image/jpeg"
                };
        imageTypes[1] =
                new String[]{
                        "jpeg",
                        "image/jpeg"
                };
        imageTypes[2] =
                new String[]{
                        "gif",
                        "image/gif"
                };
        imageTypes[3] =
                new String[]{
                        "tif",
                        "image/tiff"
                };
        imageTypes[4] =
                new String[]{
                        "tiff",
                        "image/tiff"
                };
        imageTypes[5] =
                new String[]{
                        "png",
                        "image/png"
                };
        // Index 2 of each row holds a German display label.
        documentTypes = new String[9][];
        documentTypes[0] =
                new String[]{
                        "doc",
                        "application/msword",
                        "Word-Dokument"
                };
        documentTypes[1] =
                new String[]{
                        "ps",
                        "application/postscript",
                        "Postscript-Dokument"
                };
        documentTypes[2] =
                new String[]{
                        "pdf",
                        "application/pdf",
                        "PDF-Dokument"
                };
        documentTypes[3] =
                new String[]{
                        "zip",
                        "application/zip",
                        "Zip-Archiv"
                };
        documentTypes[4] =
                new String[]{
                        "txt",
                        "text/plain",
                        "ASCII-Text"
                };
        documentTypes[5] =
                new String[]{
                        "html",
                        "text/html",
                        "HTML-Dokument"
                };
        documentTypes[6] =
                new String[]{
                        "xml",
                        "text/xml",
                        "XML-Dokument"
                };
        documentTypes[7] =
                new String[]{
                        "xls",
                        "application/vnd.ms-excel",
                        "Excel-Tabelle"
                };
        documentTypes[8] =
                new String[]{
                        "ppt",
                        "application/vnd.ms-powerpoint",
                        "Powerpoint-Pr\u00e4sentation"
                };
    }

    /**
     * Returns the MIME type of the first row whose extension matches, e.g. "JPEG" lower-cases to
     * "jpeg" and yields "image/jpeg"; null for a null or unknown extension.
     */
    public static String findImageTypeForExtension(String extension) {
        if (extension == null) {
            return null;
        }
        final String extensionLowerCased = Intl.toLowerCase(extension);
        for (String[] imageType : MimeTypes.imageTypes) {
            if (Intl.equals(imageType[0], extensionLowerCased)) {
                return imageType[1];
            }
        }
        return null;
    }

    /**
     * Same lookup as findImageTypeForExtension but over the document table, so "PDF" gives
     * "application/pdf" and image extensions give null.
     */
    public static String findDocumentTypeForExtension(String extension) {
        if (extension == null) {
            return null;
        }
        final String extensionLowerCased = Intl.toLowerCase(extension);
        for (String[] docType : MimeTypes.documentTypes) {
            if (Intl.equals(docType[0], extensionLowerCased)) {
                return docType[1];
            }
        }
        return null;
    }

    /**
     * Searches images before documents and returns the extension of the first matching row, so
     * "image/jpeg" gives "jpg" and "image/tiff" gives "tif". A null or unknown MIME type gives
     * null.
     */
    public static String extensionForMime(String mime) {
        for (String[] imageType : MimeTypes.imageTypes) {
            if (Intl.equals(imageType[1], mime)) {
                return imageType[0];
            }
        }
        for (String[] docType : MimeTypes.documentTypes) {
            if (Intl.equals(docType[1], mime)) {
                return docType[0];
            }
        }
        return null;
    }

    /**
     * True when the file's extension maps to an entry in the full image table, so .tiff files
     * count as images.
     */
    public static boolean isImage(File f) {
        String mime;
        if ((mime = MimeTypes.findImageTypeForExtension(GenericFileLocator.getExtension(f))) != null) {
            String foundMime = mime;
            boolean match = false;
            for (String[] imageType : MimeTypes.imageTypes) {
                if (Intl.equals(imageType[1], foundMime)) {
                    match = true;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * The MIME type is found through the full image table and then checked against the smaller
     * table. A .jpeg file still counts because it maps to image/jpeg like the jpg row, while .tif
     * and .tiff give false.
     */
    public static boolean isPureJavaImage(File f) {
        String mime;
        if ((mime = MimeTypes.findImageTypeForExtension(GenericFileLocator.getExtension(f))) != null) {
            String foundMime = mime;
            boolean match = false;
            if (mime != null) {
                for (String[] imageType : MimeTypes.pureJavaImageTypes) {
                    if (Intl.equals(imageType[1], foundMime)) {
                        match = true;
                        break;
                    }
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the found MIME type with exact String.equals; since the extension was lower-cased
     * first, gif in any letter case qualifies.
     */
    public static boolean isGif(File f) {
        String mime;
        if ((mime = MimeTypes.findImageTypeForExtension(GenericFileLocator.getExtension(f))) != null) {
            if (mime.equals("image/gif")) {
                return true;
            }
        }
        return false;
    }

}
