/*
 * Mails a finalized exam through ExportVignettesViaEmail to an in-process GreenMail SMTP server,
 * then reads the attached Pruefung.xml back with FredXmlImporter. The exam and its expected texts
 * come from ExamJobsSupport, and the pool comes from FredJobsSupport. Each test sets the mail
 * server preferences itself. stopSmtp clears "mailserver" and calls ExamJobsSupport.leave, so
 * later tests start without a server set. The second test leaves the server unset and expects the
 * failure to arrive through the error listener, with nothing received.
 */
package de.talvano.fred.export;

import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.ExamJobsSupport.TEXTS;
import static de.talvano.fred.gui.ExamJobsSupport.examOf;
import static de.talvano.fred.gui.ExamJobsSupport.nothing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import de.talvano.common.Feature;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "Per E-Mail senden" of the "Export" step. The tool is offered only with the licence feature
 * FRED_SEND_EXAM_VIA_EMAIL; the test starts behind that check, with what the tool hands to
 * ExportVignettesViaEmail, and a local SMTP server the mail server settings point at.
 */
public class ExamMailJobsTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Started before and stopped after every test, so received messages never carry over between
    * tests.
    */
   private GreenMail smtp;

   @Before
   public void startSmtp() {
      // A dynamic port avoids a clash on the fixed test port; the port actually bound is read back
      // below to fill the preferences.
      smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
      smtp.start();
   }

   @After
   public void stopSmtp() throws Exception {
      smtp.stop();
      // Runs after every test, passed or failed, because UserPreferences keep their values beyond
      // a single test.
      UserPreferences.setProperty("mailserver", null);
      de.talvano.fred.gui.ExamJobsSupport.leave();
   }

   /** As SendViaMail does: copies of the exam's vignettes, headings left out. */
   private static List<Vignette> vignettesOf(Exam exam) {
      // Each vignette is copied before the heading check, so the sender only gets copies and never
      // the exam's own vignettes.
      List<Vignette> ret = new ArrayList<Vignette>();
      for (int i = 0; i < exam.countVignettes(); i++) {
         Vignette v = exam.getVignette(i).copyVignette();
         if (!v.isHeading())
            ret.add(v);
      }
      return ret;
   }

   @Test
   public void finalizedExamIsMailedWithItsVignettesAsPruefungXml() throws Exception {
      Exam exam = examOf("Mail Physik");
      // The licence feature is not granted here, which is why the test builds
      // ExportVignettesViaEmail directly instead of going through the tool.
      assertFalse(FredMain.checkFeature(Feature.FRED_SEND_EXAM_VIA_EMAIL));
      // finalizeExam runs on the event dispatch thread, and invokeAndWait blocks until it has
      // finished, so the exam is final before anything is sent.
      SwingUtilities.invokeAndWait(() -> pool().finalizeExam(exam));
      UserPreferences.setProperty("mailserver", "127.0.0.1");
      UserPreferences.setProperty("mailserver.port", String.valueOf(smtp.getSmtp().getPort()));
      UserPreferences.setProperty("uz.betreuer.senderaddress", "fred@example.org");
      UserPreferences.setProperty("uz.betreuer.sendername", "Fred");

      ExportVignettesViaEmail send = new ExportVignettesViaEmail();
      send.init("pruefungsamt@example.org", vignettesOf(exam), exam.getName());
      // The checks below read the action's exception and the server's inbox straight after this
      // call returns.
      ActionRunner.executeActionSync(send);

      assertNull(send.getSendException());
      MimeMessage[] received = smtp.getReceivedMessages();
      assertEquals(1, received.length);
      // The subject is "Prüfung " followed by the exam name passed to init.
      assertEquals("Prüfung Mail Physik", received[0].getSubject());
      assertEquals("pruefungsamt@example.org", received[0].getRecipients(Message.RecipientType.TO)[0].toString());
      Multipart parts = (Multipart) received[0].getContent();
      File xml = null;
      // Walks every body part and keeps the one named Pruefung.xml. It is copied to a temp file
      // because FredXmlImporter reads from a File.
      for (int i = 0; i < parts.getCount(); i++) {
         Part p = parts.getBodyPart(i);
         if ("Pruefung.xml".equals(p.getFileName())) {
            xml = tmp.newFile("Pruefung.xml");
            try (InputStream in = p.getInputStream()) {
               Files.copy(in, xml.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
         }
      }
      assertNotNull("no Pruefung.xml attached", xml);
      List<Vignette> back = new FredXmlImporter(xml, pool()).parse(nothing());
      // Four vignettes come back. The third one carries TEXTS.get(4), not TEXTS.get(2), because
      // the complex second vignette takes up the texts in between.
      assertEquals(4, back.size());
      assertEquals(TEXTS.get(0), back.get(0).getQuestion(0).getText());
      assertTrue(back.get(1).isComplex());
      assertEquals(TEXTS.get(4), back.get(2).getQuestion(0).getText());
   }

   @Test
   public void withoutAMailServerSetNothingIsSent() throws Exception {
      Exam exam = examOf("Mail ohne Server");
      // Unset explicitly, because an earlier test in the same JVM may have left a server
      // configured.
      UserPreferences.setProperty("mailserver", null);
      ExportVignettesViaEmail send = new ExportVignettesViaEmail();
      send.init("pruefungsamt@example.org", vignettesOf(exam), exam.getName());
      // A one-element array lets the lambda store the message it is handed.
      String[] failure = new String[1];
      send.setErrorListener((name, e) -> failure[0] = e.getMessage());
      ActionRunner.executeActionSync(send);

      // The failure is awaited rather than read at once, because the error listener may be called
      // after executeActionSync has returned.
      de.talvano.fred.FredJobsSupport.await(() -> failure[0] != null, "the failure to be reported");
      // The message must equal the localised text for the missing-host key, and the server must
      // have received nothing.
      assertEquals(de.talvano.common.Intl.intl("smtpmail.missing.mailserver.host"), failure[0]);
      assertEquals(0, smtp.getReceivedMessages().length);
   }
}
