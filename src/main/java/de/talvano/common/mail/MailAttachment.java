/*
 * Describes one file to attach to a mail, together with the display name to use for it and a MIME
 * type. The type is derived from the file's extension through MimeTypes, falling back to
 * application/octet-stream.
 */
package de.talvano.common.mail;

import de.talvano.common.MimeTypes;

import java.io.File;

public final class MailAttachment
    {
    private File   file;
    private String name;
    private String mimeType;

    private MailAttachment( final File file, final String name, final String mimeType)
        {
        this.file = file;
        this.name = name;
        this.mimeType = mimeType;
        }

    public MailAttachment(final File file, final String name)
        {
        this(file, name, findMimeType(file));
        this.file = file;
        this.name = name;
        this.mimeType = findMimeType(file);
        }

    private static String findMimeType(final File file)
        {
        String mimeType = "application/octet-stream";
        int pos;
        // The dot must be at index 2 or later: "report.pdf" (dot at 6) yields "pdf", while "a.pdf"
        // or ".pdf" keep the fallback type; a trailing dot yields an empty extension.
        if( (pos = file.getName().lastIndexOf(".")) > 1 )
            {
            final String ext = file.getName().substring(pos + 1);

            final String found_mimetype = MimeTypes.findDocumentTypeForExtension(ext);

            // A lookup miss leaves the fallback, so this method never returns null.
            if( found_mimetype != null )
                {
                mimeType = found_mimetype;
                }
            }
        return mimeType;
        }

    public File getFile()
        {
        return file;
        }

    public String getMimeType()
        {
        return mimeType;
        }

    public String getName()
        {
        return name;
        }
    }
