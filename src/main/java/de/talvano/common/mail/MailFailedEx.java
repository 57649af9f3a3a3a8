/*
 * Checked exception holding a mail failure message; SmtpMail stores one instead of throwing it.
 */
package de.talvano.common.mail;

public final class MailFailedEx extends Exception
    {
    public MailFailedEx(final String msg)
        {
        super(msg);
        }

    public MailFailedEx()
        {
        }
    }
