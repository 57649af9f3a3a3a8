/*
 * Runs the online update end to end against StandInServer. Setup offers version 2.1.0 with a
 * changelog to a client registered as 2.0.0, so the check always finds a newer version. download()
 * runs the check and builds a DownloadUpdate from the link it yields. One test expands a real zip
 * into a base dir and checks that the pending update is gone afterwards. The other shows a non-zip
 * download is refused and registers nothing.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.StandInServer;
import de.talvano.common.UpdateFile;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.ExecutionFailedException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The online update as the program joins it: check, download of the offered zip, expansion into
 * the base dir by update mode.
 */
public class ExpandUpdateTest {

    /**
     * A fresh folder per test, deleted afterwards, so each test serves only the update.zip it
     * writes itself.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private File updates;
    private StandInServer server;

    @Before
    public void startStandIn() throws Exception {
        updates = folder.newFolder("updates");
        // The served update folder holds the offered version and changelog before the server
        // starts; each test adds its own update.zip.
        StandInServer.write(new File(updates, "version"), "2.1.0");
        StandInServer.write(new File(updates, "changelog.txt"), "Neu: Handbuch");
        server = new StandInServer(updates);
        // Client 2.0.0 is older than the offered 2.1.0, so the check yields a download link.
        StandInServer.initPreferences("2.0.0");
    }

    @After
    public void stopStandIn() throws Exception {
        server.stop();
        // Preferences are removed after stopping so the next test starts on an empty node.
        StandInServer.removePreferences();
    }

    private DownloadUpdate download() throws Exception {
        // A single base URL is given. execute() must run before getUpdateZipDownloadLink, since
        // the link comes from the check's answer.
        QueryForUpdate query = new QueryForUpdate(new String[] {server.url("/updates/")});
        query.execute();
        return new DownloadUpdate(query.getUpdateZipDownloadLink());
    }

    @Test
    public void downloadedUpdateIsExpandedIntoBaseDirOnce() throws Exception {
        // One entry under a subfolder, to show that entry paths are kept when expanding.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "update.zip")));
        zip.putNextEntry(new ZipEntry("handbuch/Fred.pdf"));
        zip.write("%PDF-1.4 Handbuch".getBytes(StandardCharsets.UTF_8));
        // Closing writes the zip's central directory; without it the file would not be a readable
        // zip.
        zip.close();
        download().execute();
        // After the download, UserPreferences yields the pending update file under the update-file
        // key.
        File pending = UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), false);
        assertTrue(pending.isFile());

        File baseDir = folder.newFolder("base");
        ExpandUpdate expand = new ExpandUpdate();
        // init sets the target base dir and must come before execute.
        expand.init(baseDir);
        expand.execute();

        // The entry lands at baseDir/handbuch/Fred.pdf with its bytes unchanged, so the subfolder
        // was created.
        assertEquals("%PDF-1.4 Handbuch",
                new String(Files.readAllBytes(new File(baseDir, "handbuch/Fred.pdf").toPath()), StandardCharsets.UTF_8));
        // The pending zip is deleted after expansion; this is what makes the expansion happen only
        // once.
        assertFalse(pending.exists());
        // the next start finds no pending update and runs normally
        assertNull(UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), true));
    }

    @Test
    public void downloadThatIsNoZipIsRefused() throws Exception {
        // Plain text under the zip's name, so the download has no zip magic.
        StandInServer.write(new File(updates, "update.zip"), "kein Zip");
        try {
            download().execute();
            // Reached only if execute does not throw; fail's AssertionError is not an
            // ExecutionFailedException and so escapes the catch.
            fail("a download without zip magic must fail");
        } catch (ExecutionFailedException e) {
            // The exact user-facing message is part of the rule.
            assertEquals("Fehler 47 beim Laden der Updatedatei", e.getMessage());
        }
        // A refused download leaves no pending update behind.
        assertNull(UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), false));
    }
}
