package de.prinonor.powerfolder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import de.prinonor.powerfolder.util.StringUtils;

/**
 * The fields of a class that {@link ConfigurationEntryExtension} marks, by the name and the old
 * name of their setting.
 */
public class ConfigurationEntryExtensionMapper {

    public final Map<String, Field> fieldMapping;

    public ConfigurationEntryExtensionMapper(Class<?> clazz) {
        Map<String, Field> mapping = new HashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            ConfigurationEntryExtension extension = field.getAnnotation(ConfigurationEntryExtension.class);
            if (extension == null) {
                continue;
            }
            mapping.put(extension.name(), field);
            if (StringUtils.isNotBlank(extension.oldName())) {
                mapping.put(extension.oldName(), field);
            }
        }
        this.fieldMapping = Collections.unmodifiableMap(mapping);
    }
}
