/*
 * Exports vignettes to a temporary XML file and mails that file as an attachment. init creates the
 * temp file and hands its path to the parent init. execute runs the parent export, builds an
 * SmtpMail from FredMain properties, and sets the recipient, sender, subject and body. It then
 * attaches the file as Pruefung.xml and sends. Attachment errors are stored rather than thrown,
 * and getSendException reports them, or the mailer's own send exception, after execute.
 */
package de.talvano.fred.export;

import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.mail.MailAttachment;
import de.talvano.common.mail.MailFailedEx;
import de.talvano.common.mail.SmtpMail;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;

public final class ExportVignettesViaEmail extends ExportVignettes {

    private File tmpFile;

    private String recipient;

    private String examName;

    private SmtpMail sm;

    /**
     * Holds an attachment failure; it is reset at the start of each execute so older errors are
     * not reported again.
     */
    private Exception error;

    @Override
    public final void execute() throws ExecutionFailedException {

        error = null;

        // Writes the export file first so the attachment has content.
        super.execute();

        try {
            sm = new SmtpMail(
                    FredMain.getBooleanProperty( "mail_use_smtp_auth" ),
                    FredMain.getBooleanProperty( "mail_use_tls" ),
                    FredMain.getBooleanProperty( "mail_use_ssl" ),
                    FredMain.getProperty( "mail_user_name" ),
                    FredMain.getProperty( "mail_smtp_pass" ),
                    FredMain.getProperty( "mailserver" ),
                    FredMain.getIntProperty( "mailserver.port", 25 ), false,
                    null, null, null
            );
        } catch ( SmtpMail.MissingSmtpHostException e ) {

            // A missing SMTP host ends the action; only the message of the original exception is
            // kept.
            throw new ExecutionFailedException( e.getMessage() );
        }

        sm.setTos( recipient );


        sm.setFrom(
                FredMain.getProperty( "uz.betreuer.senderaddress" ),
                FredMain.getProperty( "uz.betreuer.sendername" )
                );
        sm.setSubject("Prüfung " + examName);
        sm.setText( new StringBuffer().append("Anbei erhalten Sie die Prüfung ")
                .append( examName ).append(".")
                .append("\nSie kann mit dem Fragenverwaltungsprogramm Fred geöffnet werden.")
                .toString()
               );
        try {
            sm.addAttachments(new MailAttachment( tmpFile, "Pruefung.xml" ));
        } catch ( MessagingException e ) {
            // The failure is only recorded; send below still runs after it.
            error = e;
            LOG.error( e );
        }

        sm.send();
    }

    @Override
    public final String getName() {
        return "Prüfung per E-Mail senden";
    }

    public final void init(final String recipient, List<Vignette> vigns, final String examName )
            throws IOException {

        this.recipient = recipient;
        this.examName = examName;

        // The suffix has no dot, so the name ends directly in xml after the random part;
        // deleteOnExit removes the file when the JVM exits.
        tmpFile = File.createTempFile( "fredexport", "xml" );
        tmpFile.deleteOnExit();

        super.init( tmpFile.getAbsolutePath(), vigns );
    }

    public final MailFailedEx getSendException() {
        // A stored attachment error takes precedence over the mailer's send exception; null means
        // neither occurred or execute has not built a mailer.
        if ( error != null ) {
            return new MailFailedEx( error.getLocalizedMessage() );
        } else if (sm != null && sm.getSendException() != null) {
            return sm.getSendException();
        } else {
            return null;
        }
    }




}
