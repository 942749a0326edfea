package com.sydeto.persistence.custom;

import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.CurrentUserService;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.MappedSuperclass;

import org.hibernate.collection.spi.PersistentCollection;

/**
 * An entity with user-defined fields besides its own columns. Each concrete entity maps its values itself, as the map attribute named "map" (the custom
 * field services look it up by that name):
 *
 * <pre>
 * &#64;ElementCollection
 * &#64;CollectionTable(name = "CUSTOMFIELD_VALUE", joinColumns = &#64;JoinColumn(name = "ENTITY_ID"),
 *         foreignKey = &#64;ForeignKey(ConstraintMode.NO_CONSTRAINT))
 * &#64;MapKeyColumn(name = "FIELD_NAME")
 * &#64;Where(clause = "ENTITY_TYPE='&lt;discriminator&gt;'")
 * Map&lt;String, CustomFieldValue&gt; map = new HashMap&lt;&gt;();
 * </pre>
 *
 * The table is shared by all such entities. Entity ids are unique across all entity tables
 * (BaseEntity), so ENTITY_ID alone tells whose a row is.
 */
@MappedSuperclass
public abstract class BaseCustomEntity extends BaseEntity {

    private static final long serialVersionUID = 8047346744101004547L;

    /**
     * The persistent custom values by field name.
     */
    protected abstract Map<String, CustomFieldValue> getMap();

    /**
     * The entity type of the values: the CustomFieldDiscriminator of the class or of its nearest
     * annotated superclass (its simple name when the value is empty), else the simple class name.
     */
    public static String getDiscriminator(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            CustomFieldDiscriminator d = c.getAnnotation(CustomFieldDiscriminator.class);
            if (d != null) {
                return d.value().isEmpty() ? c.getSimpleName() : d.value();
            }
        }
        return clazz.getSimpleName();
    }

    public boolean hasCustomProperties() {
        return !getMap().isEmpty();
    }

    public Object getCustomData(String key) {
        return getCustomMap().get(key);
    }

    /**
     * A null value removes the field.
     */
    public void setCustomData(String key, Object value) {
        getCustomMap().put(key, value);
    }

    /**
     * A live view of the values: changes to it change the entity.
     */
    public Map<String, Object> getCustomMap() {
        return new CustomMap();
    }

    /**
     * Replaces all values; null clears them.
     */
    public void setCustomMap(Map<String, Object> values) {
        Map<String, Object> custom = getCustomMap();
        custom.keySet().retainAll(values == null ? Set.of() : values.keySet());
        if (values != null) {
            custom.putAll(values);
        }
    }

    /**
     * Called on a detached copy before it is merged over the stored entity: values equal to the
     * stored ones keep their stored change stamp. When any value was added, changed or removed,
     * the entity counts as changed, so its own change time and author are stamped too.
     */
    public void keepUnchangedValues(BaseCustomEntity stored) {
        boolean changed = !getMap().keySet().equals(stored.getMap().keySet());
        for (Map.Entry<String, CustomFieldValue> e : getMap().entrySet()) {
            CustomFieldValue old = stored.getMap().get(e.getKey());
            if (old != null && e.getValue().getValue().equals(old.getValue())) {
                e.setValue(old);
            } else {
                changed = true;
            }
        }
        if (changed) {
            updated = new Date();
        }
    }

    /**
     * Called on a managed entity before it is saved: its value map records its own changes since
     * it was loaded, and any change stamps the entity as in keepUnchangedValues.
     */
    public void stampChangedValues() {
        if (getMap() instanceof PersistentCollection && ((PersistentCollection) getMap()).isDirty()) {
            updated = new Date();
        }
    }

    private final class CustomMap extends AbstractMap<String, Object> {
        @Override
        public Object get(Object key) {
            CustomFieldValue value = getMap().get(key);
            return value == null ? null : value.getValue();
        }

        @Override
        public boolean containsKey(Object key) {
            return getMap().containsKey(key);
        }

        /**
         * An unchanged value keeps its stamp; a new or changed one is stamped now.
         */
        @Override
        public Object put(String key, Object value) {
            if (value == null) {
                return remove(key);
            }
            CustomFieldValue created = new CustomFieldValue(getDiscriminator(BaseCustomEntity.this.getClass()), value,
                    CurrentUserService.getCurrentUser(AUTHOR_LENGTH));
            CustomFieldValue old = getMap().get(key);
            if (old == null || !created.getValue().equals(old.getValue())) {
                getMap().put(key, created);
            }
            return old == null ? null : old.getValue();
        }

        @Override
        public Object remove(Object key) {
            CustomFieldValue old = getMap().remove(key);
            return old == null ? null : old.getValue();
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return new AbstractSet<Entry<String, Object>>() {
                @Override
                public Iterator<Entry<String, Object>> iterator() {
                    final Iterator<Entry<String, CustomFieldValue>> it = getMap().entrySet().iterator();
                    return new Iterator<Entry<String, Object>>() {
                        @Override
                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        @Override
                        public Entry<String, Object> next() {
                            Entry<String, CustomFieldValue> e = it.next();
                            return new SimpleImmutableEntry<String, Object>(e.getKey(), e.getValue().getValue());
                        }

                        @Override
                        public void remove() {
                            it.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    return getMap().size();
                }
            };
        }
    }
}
