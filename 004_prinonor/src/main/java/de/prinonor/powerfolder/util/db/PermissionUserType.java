package de.prinonor.powerfolder.util.db;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.HibernateException;
import org.hibernate.usertype.UserType;

import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Permission;

/**
 * Hibernate type that stores a permission as its id: the simple class name of the permission
 * (a class in the package of {@link Permission}), after "&lt;folder id or OID&gt;_" for the
 * permissions of a folder, organization or group. Singletons are taken from their INSTANCE field;
 * folder permissions get the folder info from the folder info DAO, if one is set.
 */
public class PermissionUserType implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};
    private static volatile FolderInfoDAO folderInfoDAO;

    public static void setFolderInfoDAO(FolderInfoDAO dao) {
        folderInfoDAO = dao;
    }

    @Override
    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    @Override
    public Class<?> returnedClass() {
        return Permission.class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        return x == y || x != null && x.equals(y);
    }

    @Override
    public int hashCode(Object x) {
        return x.hashCode();
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String id = rs.getString(names[0]);
        return rs.wasNull() || id == null ? null : toPermission(id);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, ((Permission) value).getId());
        }
    }

    /**
     * @return the permission of the id.
     * @throws HibernateException
     *             if no permission has that id
     */
    public static Permission toPermission(String id) {
        int sep = id.lastIndexOf('_');
        String className = Permission.class.getPackage().getName() + '.' + id.substring(sep + 1);
        String prefix = sep > 0 ? id.substring(0, sep) : null;
        try {
            Class<?> clazz = Class.forName(className);
            if (prefix == null) {
                Field instance = clazz.getField("INSTANCE");
                return (Permission) instance.get(null);
            }
            if (className.contains(".Folder")) {
                Constructor<?> constructor = clazz.getConstructor(FolderInfo.class);
                return (Permission) constructor.newInstance(lookupFolder(prefix));
            }
            return (Permission) clazz.getConstructor(String.class).newInstance(prefix);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new HibernateException("Unknown permission id: " + id, e);
        }
    }

    private static FolderInfo lookupFolder(String folderId) {
        FolderInfoDAO dao = folderInfoDAO;
        FolderInfo stored = dao != null ? dao.findById(folderId) : null;
        return stored != null ? stored : FolderInfoFactory.lookupInstance(folderId);
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        return value == null ? null : ((Permission) value).getId();
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return cached == null ? null : toPermission((String) cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
