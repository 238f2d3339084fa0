// Stand-in for the host platform's attachment file service: files live in a local folder (system
// property fileservice.root, by default <java.io.tmpdir>/kd-fileservice), one file per path.
// delete moves a file to the .recycle folder under the root; physicalDelete removes its bytes.
package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;

/**
 * Every path is resolved under the root; one that normalizes outside it or to the root itself
 * throws KDBizException. With createNewFileWhenExists, a taken a.txt becomes a(1).txt, then
 * a(2).txt, and the returned path carries that name; otherwise an existing file is replaced.
 * Deleting into the recycle folder overwrites an earlier copy of the same path.
 */
public class AttachmentFileService implements FileService {
    private static final String RECYCLE = ".recycle";

    private static Path getRoot() {
        return Paths.get(System.getProperty("fileservice.root",
                Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString())).toAbsolutePath().normalize();
    }

    private static Path resolve(String path) {
        Path root = getRoot();
        Path file = root.resolve(path.replace('\\', '/').replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new KDBizException("illegal file path: " + path);
        }
        return file;
    }

    @Override
    public String upload(FileItem item) {
        String path = item.getPath().replace('\\', '/');
        path = path.startsWith("/") ? path : "/" + path;
        Path file = resolve(path);
        if (item.isCreateNewFileWhenExists()) {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            for (int n = 1; Files.exists(file); n++) {
                String next = dot < 0 ? name + "(" + n + ")" : name.substring(0, dot) + "(" + n + ")" + name.substring(dot);
                file = file.resolveSibling(next);
            }
            path = path.substring(0, path.lastIndexOf('/') + 1) + file.getFileName();
        }
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (NoSuchFileException e) {
            throw new KDBizException("file not found: " + path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String path) {
        Path file = resolve(path);
        Path target = getRoot().resolve(RECYCLE).resolve(getRoot().relativize(file));
        try {
            Files.createDirectories(target.getParent());
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (NoSuchFileException e) {
            throw new KDBizException("file not found: " + path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void physicalDelete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getAttachFileServiceExt();
    }
}
