/*
 * Checks a rule shared by the UnZip methods of five activities. An archive containing a
 * ../outside.htm entry must make UnZip throw a RuntimeException. The regular entries that come
 * before it must still land in the target folder, and nothing may be written beside it. One
 * archive is built under LG and fed to all five, each unpacking into its own folder.
 */
package ru.lg.seller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnzipRuleTest {

    @Test
    public void noArchiveEntryLandsOutsideItsTargetFolderAndTheFailureIsReported() throws Exception {
        File archive = Support.lg("evil.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            // a folder entry after a file in it: the folder is there already
            zip.putNextEntry(new ZipEntry("sub/page.htm"));
            zip.putNextEntry(new ZipEntry("sub/"));
            zip.putNextEntry(new ZipEntry("page.htm"));
            zip.write("inside".getBytes());
            // The escaping entry comes last, so page.htm is already written when UnZip rejects the
            // archive. The page.htm checks at the end rely on this order.
            zip.putNextEntry(new ZipEntry("../outside.htm"));
            zip.write("outside".getBytes());
        }
        String[] folders = {"catalog", "device", "test", "news", "contacts"};
        assertThrows(RuntimeException.class, () -> new LgCatalogActivity().UnZip(archive, Support.lg("catalog").getPath()));
        assertThrows(RuntimeException.class, () -> new DeviceActivity().UnZip(archive, Support.lg("device").getPath()));
        assertThrows(RuntimeException.class, () -> new TestActivity().UnZip(archive, Support.lg("test").getPath()));
        assertThrows(RuntimeException.class, () -> new NewsActivity().UnZip(archive, Support.lg("news").getPath()));
        assertThrows(RuntimeException.class, () -> new ContactActivity().UnZip(archive, Support.lg("contacts").getPath()));
        for (String folder : folders)
            assertTrue(folder, Support.lg(folder + "/page.htm").exists());
        // LG/outside.htm is where ../outside.htm resolves from any of the five target folders.
        assertFalse(Support.lg("outside.htm").exists());
    }
}
