/*
 * Checks that a refused activation code yields an error popup and no licence. A StandInServer
 * started for this test answers the licence request, and every code is refused. Preferences are
 * set up first, and the server and preferences are cleaned up in finally so a failing assertion
 * leaves nothing running.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.StandInServer;
import de.talvano.common.actions.PopupExecutionFailedException;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class EnterLicenceDialogTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusedActivationCodeGivesNoLicence() throws Exception {
        // Started inside the test and stopped in finally rather than by a rule, so it is stopped
        // even when an assertion fails.
        StandInServer server = new StandInServer(folder.newFolder("updates"));
        StandInServer.initPreferences("2.0.0");
        try {
            EnterLicenceDialog.FetchLicenceKey fetch = new EnterLicenceDialog.FetchLicenceKey();
            fetch.setActivationKey("ABCD-1234");
            // The licence request goes to the local server's path instead of an outside host.
            fetch.setLicenceUrl(server.url("/lizenzen/cgi_supplement.php"));
            // No extra URL parameters.
            fetch.setUrlParams(new Vector<String[]>());
            try {
                fetch.execute();
                fail("the activation server refuses every code");
            } catch (PopupExecutionFailedException e) {
                // The server's message arrives unchanged, including its trailing newline.
                assertEquals("Der Aktivierungscode ist unbekannt.\n", e.getMessage());
            }
            // A refused code leaves no licence string.
            assertNull(fetch.getLicenceString());
        } finally {
            server.stop();
            StandInServer.removePreferences();
        }
    }
}
