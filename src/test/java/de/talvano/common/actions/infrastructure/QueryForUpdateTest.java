/*
 * Checks QueryForUpdate against one StandInServer shared by the whole class. Before each test the
 * served version is reset to 2.1.0 with a two-line changelog. query() re-initialises the
 * preferences with the given client version and then runs the check. Three cases are covered: an
 * equal version means up to date, an older one yields the changelog and a link, and a missing
 * version yields the server's error text.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.StandInServer;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QueryForUpdateTest {

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    private static File updates;
    private static StandInServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        updates = FOLDER.newFolder("updates");
        server = new StandInServer(updates);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        server.stop();
        // Removed once at the end; each query already empties the node before filling it.
        StandInServer.removePreferences();
    }

    @Before
    public void offerVersion() throws Exception {
        // The trailing newline stays in; the tests expect "2.1.0\n" to compare equal to client
        // 2.1.0 and the changelog to give no empty last line.
        StandInServer.write(new File(updates, "version"), "2.1.0\n");
        StandInServer.write(new File(updates, "changelog.txt"), "Neu: Handbuch\nFehler behoben\n");
    }

    private QueryForUpdate query(String clientVersion) throws Exception {
        // Each call empties and refills the node, so one test's client version never reaches the
        // next.
        StandInServer.initPreferences(clientVersion);
        QueryForUpdate query = new QueryForUpdate(new String[] {server.url("/updates/")});
        query.execute();
        return query;
    }

    @Test
    public void noNewerVersionMeansUpToDate() throws Exception {
        // Equal versions: no error, and the client counts as latest.
        QueryForUpdate query = query("2.1.0");
        assertNull(query.getReasonNotSuccess());
        assertTrue(query.isAlreadyLatestVersion());
    }

    @Test
    public void newerVersionOffersChangelogAndDownload() throws Exception {
        // 2.0.3 is older than 2.1.0, so the changelog lines and a download link are expected.
        QueryForUpdate query = query("2.0.3");
        assertNull(query.getReasonNotSuccess());
        assertFalse(query.isAlreadyLatestVersion());
        assertEquals(Arrays.asList("Neu: Handbuch", "Fehler behoben"), query.getChangeLogLines());
        // The link is the base URL plus "download?version=" and the offered version.
        assertEquals(server.url("/updates/download?version=2.1.0"), query.getUpdateZipDownloadLink());
    }

    @Test
    public void errorAnswerIsTheReason() throws Exception {
        // without retoo.version the check sends version=null, which the server refuses
        QueryForUpdate query = query(null);
        // The reason is the server's error text as it is. Because the server did answer, the
        // failure is not treated as a possible missing network.
        assertEquals("unknown version null", query.getReasonNotSuccess());
        assertFalse(query.isAlreadyLatestVersion());
        assertFalse(query.isMaybeNoNetwork());
    }
}
