/*
 * Builds and sends one MIME mail over SMTP or SMTPS using JavaMail. The constructor turns
 * connection settings into Session properties, all keyed by the chosen protocol. The setters fill
 * in sender, recipients, subject, text and attachments. send() checks the required fields, picks a
 * charset, builds a plain or multipart body and can add a hash header before connecting and
 * sending. Failures are recorded in error, sendEx and the address arrays instead of being thrown.
 * Attachments are cleared after every send attempt, while the MimeMessage, the addresses and the
 * texts stay for the next call.
 */
package de.talvano.common.mail;

import com.sun.mail.smtp.SMTPTransport;
import com.twmacinta.util.MD5;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.TextEncoding;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.secure.StringEncrypter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public class SmtpMail
    {
    private static final Logger LOG = Logger.getLogger(SmtpMail.class);
    @NonNls
    private static final Logger LOG2 = Logger.getLogger(SmtpMail.class.getName() + ".mail");

    /**
     * Created once per instance and reused by every send call, which overwrites its headers and
     * content.
     */
    private MimeMessage msg;

    /**
     * Taken from whether the ".mail" logger has debug enabled; it switches JavaMail session debug
     * output on.
     */
    private static final boolean MAIL_DEBUG;

    private String smtpHost;
    private InternetAddress from;
    private InternetAddress[] to;
    private String subject;
    private String text;
    private String fromName;
    private boolean error;
    private Address[] invalidAdds;
    /**
     * These arrays are filled only when the server rejects the send with a SendFailedException.
     */
    private Address[] validUnsentAdds;
    private Address[] validSentAdds;
    private MailFailedEx sendEx;
    /**
     * Extra body parts appended after the text part; send empties this list in its finally block.
     */
    private LinkedList<MimeBodyPart> parts = new LinkedList<MimeBodyPart>();
    private javax.mail.Session session;
    private boolean useAuth;
    private boolean useTls;
    private boolean useSsl;
    private String userName;
    private String smtpPassword;
    private Integer smtpPort;
    private String connTimeout;
    private String smtpTimeout;
    private String massMailHeaderSecret;

    static
        {
        Intl.intl("smtpmail.testmail.de.subject");
        MAIL_DEBUG = LOG2.isDebugEnabled();
        }

    /**
     * Thrown by the constructor before any session exists when no usable host is given.
     */
    public final class MissingSmtpHostException extends Exception
        {
        public MissingSmtpHostException()
            {
            super(Intl.intl("smtpmail.missing.mailserver.host"));
            }
        }

    public SmtpMail(
    final boolean useAuth,
    final boolean useTls,
    final boolean useSsl,
    final String userName,
    final String smtpPassword,
    @NonNls final String smtpHost, final Integer smtpPort,
    final boolean useDebug,
    final String massMailHeaderSecret, final String localEmail, final String localAlias)
    throws MissingSmtpHostException
        {
        this.useAuth = useAuth;
        this.useTls = useTls;
        this.useSsl = useSsl;
        this.massMailHeaderSecret = massMailHeaderSecret;

        // Credentials are kept only with authentication on; a password that Stuff.isEmptyString
        // treats as empty becomes "".
        if( useAuth )
            {
            this.userName = userName;
            if( !Stuff.isEmptyString(smtpPassword, true) )
                this.smtpPassword = smtpPassword;
            else
                this.smtpPassword = "";
            }

        Properties properties = new Properties();
        // The protocol name prefixes every property key, e.g. useSsl true gives "mail.smtps.host",
        // because JavaMail reads settings per protocol.
        final String mailProtocol = useSsl ? "smtps" : "smtp";
        String host = "mail." + mailProtocol + ".host";

        if( Stuff.isEmptyString(smtpHost, true) )
            throw new MissingSmtpHostException();

        properties.put(host, smtpHost);

        this.smtpPort = smtpPort;
        // A null port leaves JavaMail's default; send passes the port again to connect, as -1 when
        // null.
        if( smtpPort != null )
            properties.put("mail." + mailProtocol + ".port", smtpPort);

        this.smtpHost = smtpHost;

        properties.put("mail.transport.protocol", mailProtocol);

        // Connect and read timeouts are both 20000 milliseconds.
        connTimeout = "20000";
        properties.put("mail." + mailProtocol + ".connectiontimeout", connTimeout);
        smtpTimeout = "20000";
        properties.put("mail." + mailProtocol + ".timeout", smtpTimeout);

        if( this.useAuth )
            properties.put("mail." + mailProtocol + ".auth", "true");

        // STARTTLS is both enabled and required when useTls is set; SSL is enabled only for the
        // smtps protocol.
        properties.put("mail." + mailProtocol + ".starttls.enable", this.useTls);
        properties.put("mail." + mailProtocol + ".starttls.required", this.useTls);
        properties.put("mail." + mailProtocol + ".ssl.enable", useSsl);

        // getInstance creates a separate session per SmtpMail rather than sharing the default one.
        session = Session.getInstance(properties);
        session.setDebug(MAIL_DEBUG);

        msg = new MimeMessage(session);
        }

    public final void setFrom(final String from, final String from_name)
        {
        // The address is parsed strictly; an invalid one throws IllegalArgumentException and
        // leaves the previous sender in place.
        this.from = stringToAddress(from);
        this.fromName = from_name;
        }

    /**
     * Sets the mail recipients.
     *
     * @param adds mail recipients given as strings
     */
    public final void setTos(@NonNls final String... adds)
        {
        // Replaces any earlier recipients; an empty call yields an empty array, which passes
        // send's null check.
        setTos(adds, null);
        }

    /**
     * Collection addresses come first, then the array's; add_more must not be null. Because to is
     * assigned only at the end, one invalid address throws and keeps the old recipients.
     */
    private void setTos(@NonNls final String[] add_more, final Collection<String> addarray)
        {
        ArrayList<InternetAddress> tos = new ArrayList<InternetAddress>();
        if( addarray != null )
            for( String mail : addarray )
                {
                tos.add(stringToAddress(mail));
                }

        for( String mail : add_more )
            {
            tos.add(stringToAddress(mail));
            }
        to = getAddressArray(tos);
        }

    /**
     * Sets the mail subject
     *
     * @param subject the subject of the mail - empty if null given.
     */
    public final void setSubject(final String subject)
        {
        this.subject = Stuff.emptyStringIfNull(subject);
        }

    /**
     * Sets the mail text
     *
     * @param sb the body of the mail - empty if null given.
     */
    public final void setText(final String sb)
        {
        this.text = Stuff.emptyStringIfNull(sb);
        }

    private static InternetAddress stringToAddress(final String single)
        {
        try
            {
            if( LOG.isDebugEnabled() )
                LOG.debug("Checking Address:" + single);
            // The strict flag makes InternetAddress apply RFC 822 syntax checks, so malformed
            // input ends in the IllegalArgumentException below.
            return new InternetAddress(single, true);
            }
        catch( AddressException e )
            {
            throw new IllegalArgumentException("\"" + single + "\" seems not to be a valid email address");
            }
        }

    /**
     * The text part is always first, encoded in the charset chosen by send, followed by the
     * attachment parts in the order they were added.
     */
    private MimeMultipart createMultiPartMessage(final String charset_encoding)
    throws MessagingException
        {
        MimeMultipart mimeMessagePart = new MimeMultipart();
        MimeBodyPart mainBodyPart;
        (mainBodyPart = new MimeBodyPart()).setText(text, charset_encoding);
        mimeMessagePart.addBodyPart(mainBodyPart);

        for( MimeBodyPart mbp : parts )
            {
            mimeMessagePart.addBodyPart(mbp);
            }

        return mimeMessagePart;
        }

    /**
     * Add attachments to mail.
     *
     * @param attachments  attachments as varargs
     */
    public final void addAttachments(final MailAttachment... attachments)
    throws MessagingException
        {
        // Parts accumulate across calls until the next send, which clears them whether or not it
        // succeeds.
        addAttachments(attachments, null);
        }

    /**
     * Either source may be null; the collection's attachments are added before the array's.
     */
    private void addAttachments(final MailAttachment[] attachments, final Collection<MailAttachment> att_coll)
    throws MessagingException
        {
        if( att_coll != null )
            for( MailAttachment att : att_coll )
                {
                addAttInternal(att);
                }

        if( attachments != null )
            for( MailAttachment att : attachments )
                {
                addAttInternal(att);
                }
        }

    private void addAttInternal(final MailAttachment attachment)
    throws MessagingException
        {
        FileDataSource fds = new FileDataSource(attachment.getFile());

        // The custom FileTypeMap returns the attachment's type for any name, overriding
        // FileDataSource's own extension lookup.
        if( attachment.getMimeType() != null )
            {
            fds.setFileTypeMap(new FileTypeMap()
                {
                public String getContentType( final String filename )
                    {
                    return attachment.getMimeType();
                    }

                public String getContentType( final File filename )
                    {
                    return attachment.getMimeType();
                    }
                });
            }

        MimeBodyPart doc_bodypart;
        (doc_bodypart = new MimeBodyPart()).setDataHandler(new DataHandler(fds));
        // The part uses the attachment's name, not the file's name, normalized by
        // Stuff.normalizeFilename.
        doc_bodypart.setFileName(Stuff.normalizeFilename(attachment.getName()));

        parts.add(doc_bodypart);
        }

    /**
     * Send the mail.
     *
     * @return true, if successful, false otherwise
     */
    public final boolean send()
        {
        return send(null);
        }

    /**
     * A null argument means a normal attempt; a non-null one is the EHLO name of the single retry.
     * Subject is not checked here, so setSubject must have been called, since it is passed to
     * canEncode.
     */
    private boolean send(final String try_with_this_local_host)
        {
        if( from == null )
            {
            throw new IllegalStateException("No sender was set!");
            }
        if( to == null )
            {
            throw new IllegalStateException("No recipient was set!");
            }
        if( text == null )
            {
            throw new IllegalStateException("No message text was set!");
            }

        // The result state is reset on every call, so getSendException returns null after a
        // successful send.
        error = false;
        sendEx = null;

        try
            {
            if( fromName != null )
                {
                // setPersonal changes the stored sender address itself; an unsupported encoding
                // ends up in the UnsupportedEncodingException branch.
                from.setPersonal(fromName);
                }
            msg.setFrom(from);

            WindowsRegistry.dumpDebug(to, LOG, "to-addresses");
            msg.setRecipients(Message.RecipientType.TO, to);

            // Setting CC and BCC to null removes those headers from the reused message.
            Address[] cc = null;
            WindowsRegistry.dumpDebug(cc, LOG, "cc-addresses");
            msg.setRecipients(Message.RecipientType.CC, cc);

            Address[] bcc = null;
            WindowsRegistry.dumpDebug(bcc, LOG, "bcc-addresses");
            msg.setRecipients(Message.RecipientType.BCC, bcc);

            // pick the smallest charset that can encode subject and text
            final CharsetEncoder latin9_ce = Charset.forName(TextEncoding.ISO_8859_15.getCharset()).newEncoder();
            final CharsetEncoder lat1_ce = Charset.forName("ISO-8859-1").newEncoder();
            final String info_charset;
            // ISO-8859-1 is tried first, then ISO-8859-15, then UTF-8: "Grüße" stays Latin-1, "5
            // €" needs ISO-8859-15, and Greek text falls through to UTF-8.
            final boolean is_latin1 = lat1_ce.canEncode(subject) && lat1_ce.canEncode(text);
            final boolean is_latin9 = !is_latin1 && latin9_ce.canEncode(subject) && latin9_ce.canEncode(text);

            if( is_latin1 )
                {
                info_charset = "ISO-8859-1";
                }
            else if( is_latin9 )
                info_charset = TextEncoding.ISO_8859_15.getCharset();
            else
                info_charset = TextEncoding.UTF_8.getCharset();

            msg.setSubject(subject, info_charset);

            // Without attachments the body is a single text part; otherwise a multipart carries
            // the text and the files.
            if( parts.isEmpty() )
                {
                msg.setText(text, info_charset);
                }
            else
                {
                MimeMultipart multipart = createMultiPartMessage(info_charset);

                // associate the multipart with the message
                msg.setContent(multipart);
                }

            final Calendar now = Calendar.getInstance();
            final Date now_date = now.getTime();
            // The same Date goes into both the Date header and the X-BS-Check input, so the two
            // match.
            msg.setSentDate(now_date);

            if( massMailHeaderSecret != null )
                {
                // The header value is the MD5 hex of the formatted date, then "--", then the
                // secret.
                final StringBuilder header_content = new StringBuilder(Stuff.formatDateMassMailHeader(now_date));
                header_content.append("--");
                header_content.append(massMailHeaderSecret);

                MD5.initNativeLibrary(false);
                final MD5 md5 = new MD5();

                md5.Update(header_content.toString());
                msg.setHeader("X-BS-Check", md5.asHex());
                }

            SMTPTransport conn;
            // The transport protocol matches the one the session properties were built for.
            if( useSsl )
                {
                conn = (SMTPTransport) session.getTransport("smtps");
                }
            else
                {
                conn = (SMTPTransport) session.getTransport("smtp");
                }
            if( useTls )
                conn.setStartTLS(true);

            // Overrides the host name the transport announces in EHLO/HELO, used only on the
            // retry.
            if( try_with_this_local_host != null )
                {
                conn.setLocalHost(try_with_this_local_host);
                }

            // -1 selects the protocol's default port; the stored password is decrypted only for
            // this connect call.
            conn.connect(smtpHost, smtpPort == null ? -1 : smtpPort, userName, StringEncrypter.decrypt(smtpPassword, true));

            try
                {
                msg.saveChanges();
                // transport method -> sends the created message
                conn.sendMessage(msg, msg.getAllRecipients());
                // naturally close the connection again
                conn.close();
                }
            finally
                {
                // Runs when saveChanges or sendMessage throws; close errors are ignored so the
                // original failure is what gets reported.
                if( conn.isConnected() )
                    {
                    try
                        {
                        conn.close();
                        }
                    catch( MessagingException ignored )
                        {
                        }
                    }
                }
            }
        catch( SendFailedException ex )
            {
            // retry once with a fully qualified local host name if the server demands one
            if( try_with_this_local_host == null )
                {
                // The retry happens only on the first attempt, so the nested call cannot retry
                // again. The outer finally clears parts only after the nested send returns, so the
                // retry still has the attachments.
                final Exception nextException = ex.getNextException();
                if( nextException != null && nextException.getMessage().startsWith("504 5.5.2") )
                    {
                    return send("localhost.localdomain");
                    }
                }
            LOG.error(ex.getMessage(), ex);
            error = true;
            sendEx = new MailFailedEx(ex.toString());
            // The exception splits the recipients into invalid, delivered and
            // valid-but-undelivered addresses.
            invalidAdds = ex.getInvalidAddresses();
            validSentAdds = ex.getValidSentAddresses();
            validUnsentAdds = ex.getValidUnsentAddresses();
            }
        catch( UnsupportedEncodingException ex )
            {
            LOG.error(ex.getMessage(), ex);
            error = true;
            sendEx = new MailFailedEx(ex.toString());
            }
        catch( final MessagingException me )
            {
            LOG.error(me.getMessage(), me);
            error = true;
            sendEx = new MailFailedEx(me.toString());
            }
        finally
            {
            parts.clear();
            }

        return !error;
        }

    /**
     * retrieve sending error
     *
     * @return error <br>
     */
    public final MailFailedEx getSendException()
        {
        // Null unless the latest send call failed.
        return sendEx;
        }

    /**
     * Copies the collection in iteration order into an array of exactly its size; start is 0, so
     * the arraycopy copies no entries from single_ad.
     */
    private static InternetAddress[] getAddressArray(final Collection<InternetAddress> ad, final InternetAddress... single_ad)
        {
        int start = 0;

        InternetAddress retval[] = new InternetAddress[start+ad.size()];
        int i = 0;

        for( InternetAddress internetAddress : ad )
            retval[i++] = internetAddress;

        System.arraycopy(single_ad, 0, retval, i, start);

        return retval;
        }
    }
