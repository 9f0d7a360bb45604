package de.prinonor.powerfolder.server.core;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.cache.ServerMaintenance;
import de.prinonor.powerfolder.server.cache.ServerServices;

/**
 * The avatars of accounts, groups and organizations and the thumbnails of images. An avatar is
 * kept as PNG below the avatars folder of the server resources in two sizes, a large one
 * ({@value #LARGE}) and a small one ({@value #SMALL}); thumbnails are kept below the misc files.
 */
public class AvatarFiles {

    public static final int LARGE = 256;
    public static final int SMALL = 32;
    private static final int LARGE_PIXELS = 150;
    private static final int SMALL_PIXELS = 24;

    private static final Map<Controller, AvatarFiles> INSTANCES = new ConcurrentHashMap<>();

    private final Controller controller;

    private AvatarFiles(Controller controller) {
        this.controller = controller;
    }

    public static AvatarFiles getInstance(Controller controller) {
        return INSTANCES.computeIfAbsent(controller, AvatarFiles::new);
    }

    public static AvatarFiles forController(Controller controller) {
        return getInstance(controller);
    }

    /**
     * @return the file of the avatar in the stored size nearest to the wanted
     *         one; it may not exist.
     */
    public Path getAvatarPath(String oid, int size) {
        int stored = size > SMALL ? LARGE : SMALL;
        return getAvatarDir().resolve(oid + '_' + stored + ".png");
    }

    public Path getAvatarFile(String oid, int size) {
        return getAvatarPath(oid, size);
    }

    /**
     * Stores the image as avatar in both sizes.
     */
    public void storeAvatar(Path image, String oid) throws IOException {
        Files.createDirectories(getAvatarDir());
        scaleImage(image, getAvatarPath(oid, LARGE), LARGE_PIXELS, LARGE_PIXELS);
        scaleImage(image, getAvatarPath(oid, SMALL), SMALL_PIXELS, SMALL_PIXELS);
    }

    /**
     * Downloads the avatar from the URL and stores it.
     *
     * @throws FileNotFoundException
     *             if the URL has no avatar.
     */
    public void saveAvatar(URL url, String oid) throws IOException {
        Path temp = Files.createTempFile(oid, null);
        try {
            try (InputStream in = url.openStream()) {
                Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            }
            storeAvatar(temp, oid);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * @return the size in bytes of the large avatar, 0 if there is none.
     */
    public long getAvatarSize(String oid) throws IOException {
        Path p = getAvatarPath(oid, LARGE);
        return Files.exists(p) ? Files.size(p) : 0;
    }

    /**
     * @return the time the avatar was last changed, -1 if there is none.
     */
    public long getLastModified(String oid) {
        Path p = getAvatarPath(oid, LARGE);
        try {
            return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    public void deleteAvatar(String oid) throws IOException {
        Files.deleteIfExists(getAvatarPath(oid, LARGE));
        Files.deleteIfExists(getAvatarPath(oid, SMALL));
    }

    public void remove(String oid) throws IOException {
        deleteAvatar(oid);
    }

    /**
     * @return the thumbnail of the image file, made when missing or older
     *         than the file.
     * @throws FileNotFoundException
     *             if the file is not on disk.
     */
    public Path getThumbnailPath(FileInfo fileInfo, int size) throws IOException {
        Path source = fileInfo.getDiskFile(controller.getFolderRepository());
        if (source == null || Files.notExists(source)) {
            throw new FileNotFoundException(String.valueOf(fileInfo));
        }
        Path dir = Controller.getMiscFilesLocation().resolve("thumbnails");
        Files.createDirectories(dir);
        String name = Integer.toHexString(source.toAbsolutePath().toString()
            .hashCode()) + '_' + size + ".png";
        Path thumbnail = dir.resolve(name);
        if (Files.notExists(thumbnail)
            || Files.getLastModifiedTime(thumbnail).compareTo(
                Files.getLastModifiedTime(source)) < 0)
        {
            scaleImage(source, thumbnail, size, size);
        }
        return thumbnail;
    }

    /**
     * Writes the image scaled to fit into width x height (keeping its
     * proportions) as PNG.
     */
    public void scaleImage(Path source, Path target, int width, int height)
        throws IOException
    {
        BufferedImage image = ImageIO.read(source.toFile());
        if (image == null) {
            throw new IOException("Not an image: " + source);
        }
        double scale = Math.min((double) width / image.getWidth(),
            (double) height / image.getHeight());
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h,
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, w, h, null);
        } finally {
            g.dispose();
        }
        Files.createDirectories(target.toAbsolutePath().getParent());
        ImageIO.write(scaled, "png", target.toFile());
    }

    private Path getAvatarDir() {
        return ServerServices.getInstance(controller).getServerFolder()
            .getMaintenanceFolder().getLocalBase().resolve(
                ServerMaintenance.AVATARS_DIR);
    }
}
