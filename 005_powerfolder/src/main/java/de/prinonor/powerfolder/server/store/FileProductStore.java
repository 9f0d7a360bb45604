/*
 * Persists products as XML files, one per product, under database/product in the folder's local
 * base. Each file name is the Base64 form of the product OID, with invalid file name characters
 * removed, plus ".xml". save and delete notify the folder with scanChangedFile so it picks up the
 * change. Lookups by article number and visible products go through loadAll, which decodes every
 * file and sorts the result. I/O and decoding errors are only logged at FINE level and show up as
 * null or missing entries.
 */
package de.prinonor.powerfolder.server.store;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Product;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.crm.ProductStore;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks for products definitions in {@link #productDirectory}
 *
 */
public class FileProductStore implements ProductStore {
    private static final Logger LOG = Logger.getLogger(FileProductStore.class
        .getName());
    public final static String productDirectory = "database/product";
    private Folder folder;
    private Path storageDirectory;

    public FileProductStore(Folder folder) {
        Reject.ifNull(folder, "Folder");
        this.folder = folder;
        // Computed once from the local base, so a later change of that base is not reflected.
        this.storageDirectory = folder.getLocalBase().resolve(productDirectory);
    }

    // Actions ****************************************************************

    @Override
    public synchronized void save(Product product) {
        Reject.ifNull(product, "Product");
        Reject.ifBlank(product.getOID(), "OID is null");

        try {
            // Failing to create the directory is only logged; the write that follows then fails
            // and is logged as well.
            Files.createDirectories(storageDirectory);
        } catch (IOException e) {
            LOG.fine(e.toString());
        }
        Path file = storageDirectory.resolve(toFileName(product.getOID()));
        writeFile(product, file);
        // Runs even if writing failed, so the folder re-scans whatever is on disk.
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, file));
    }

    @Override
    public synchronized void delete(String productOid) {
        Reject.ifBlank(productOid, "OID is null");

        if (Files.notExists(storageDirectory)) {
            return;
        }
        // A missing file makes Files.delete throw NoSuchFileException, which is logged; the scan
        // still runs.
        Path file = storageDirectory.resolve(toFileName(productOid));
        try {
            Files.delete(file);
        } catch (IOException e) {
            LOG.fine(e.toString());
        }
        folder.scanChangedFile(FileInfoFactory.lookupInstance(folder, file));
    }

    // Loading ****************************************************************

    @Override
    public synchronized Product findByOid(String productOid) {
        if (Files.notExists(storageDirectory)) {
            return null;
        }
        return readFile(storageDirectory.resolve(toFileName(productOid)));
    }

    @Override
    public Product findByArticleNo(String articleNo) {
        // Returns the first match in sorted order.
        for (Product product : loadAll()) {
            if (product.getArticleNo().equals(articleNo)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public synchronized List<Product> loadAll() {
        List<Product> prod = new ArrayList<Product>();
        // When the directory does not exist, opening it throws an IOException. That exception is
        // logged and the result is an empty list.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(storageDirectory)) {
            for (Path file : ds) {
                Product t = readFile(file);
                if (t != null) {
                    prod.add(t);
                }
            }
        } catch (IOException e) {
            LOG.fine(e.toString());
        }
        // Sorting uses the natural order of Product, which must be Comparable.
        Collections.sort(prod);
        return prod;
    }

    @Override
    public List<Product> loadVisible() {
        List<Product> prod = new ArrayList<>();
        for (Product product : loadAll()) {
            if (product.isVisible()) {
                prod.add(product);
            }
        }
        return prod;
    }

    // Internal *************************************************************** 

    private String toFileName(String productOid) {
        // Base64 keeps OIDs with any characters usable as file names; invalid characters are then
        // stripped.
        return PathUtils.removeInvalidFilenameChars(Base64.encodeString(productOid)) + ".xml";
    }

    private Product readFile(Path file) {
        if (Files.notExists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
             XMLDecoder d = new XMLDecoder(in))
        {
            // A file that isn't a Product fails the cast, is logged, and yields null, so loadAll
            // skips it.
            return (Product) d.readObject();
        } catch (Exception e) {
            LOG.log(Level.FINE, "Unable to load product from file " + file
                + ". " + e, e);
            return null;
        }
    }

    private void writeFile(Product product, Path file) {
        try (XMLEncoder e = new XMLEncoder(Files.newOutputStream(file))) {
            registerDelegates(e);
            e.writeObject(product);
        } catch (Exception e) {
            LOG.log(Level.FINE, "Unable to save product (" + product
                + ") to file " + file + ". " + e, e);
        }
    }

    private void registerDelegates(XMLEncoder e) {
        // BigDecimal has no no-argument constructor, so it is written as new BigDecimal(its string
        // form). The string form keeps its exact value and scale.
        e.setPersistenceDelegate(BigDecimal.class,
            new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance,
                Encoder out)
            {
                BigDecimal bd = (BigDecimal) oldInstance;
                return new Expression(oldInstance, oldInstance.getClass(), "new",
                    new Object[]{bd.toString()});
            }
        });
        // A Product is recreated through a constructor that takes its OID; the default delegate
        // then writes its other properties as setter calls.
        e.setPersistenceDelegate(Product.class,
            new DefaultPersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance,
                Encoder out)
            {
                Product prod = (Product) oldInstance;
                return new Expression(oldInstance, oldInstance.getClass(), "new",
                    new Object[]{prod.getOID()});
            }
        });
    }
}
