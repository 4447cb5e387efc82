/*
 * Exercises the backup archive path in Robolectric, using only the app's cache directory. One test
 * builds a track's dat and idx files and packs them with ExternalUtil.zipFiles into an enciphered
 * archive. It checks that the bytes show neither a zip header nor the index text, then unpacks
 * with extractZip and compares the results byte for byte. The other test builds a zip whose entry
 * name climbs out with "../". It checks that unzipFile returns false and writes nothing inside or
 * beside the target folder.
 */
package app.evverex.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The backup zip format: Drive archives enciphered (Encipher2/Decipher2) through the app's zip code. */
@RunWith(RobolectricTestRunner.class)
public class BackupZipTest {

    /** A track archive as uploadOneFile makes it (dat + idx, enciphered) comes back whole through extractZip. */
    @Test
    public void encipheredArchiveRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Decipher2 gets its context through a static field, set here before extractZip runs.
        crypto.Decipher2.context = ctx;
        File dir = new File(ctx.getCacheDir(), "src");
        dir.mkdirs();
        File dat = new File(dir, "20231114_1700000000000.dat");
        // 36 * 50 gives 1800 bytes; the pattern i * 7 mod 256 repeats only every 256 bytes, so a
        // copy shifted by fewer bytes fails assertArrayEquals.
        byte[] data = new byte[36 * 50];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Files.write(dat.toPath(), data);
        File idx = new File(dir, "20231114_1700000000000.idx");
        FileUtil.writeText(idx, "1700000000000\t0\tHill\n", false);
        File z = new File(ctx.getCacheDir(), dat.getName() + ".z");
        ExternalUtil.zipFiles(z, dir.getAbsolutePath(), new File[]{dat, idx}, false, true, null);

        // enciphered: not a readable zip, and the plain index text is not in it
        byte[] raw = Files.readAllBytes(z.toPath());
        // A plain zip begins with the local header signature 'P','K', so the enciphered output
        // must not start with it.
        assertFalse(raw[0] == 'P' && raw[1] == 'K');
        // ISO-8859-1 maps each byte to exactly one char, so the search runs over the raw bytes.
        assertFalse(new String(raw, "ISO-8859-1").contains("Hill"));

        File out = new File(ctx.getCacheDir(), "out");
        ExternalUtil.extractZip(z, new File(ctx.getCacheDir(), "plain.zip"), out);
        assertArrayEquals(data, Files.readAllBytes(new File(out, dat.getName()).toPath()));
        assertEquals("1700000000000\t0\tHill\n", FileUtil.readFileText(new File(out, idx.getName())));
        // The folder must hold exactly one file that GoogleDriveSync.datFilter accepts, the
        // extracted dat.
        assertEquals(1, out.listFiles(GoogleDriveSync.datFilter).length);
    }

    /** unzipFile refuses an archive whose entry would land outside the target folder. */
    @Test
    public void entryOutsideTargetIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File zip = new File(ctx.getCacheDir(), "bad.yamatabilog");
        try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zip))) {
            // Written relative to the target folder, this name would resolve to
            // cacheDir/escaped.dat.
            zo.putNextEntry(new ZipEntry("../escaped.dat"));
            zo.write(1);
            zo.closeEntry();
        }
        File target = new File(ctx.getCacheDir(), "work");
        target.mkdirs();
        assertFalse(ExternalUtil.unzipFile(zip, target, null));
        assertFalse(new File(ctx.getCacheDir(), "escaped.dat").exists());
        // The refused archive leaves the target folder empty, with no partial output.
        assertTrue(target.list().length == 0);
    }
}
