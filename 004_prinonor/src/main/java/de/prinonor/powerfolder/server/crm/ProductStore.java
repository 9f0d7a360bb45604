package de.prinonor.powerfolder.server.crm;

import java.util.List;

import de.prinonor.powerfolder.domain.Product;

/**
 * Stores the products of the shop.
 */
public interface ProductStore {

    void save(Product product);

    void delete(String productOid);

    /**
     * @return the product, null if none has the OID.
     */
    Product findByOid(String productOid);

    Product findByArticleNo(String articleNo);

    List<Product> loadAll();

    /**
     * @return the products shown in the shop.
     */
    List<Product> loadVisible();

    default Product findByOID(String productOid) {
        return findByOid(productOid);
    }

    default List<Product> findAll() {
        return loadAll();
    }
}
