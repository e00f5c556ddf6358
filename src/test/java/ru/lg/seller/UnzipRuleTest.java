package ru.lg.seller;

import static org.junit.Assert.assertFalse;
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
    public void noArchiveEntryLandsOutsideItsTargetFolder() throws Exception {
        File archive = Support.lg("evil.zip");
        archive.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("page.htm"));
            zip.write("inside".getBytes());
            zip.putNextEntry(new ZipEntry("../outside.htm"));
            zip.write("outside".getBytes());
        }
        String[] folders = {"catalog", "device", "test", "news", "contacts"};
        new LgCatalogActivity().UnZip(archive, Support.lg("catalog").getPath());
        new DeviceActivity().UnZip(archive, Support.lg("device").getPath());
        new TestActivity().UnZip(archive, Support.lg("test").getPath());
        new NewsActivity().UnZip(archive, Support.lg("news").getPath());
        new ContactActivity().UnZip(archive, Support.lg("contacts").getPath());
        for (String folder : folders)
            assertTrue(folder, Support.lg(folder + "/page.htm").exists());
        assertFalse(Support.lg("outside.htm").exists());
    }
}
