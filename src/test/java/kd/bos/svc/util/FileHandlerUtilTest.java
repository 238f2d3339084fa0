/*
 * Tests FileHandlerUtil's local staging. createSaveDir makes a fresh directory under user.home,
 * flushToLocal writes a stream to a temp file or a fixed-name file there, and createZipForLocal
 * packs a directory tree with entry names relative to it. Another test checks that a copy started
 * inside another copy's read keeps each target's bytes apart. The last test checks that
 * tryPhyDelFile and tryDelFile remove files from the attachment file service and accept blank or
 * null paths.
 */
package kd.bos.svc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

class FileHandlerUtilTest {

    @Test
    void stagesFilesAndZipsThemWithRelativeNames(@TempDir Path home) throws Exception {
        // createSaveDir resolves under user.home, so the test points it at a temp dir and restores
        // it in finally.
        String oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            File dir = FileHandlerUtil.createSaveDir("stage");
            assertTrue(dir.isDirectory());
            assertEquals(home.resolve("stage"), dir.toPath().getParent());
            // Each call returns a new child of home/stage, so two calls never share a directory.
            assertNotEquals(dir, FileHandlerUtil.createSaveDir("stage"));

            // With true, the name and suffix form a temp file name and the call returns its path.
            // With false, the name is used as-is and the suffix may be null.
            String temp = FileHandlerUtil.flushToLocal("abc", ".txt", new ByteArrayInputStream("one".getBytes()), dir, true);
            String fixed = FileHandlerUtil.flushToLocal("x.txt", null, new ByteArrayInputStream("two".getBytes()), dir, false);
            assertEquals("one", Files.readString(Path.of(temp)));
            assertEquals(new File(dir, "x.txt").getAbsolutePath(), fixed);
            Files.createDirectories(dir.toPath().resolve("sub"));
            Files.writeString(dir.toPath().resolve("sub/b.txt"), "three");

            // Entry names are relative to dir; nested files keep their subfolder joined by
            // File.separator.
            String zip = FileHandlerUtil.createZipForLocal("pack", ".zip", dir, true);
            Set<String> names = new TreeSet<>();
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                    names.add(e.getName() + "=" + new String(in.readAllBytes()));
                }
            }
            assertEquals(Set.of(new File(temp).getName() + "=one", "x.txt=two", "sub" + File.separator + "b.txt=three"), names);
            new File(zip).delete();

            File empty = home.resolve("empty").toFile();
            empty.mkdirs();
            // Zipping an empty directory throws KDException.
            assertThrows(KDException.class, () -> FileHandlerUtil.createZipForLocal("e", ".zip", empty, true));

            Files.writeString(home.resolve("plain"), "a file, not a folder");
            // A regular file at the target path makes createSaveDir throw, with a message ending
            // in that path plus a separator.
            KDBizException e = assertThrows(KDBizException.class, () -> FileHandlerUtil.createSaveDir("plain"));
            assertTrue(e.getMessage().endsWith(home.resolve("plain") + File.separator));
        } finally {
            System.setProperty("user.home", oldHome);
        }
    }

    @Test
    void aCopyStartedWhileAnotherIsReadingKeepsEachFilesBytes(@TempDir Path dir) throws Exception {
        // On its first bulk read this stream fills the buffer with 'A' and runs a second
        // flushToLocal of the same number of zeros. Every later read returns end of stream. The
        // single-byte read throws, so the copy must use bulk reads.
        InputStream outer = new InputStream() {
            private boolean done;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (done) {
                    return -1;
                }
                done = true;
                Arrays.fill(b, off, off + len, (byte) 'A');
                FileHandlerUtil.flushToLocal("inner.bin", null, new ByteArrayInputStream(new byte[len]), dir.toFile(), false);
                return len;
            }
        };
        String path = FileHandlerUtil.flushToLocal("outer.bin", null, outer, dir.toFile(), false);
        byte[] written = Files.readAllBytes(Path.of(path));
        // The outer file holds only 'A' bytes, so the nested copy's zeros never leak into it, and
        // the inner file has the outer file's length.
        assertTrue(written.length > 0);
        for (byte b : written) {
            assertEquals('A', b);
        }
        assertEquals(written.length, Files.size(dir.resolve("inner.bin")));
    }

    @Test
    void deletesStoredFilesFromFileService() throws Exception {
        // The nanoTime base keeps paths unique. Each upload is read back before any deletion to
        // prove the file exists.
        String base = "/h4test/" + System.nanoTime();
        for (String name : new String[] {"/phy.txt", "/del.txt"}) {
            String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, base + name, new ByteArrayInputStream(new byte[] {7})));
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
                assertArrayEquals(new byte[] {7}, in.readAllBytes());
            }
        }
        FileHandlerUtil.tryPhyDelFile(base + "/phy.txt");
        FileHandlerUtil.tryDelFile(base + "/del.txt");
        // Blank and null paths pass without throwing.
        FileHandlerUtil.tryPhyDelFile(" ");
        FileHandlerUtil.tryDelFile(null);
        // Reading a deleted path raises KDBizException.
        assertThrows(KDBizException.class, () -> FileServiceFactory.getAttachmentFileService().getInputStream(base + "/phy.txt"));
        assertThrows(KDBizException.class, () -> FileServiceFactory.getAttachmentFileService().getInputStream(base + "/del.txt"));
    }
}
