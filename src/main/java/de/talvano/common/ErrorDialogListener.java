/*
 * Turns a reported error into a modal Swing dialog and, when an exception is attached, into a
 * second modal dialog that builds a text report and can send it over HTTP. errorOccured logs the
 * error, builds the first dialog and blocks until it closes. Its more-info button builds the
 * report from the abstract hooks programInfo, buildContextInformation and unreturnedDbStatements,
 * system properties, the stack trace and stored preferences. The send button passes the report,
 * the user's note and a sender address as URL query parameters to a configurable address and
 * checks the first response line. Subclasses supply the three hooks, and the frame given to the
 * constructor owns both dialogs.
 */
package de.talvano.common;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionWithArgument;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * Shows a dialog to the user when an error occurs.
 * <p/>
 * Add the error listener via {@link de.talvano.common.ExceptionCollector}
 */
public abstract class ErrorDialogListener implements ExceptionListener {

    /**
     * Records every reported error with its throwable before any dialog is built.
     */
    private static final Logger LOG = Logger.getLogger( ErrorDialogListener.class );

    /**
     * create the error listener with the frame as superframe for the error popups
     */
    protected ErrorDialogListener( JFrame superFrame ) {
        // The frame becomes the owner of the modal error dialog and the extended-info dialog.
        this.superFrame = superFrame;
    }

    /**
     * shows a slightly different message and adds some extended infromation if exc is not null
     *
     * @param message      message to be shown
     * @param exc          exception that caused the error message, can be null
     * @param userError    Does the end user probably need to change sth ?
     * @param causedAction action that caused the error
     */
    public final void errorOccured( final String message, final Throwable exc, final boolean userError, final AbstractAction causedAction ) {
        // Logging comes first, so the error is recorded even if building the dialog fails later.
        LOG.error( "Error occured" + ( userError ? ", probably user" : "" ) + ".", exc );
        // Without an exception the plain message is shown; with one, a hint text is appended after
        // a blank line, taken from a different key when userError is true.
        final String msg = exc == null ? message : ( message + "\n\n" + ( userError ? Intl.intl( "errordialog.extended.user" ) : Intl.intl( "errordialog.extended" ) ) );
        final JTextArea textArea = new JTextArea( msg );
        textArea.setEditable( false );
        textArea.setWrapStyleWord( true );
        textArea.setLineWrap( true );
        textArea.setFont( GuiUtils.FONT_DEFAULT );
        textArea.setOpaque( false );
        // Caret at position 0 keeps the scroll view at the start of a long message.
        textArea.setCaretPosition( 0 );
        textArea.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
        JScrollPane scrollPane = new JScrollPane( textArea );
        // The dialog is modal, so setVisible(true) at the end of this method blocks the caller
        // until OK or the more-info button closes it.
        final JDialog dialog = new JDialog( superFrame, true );
        dialog.getContentPane().setLayout( new MigLayout( new LC().fill().width( "400" ).height( "300" ) ) );
        // The text spans the whole row, takes all spare space, and wraps so the buttons go on the
        // next row.
        dialog.getContentPane().add( scrollPane, new CC().spanX().grow().push().wrap() );
        JButton okButton = createButton( Intl.intl( "dia.bt.ok" ) );
        okButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e ) {
                dialog.setVisible( false );
                dialog.dispose();
            }
        } );
        // MigLayout's left tag puts OK on the left, and more-info on the right when it is present.
        dialog.getContentPane().add( okButton, new CC().tag( "left" ) );
        // The more-info button exists only when an exception was passed, because the report is
        // built around its stack trace.
        if ( exc != null ) {
            JButton moreInfo = createButton( Intl.intl( "errordialog.bt.extended" ) );
            moreInfo.addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    // This second area shows the caller's message without the hint text added for
                    // the first dialog.
                    final JTextArea textArea = new JTextArea( message );
                    textArea.setLineWrap( true );
                    textArea.setWrapStyleWord( true );
                    textArea.setEditable( false );
                    textArea.setOpaque( false );
                    textArea.setFont( GuiUtils.FONT_DEFAULT );
                    textArea.setCaretPosition( 0 );
                    textArea.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
                    // Horizontal scrolling is turned off so the wrapped message always fits the
                    // dialog width.
                    JScrollPane scrollPane = new JScrollPane( textArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
                    final StringBuilder errorInfo = new StringBuilder();
                    // The report is built in this order: program info, context info, OS, JVM, the
                    // action if any, an arguments line, the stack trace, then
                    // unreturnedDbStatements.
                    errorInfo.append( programInfo() ).append( "\n" ).append( buildContextInformation() );
                    errorInfo.append( Intl.intl( "errordialog.de.os",
                                                 System.getProperty( "os.name" ),
                                                 System.getProperty( "os.version" ),
                                                 System.getProperty( "os.arch" ) ) ).append( "\n" );
                    errorInfo.append( Intl.intl( "errordialog.de.jvm",
                                                 System.getProperty( "java.runtime.version" ),
                                                 System.getProperty( "java.vm.vendor" ) ) );
                    // A null action leaves out the action line; otherwise both its display name
                    // and its class name are recorded.
                    if ( causedAction != null ) {
                        errorInfo.append( "\n" ).append( Intl.intl( "errordialog.de.action", causedAction.getName(), causedAction.getClass().getName() ) );
                    }
                    // Only actions of type ActionWithArgument get the extra arguments line.
                    if ( causedAction instanceof ActionWithArgument ) {
                        errorInfo.append( "\n" );
                        Object argument = null;
                        final StringBuilder args = new StringBuilder();
                        if ( argument instanceof Collection ) {
                            Collection collection = ( Collection ) argument;
                            int i = 0;
                            int num = collection.size();
                            Iterator iterator = collection.iterator();
                            while ( iterator.hasNext() ) {
                                Object o = iterator.next();
                                i++;
                                if ( i < num ) {
                                    args.append( ", " );
                                }
                                if ( i == 10 && num > 10 ) {
                                    args.append( Intl.intl( "errordialog.de.more", num - 10 ) );
                                }
                            }
                        }
                        errorInfo.append( Intl.intl( "errordialog.de.arguments", args ) );
                    }
                    // Stuff.getStackTrace turns the exception into text; it is placed after a
                    // blank line below the header lines.
                    errorInfo.append( "\n\n" ).append( Stuff.getStackTrace( exc ) );
                    errorInfo.append( unreturnedDbStatements() );
                    errorInfo.append( "\n" );
                    // Collects name=value lines for these preference keys, with unset keys left
                    // out; it is kept apart from errorInfo so the send handler can add it under
                    // its own heading.
                    final StringBuilder retooProp = new StringBuilder();
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.product", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.version", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.installation", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.incarnation", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.family", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.downloadable", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.buildtime", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.compiletime", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.builder", retooProp );
                    ErrorDialogListener.appendPropValIfNotNull( "retoo.ch", retooProp );
                    // The text shown to the user is errorInfo plus, when any property is set, the
                    // property block after a newline, so it matches what gets sent.
                    final StringBuilder toCopy = new StringBuilder( errorInfo.toString() );
                    if ( retooProp.length() > 0 ) {
                        toCopy.append( "\n" ).append( retooProp.toString() );
                    }
                    JTextArea infoArea = new JTextArea( toCopy.toString() );
                    // No line wrapping, with horizontal scrolling, so stack trace lines keep their
                    // layout.
                    infoArea.setLineWrap( false );
                    infoArea.setEditable( false );
                    infoArea.setFont( GuiUtils.FONT_DEFAULT );
                    JScrollPane infoScrollPane = new JScrollPane( infoArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                    // A second modal dialog with the same owner frame as the first.
                    final JDialog infoDialog = new JDialog( superFrame, true );
                    JButton closeButton = createButton( Intl.intl( "errordialog.bt.closewindow" ) );
                    closeButton.addActionListener( new ActionListener() {
                        public void actionPerformed( ActionEvent e ) {
                            infoDialog.setVisible( false );
                            infoDialog.dispose();
                        }
                    } );
                    final JTextArea annotationTextArea = new JTextArea();
                    annotationTextArea.setLineWrap( true );
                    annotationTextArea.setFont( GuiUtils.FONT_DEFAULT );
                    final JScrollPane annotationScrollPane = new JScrollPane( annotationTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
                    final JTextField fromField = new JTextField();
                    // The sender field is prefilled with the address saved by an earlier send, or
                    // left empty if none was stored.
                    String mailAddress = UserPreferences.getProperty( "bugreport.mailaddress" );
                    fromField.setText( mailAddress == null ? "" : mailAddress );
                    JButton sendError = createButton( Intl.intl( "errordialog.senderror" ) );
                    sendError.addActionListener( new ActionListener() {
                        public void actionPerformed( ActionEvent e ) {
                            try {
                                // The typed address is saved before sending, so it is kept for the
                                // next report even if this send fails.
                                UserPreferences.setProperty( "bugreport.mailaddress", fromField.getText() );
                                String subject = "Interner Fehler";
                                if ( causedAction != null ) {
                                    subject = subject + " in Aktion '" + causedAction.getName() + "'";
                                }
                                // The report body has labelled sections in a fixed order: the
                                // user's note, the original message, the full errorInfo, and the
                                // property block only when it is not empty.
                                StringBuilder error = new StringBuilder();
                                error.append( "------- Benutzer sagt:\n" ).append( annotationTextArea.getText() );
                                error.append( "\n------- Programm sagt:\n" ).append( message );
                                error.append( "\n------- Exception sagt:\n" ).append( errorInfo );
                                if ( retooProp.length() > 0 ) {
                                    error.append( "\n------- Umgebung sagt:\n" ).append( retooProp );
                                }
                                // The base address comes from the bugreport.url preference, or a
                                // built-in default when unset; subject, body and sender follow as
                                // query parameters, each URL-encoded as UTF-8.
                                StringBuilder url = new StringBuilder();
                                String reportUrl = UserPreferences.getProperty( "bugreport.url" );
                                url.append( reportUrl == null ? "http://www.reports.example/bugreporter/index.php" : reportUrl );
                                url.append( "?subject=" );
                                url.append( URLEncoder.encode( subject, "UTF-8" ) );
                                url.append( "&error=" );
                                url.append( URLEncoder.encode( error.toString(), "UTF-8" ) );
                                url.append( "&from=" );
                                url.append( URLEncoder.encode( fromField.getText(), "UTF-8" ) );
                                URL realUrl = new URL( url.toString() );
                                URLConnection con = NetUtils.openConnection( realUrl, false );
                                HttpURLConnection httpURLConnection = ( HttpURLConnection ) con;
                                // Only the first response line is read, and the finally block
                                // closes the reader even if reading throws.
                                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( httpURLConnection.getInputStream() ) );
                                String s;
                                try {
                                    s = bufferedReader.readLine();
                                }
                                finally {
                                    bufferedReader.close();
                                }
                                // Success means that first line starts with ok in any letter case,
                                // for example OK or ok saved; an empty response gives null and is
                                // treated as failure.
                                if ( s != null && s.toLowerCase().startsWith( "OK".toLowerCase() ) ) {
                                    // On success an information popup appears and the info dialog
                                    // closes; on failure the dialog stays open so the user can try
                                    // again.
                                    GuiUtils.showInformationPopUp( Intl.intl( "errordialog.ti.errorsent" ), Intl.intl( "errordialog.in.errorsent" ), true, superFrame );
                                    infoDialog.setVisible( false );
                                    infoDialog.dispose();
                                }
                                else {
                                    GuiUtils.showErrorPopup( s + "\n" + Intl.intl( "errordialog.er.sentfailed", "(E120)" ) );
                                }
                            }
                            catch (UnsupportedEncodingException e1) {
                                // Each failure kind shows its own code, E121 to E123; the two
                                // specific exceptions must be caught before IOException, which
                                // they extend.
                                GuiUtils.showErrorPopup( Intl.intl( "errordialog.er.sentfailed", "(E121)" ) );
                            }
                            catch (MalformedURLException e1) {
                                GuiUtils.showErrorPopup( Intl.intl( "errordialog.er.sentfailed", "(E122)" ) );
                            }
                            catch (IOException e1) {
                                GuiUtils.showErrorPopup( Intl.intl( "errordialog.er.sentfailed", "(E123)" ) );
                            }
                        }
                    } );
                    // Rows from top to bottom: heading, message, the report to be sent,
                    // instructions, a note field, the sender field, then close on the left and
                    // send on the right.
                    Container contentPane = infoDialog.getContentPane();
                    contentPane.setLayout( new MigLayout( new LC().fill().width( "600" ) ) );
                    contentPane.add( new JLabel( Intl.intl( "errordialog.erroroccured" ) ), new CC().spanX().wrap() );
                    contentPane.add( scrollPane, new CC().spanX().grow().push().gapBottom( "unrel" ).wrap() );
                    contentPane.add( new JLabel( Intl.intl( "errordialog.sentfollowinginfo" ) ), new CC().spanX().wrap() );
                    contentPane.add( infoScrollPane, new CC().spanX().grow().gapBottom( "unrel" ).wrap() );
                    contentPane.add( new JLabel( Intl.intl( "errordialog.instruction" ) ), new CC().spanX().grow().wrap() );
                    contentPane.add( new JLabel( Intl.intl( "errordialog.annotations" ) ) );
                    contentPane.add( annotationScrollPane, new CC().growX().pushX().wrap() );
                    contentPane.add( new JLabel( Intl.intl( "errordialog.from" ) ) );
                    contentPane.add( fromField, new CC().growX().wrap() );
                    contentPane.add( closeButton, new CC().tag( "left" ) );
                    contentPane.add( sendError, new CC().tag( "right" ) );
                    infoDialog.setTitle( Intl.intl( "errordialog.extendedinfo" ) );
                    // The dialog is packed to its preferred size, then limited by
                    // GuiUtils.ensureFitsIntoMaximumDimension before centering, so a long stack
                    // trace cannot make it larger than that limit.
                    infoDialog.pack();
                    GuiUtils.ensureFitsIntoMaximumDimension( infoDialog );
                    GuiUtils.centerOnScreen( infoDialog );
                    // Because the info dialog is modal, this call blocks until it closes; only
                    // then are the first error dialog hidden and disposed, so it stays behind the
                    // info dialog meanwhile.
                    infoDialog.setVisible( true );
                    dialog.setVisible( false );
                    dialog.dispose();
                }
            } );
            dialog.getContentPane().add( moreInfo, new CC().tag( "right" ) );
        }
        dialog.setTitle( Intl.intl( "errordialog.wt" ) );
        dialog.pack();
        // Enter triggers OK, and OK also asks for focus before the dialog is shown.
        dialog.getRootPane().setDefaultButton( okButton );
        GuiUtils.centerOnScreen( dialog );
        okButton.requestFocusInWindow();
        dialog.setVisible( true );
    }

    /**
     * All dialog buttons are created here, in one place.
     */
    static JButton createButton( String label ) {
        return new JButton( label );
    }

    /**
     * append name=value strings if !=null
     */
    static void appendPropValIfNotNull( @NonNls String name, StringBuilder builder ) {
        // Reads the key from UserPreferences; for example, if retoo.version were set to 3, the
        // line retoo.version=3 followed by a newline is appended, and an unset key adds nothing.
        String value = UserPreferences.getProperty( name );
        if ( value != null ) {
            builder.append( name ).append( "=" ).append( value ).append( "\n" );
        }
    }

    /**
     * @return some context information of what the user is doing, added to error messages
     */
    protected abstract String buildContextInformation();

    /**
     * @return application information to be added to error messages
     */
    public abstract String programInfo();

    /**
     * @return some stuff appended to error messages
     */
    public abstract String unreturnedDbStatements();

    /**
     * Package-private owner frame for both modal dialogs and the success popup; it is set only by
     * the constructor.
     */
    JFrame superFrame;
}
