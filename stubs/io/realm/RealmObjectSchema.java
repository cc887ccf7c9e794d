// Stand-in for Realm 5.x (io.realm, not served by the registry): the stored fields of one class, changed by migrations.
package io.realm;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class RealmObjectSchema {
    private final Set<String> fields;
    private final Collection<Map<String, Object>> records;

    RealmObjectSchema(Set<String> fields, Collection<Map<String, Object>> records) {
        this.fields = fields;
        this.records = records;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }

    /** Stored records lacking the field get the type's default: 0/false for primitives, null otherwise. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        Object initial = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
        fields.add(fieldName);
        for (Map<String, Object> record : records) {
            if (!record.containsKey(fieldName)) {
                record.put(fieldName, initial);
            }
        }
        return this;
    }
}
