/*
 * Base for project-scoped REST resources: it binds the current project when constructed, renders
 * entities as JSON responses and applies incoming JSON create/update maps to entities. Each return
 * method builds one JSON object per entity by sending custom properties, audit fields and
 * caller-supplied accessor functions through processKeyValue, which drops excluded keys and
 * converts values by their runtime type. The update and create methods send each incoming key
 * first to a caller-supplied setter map. For custom entities, a key with no setter falls back to
 * the custom field configs whose class matches the entity's discriminator. DATE_FORMATTERS is
 * static and shared by every instance, and it is only read after class initialisation.
 */
package com.sydeto.dbmaster.rest.impl;

import com.sydeto.dbmaster.custom.CustomFieldConfig;
import com.sydeto.dbmaster.custom.field.server.api.ICustomFieldService;
import com.sydeto.dbmaster.rest.api.JsonCreateMap;
import com.sydeto.dbmaster.rest.api.JsonUpdateMap;
import com.sydeto.dbmaster.rest.base.BaseRestService;
import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.service.base.impl.BaseSecurityContext;
import com.sydeto.service.core.ISecurityContext;
import com.sydeto.service.core.exception.IllegalArgumentApiException;
import com.sydeto.service.core.exception.IllegalStateApiException;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

public abstract class ProjectRestResource extends BaseRestService {

    private final String projectName;
    
    /**
     * The project is set on the security context inside the constructor, so it is already in place
     * before any request method of a subclass calls a service; the cast requires the registered
     * ISecurityContext to be a BaseSecurityContext.
     */
    public ProjectRestResource(String projectName) {
        this.projectName = projectName;
        BaseSecurityContext context = (BaseSecurityContext) getInstance(ISecurityContext.class);
        context.checkAndSetCurrentProjectByName(projectName);
    }

    protected final String getProjectName() {
        return projectName;
    }

    protected final <T extends BaseCustomEntity> javax.ws.rs.core.Response returnList(String jsonId, List<T> list, String excludeList) {
        return returnList(jsonId,list,excludeList,Collections.emptyMap());
    }
    
    /**
     * Builds the same fields as returnList for a single entity, but it writes no Id entry, so a
     * caller that needs the id must supply it through stardardFields.
     */
    protected final <T extends BaseCustomEntity> javax.ws.rs.core.Response returnSingle(String jsonId, T entity, String excludeList,
            Map<String, Function<T, ?>> stardardFields) {
        
        // The separator run absorbs commas, semicolons and surrounding spaces, so "a, b;;c" gives
        // {a, b, c}; a null list excludes nothing.
        Set<String> exclude = excludeList!=null ? new HashSet<>(Arrays.asList(excludeList.split("(\\s*[,;]\\s*)+"))) : Collections.emptySet();

        JsonObjectBuilder app = Json.createObjectBuilder();
        
        if (entity.hasCustomProperties()) {
            for(Map.Entry<String, Object> e : entity.getCustomMap().entrySet()){
                String key = e.getKey();
                Object val = e.getValue();
                processKeyValue(app, key, val, exclude);
            }
        }

        // The audit fields are added after the custom properties, and JsonObjectBuilder replaces
        // an existing name, so a custom property called CreatedAt is overwritten here;
        // stardardFields are added last and override both.
        processKeyValue(app, "CreatedBy", entity.getCreateAuthor(), exclude);
        processKeyValue(app, "CreatedAt", entity.getCreated(), exclude);
        processKeyValue(app, "UpdatedBy", entity.getUpdateAuthor(), exclude);
        processKeyValue(app, "UpdatedAt", entity.getUpdated(), exclude);
        
        for(Map.Entry<String, Function<T, ?>> e : stardardFields.entrySet()){
            String key = e.getKey();
            Function<T, ?> value = e.getValue();
            processKeyValue(app, key, value.apply(entity), exclude);
        }
        
        // The body is a single object holding the payload under jsonId, turned into a string by
        // concatenation before it is sent as application/json.
        return javax.ws.rs.core.Response.ok(Json.createObjectBuilder().add(jsonId, app).build()+"", "application/json").build();
    }
    
    /**
     * Emits {jsonId: [ ... ]} with one object per entity in list order; an empty list gives an
     * empty array.
     */
    protected final <T extends BaseCustomEntity> javax.ws.rs.core.Response returnList(String jsonId, List<T> list, String excludeList,
            Map<String, Function<T, ?>> stardardFields) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        
        Set<String> exclude = excludeList!=null ? new HashSet<>(Arrays.asList(excludeList.split("(\\s*[,;]\\s*)+"))) : Collections.emptySet();
        for(T entity:list){
            JsonObjectBuilder app = Json.createObjectBuilder();
            
            if (entity.hasCustomProperties()) {
                for(Map.Entry<String, Object> e : entity.getCustomMap().entrySet()){
                    String key = e.getKey();
                    Object val = e.getValue();
                    processKeyValue(app, key, val, exclude);
                }
            }

            processKeyValue(app, "Id", entity.getId(), exclude);
            processKeyValue(app, "CreatedBy", entity.getCreateAuthor(), exclude);
            processKeyValue(app, "CreatedAt", entity.getCreated(), exclude);
            processKeyValue(app, "UpdatedBy", entity.getUpdateAuthor(), exclude);
            processKeyValue(app, "UpdatedAt", entity.getUpdated(), exclude);
            
            for(Map.Entry<String, Function<T, ?>> e : stardardFields.entrySet()){
                String key = e.getKey();
                Function<T, ?> value = e.getValue();
                processKeyValue(app, key, value.apply(entity), exclude);
            }
            
            builder.add(app);
        }
        return javax.ws.rs.core.Response.ok(Json.createObjectBuilder().add(jsonId, builder).build()+"", "application/json").build();
    }
    
    /**
     * Same output as returnList without custom properties, for entities that are not
     * BaseCustomEntity.
     */
    protected final <T extends BaseEntity> javax.ws.rs.core.Response returnBaseList(String jsonId, List<T> list, String excludeList, Map<String, Function<T, ?>> stardardFields) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        
        Set<String> exclude = excludeList!=null ? new HashSet<>(Arrays.asList(excludeList.split("(\\s*[,;]\\s*)+"))) : Collections.emptySet();
        for(T entity:list){
            JsonObjectBuilder app = Json.createObjectBuilder();
            
            processKeyValue(app, "Id", entity.getId(), exclude);
            processKeyValue(app, "CreatedBy", entity.getCreateAuthor(), exclude);
            processKeyValue(app, "CreatedAt", entity.getCreated(), exclude);
            processKeyValue(app, "UpdatedBy", entity.getUpdateAuthor(), exclude);
            processKeyValue(app, "UpdatedAt", entity.getUpdated(), exclude);
            
            for(Map.Entry<String, Function<T, ?>> e : stardardFields.entrySet()){
                String key = e.getKey();
                Function<T, ?> value = e.getValue();
                processKeyValue(app, key, value.apply(entity), exclude);
            }
            
            builder.add(app);
        }
        return javax.ws.rs.core.Response.ok(Json.createObjectBuilder().add(jsonId, builder).build()+"", "application/json").build();
    }

    /**
     * The null key holds the default date-time formatter, which HashMap allows; any Date under a
     * key other than date or time falls back to it.
     */
    private static final Map<String,DateTimeFormatter> DATE_FORMATTERS;
    static {
        // A Date at epoch in a UTC default zone formats here as 1970-01-01T00:00:00.000Z: the
        // fraction always shows at least 3 digits, and a zero offset prints as Z.
        DateTimeFormatter STD_DATE_TIME = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 3, 9, true).appendOffsetId().toFormatter();
        DateTimeFormatter STD_TIME = new DateTimeFormatterBuilder().appendPattern("HH:mm:ss")
                .appendFraction(ChronoField.NANO_OF_SECOND, 3, 9, true).appendOffsetId().toFormatter();
        DateTimeFormatter STD_DATE = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd").toFormatter();
        
        DATE_FORMATTERS = new HashMap<>(4);
        DATE_FORMATTERS.put("date", STD_DATE);
        DATE_FORMATTERS.put("time", STD_TIME);
        DATE_FORMATTERS.put(null,   STD_DATE_TIME);
    }
    
    /**
     * Values that are none of the handled types are skipped without adding the key, whereas null
     * always produces an explicit JSON null.
     */
    private void processKeyValue(JsonObjectBuilder app, String key, Object val, Set<String> exclude) {
        if(exclude.contains(key)){
            return;
        }
        if(val==null){
            app.addNull(key);
        } else {
            if(val instanceof String){
                app.add(key, (String)val);
            } else if(val instanceof java.util.Date){
                DateTimeFormatter dateTimeFormatter = DATE_FORMATTERS.get(key);
                if (dateTimeFormatter == null) {
                    dateTimeFormatter = DATE_FORMATTERS.get(null);
                }
                String value = dateTimeFormatter.format(convertDate((java.util.Date)val));
                app.add(key, value);
            } else if(val instanceof Double) {
                app.add(key, (Double)val);
            } else if(val instanceof Long) {
                app.add(key, (Long)val);
            } else if(val instanceof Number) { // Integer, Short, Byte and other numbers
                app.add(key, ((Number)val).longValue());
            } else if(val instanceof Boolean) {
                app.add(key, (Boolean)val);
            }
        }
    }

    /**
     * Uses the JVM default time zone's offset at that instant, so the rendered offset follows the
     * server's zone, daylight saving included; the offset is cut to whole seconds.
     */
    private static TemporalAccessor convertDate(java.util.Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Instant instant = Instant.ofEpochMilli(calendar.getTimeInMillis());
        int offsetInMillis = calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
        OffsetDateTime offsetDateTime = OffsetDateTime.ofInstant(instant, ZoneOffset.ofTotalSeconds(offsetInMillis / 1000));
        return offsetDateTime;
    }
   
    /**
     * Same type mapping as processKeyValue but with no exclusion or Date support; any other type
     * throws IllegalArgumentException carrying the class name.
     */
    protected JsonObjectBuilder add(JsonObjectBuilder objectBuilder, String key, Object val){
        if(val==null){
            return objectBuilder.addNull(key);
        } else {
            if(val instanceof String){
                return objectBuilder.add(key, (String)val);
            } else if(val instanceof Double) {
                return objectBuilder.add(key, (Double)val);
            } else if(val instanceof Long) {
                return objectBuilder.add(key, (Long)val);
            } else if(val instanceof Number) { // Integer, Short, Byte and other numbers
                return objectBuilder.add(key, ((Number)val).longValue());
            } else if(val instanceof Boolean) {
                return objectBuilder.add(key, (Boolean)val);
            }
            throw new IllegalArgumentException(val.getClass().getName());
        }
    }

    /**
     * Keys in data with no entry in configs are silently ignored here, unlike updateCustomObject.
     */
    protected final <T extends BaseEntity> T updateObject(Map<String, BiConsumer<T,? extends Object>> configs, JsonUpdateMap data, T object){
        if (data.getId()!=null && data.getId()!=object.getId()){
            throw new IllegalArgumentException();
        }
        // The client's UpdatedAt is written straight into the entity before the field setters run,
        // replacing whatever value it held, including null.
        forceUpdated(object, data.getUpdatedAt());
        
        data.forEarch((key, value)->{
            BiConsumer<T, Object> consumer = (BiConsumer)configs.get(key);
            if (consumer!=null){
                consumer.accept(object, value);
            } 
        });
        return object;
    }

    /**
     * A key with no setter must match a custom field config for this entity's discriminator, or
     * the whole update fails with IllegalArgumentApiException; setters applied before the failing
     * key have already changed the object.
     */
    protected final <T extends BaseCustomEntity> T updateCustomObject(Class<T> clazz, Map<String, BiConsumer<T,? extends Object>> configs, JsonUpdateMap data, final T object){
        if (data.getId()!=null && data.getId()!=object.getId()){
            throw new IllegalArgumentException();
        }
        forceUpdated(object, data.getUpdatedAt());

        String clazzName = BaseCustomEntity.getDiscriminator(clazz);
        // Collectors.toMap throws IllegalStateException if two configs for this class share a
        // name.
        Map<String, CustomFieldConfig> customConfigs = ((ICustomFieldService)getInstance(ICustomFieldService.class))
                .getProjectCustomConfigList().stream()
                .filter(p->clazzName.equals(p.getClazz()))
                .collect(Collectors.toMap(p->p.getName(),(Function<? super CustomFieldConfig,? extends CustomFieldConfig>) Function.<CustomFieldConfig>identity()));
        
        data.forEarch((key, value)->{
            BiConsumer<T, Object> consumer = (BiConsumer)configs.get(key);
            if (consumer!=null){
                consumer.accept(object, value);
            } else {
                CustomFieldConfig customFieldConfig = customConfigs.get(key);
                if (customFieldConfig==null){
                    throw new IllegalArgumentApiException("Not found " + key );
                }
                checkType(customFieldConfig, value);
                object.setCustomData(key, value);
            }
        });
        
        return object;
    }
    
    /**
     * Requires an accessible no-argument constructor on clazz; reflection failures are wrapped in
     * IllegalStateApiException.
     */
    protected final <T extends BaseCustomEntity> T createCustomObject(Class<T> clazz, Map<String, BiConsumer<T,? extends Object>> configs, JsonCreateMap data){
        T object;
        try {
            object = clazz.newInstance();
        } catch (ReflectiveOperationException e){
            throw new IllegalStateApiException(e);
        }

        
        String clazzName = BaseCustomEntity.getDiscriminator(clazz);
        Map<String, CustomFieldConfig> customConfigs = ((ICustomFieldService)getInstance(ICustomFieldService.class))
                .getProjectCustomConfigList().stream()
                .filter(p->clazzName.equals(p.getClazz()))
                .collect(Collectors.toMap(p->p.getName(),(Function<? super CustomFieldConfig,? extends CustomFieldConfig>) Function.<CustomFieldConfig>identity()));
        
        data.forEarch((key, value)->{
            BiConsumer<T, Object> consumer = (BiConsumer)configs.get(key);
            if (consumer!=null){
                consumer.accept(object, value);
            } else {
                // removed configs are those supplied; the rest is checked for required fields below
                CustomFieldConfig customFieldConfig = customConfigs.remove(key);
                if (customFieldConfig==null){
                    throw new IllegalArgumentApiException("Custom field is not found for " + key );
                }
                checkType(customFieldConfig, value);
                object.setCustomData(key,value);
            }
        });

        // Whatever is left in customConfigs was not supplied; the first required one found aborts
        // the creation, and iteration order decides which name is reported.
        customConfigs.forEach((key,value)->{
            if (value.isRequired()){
                throw new IllegalArgumentApiException("Field "+key+" is required");
            }
        });
        
        return object;
    }
    


    private void checkType(CustomFieldConfig customFieldConfig, Object value) {
        // TODO Check type
    }

    /**
     * Writes the private updated field declared on BaseEntity by reflection, bypassing any setter;
     * a missing field or denied access becomes IllegalStateApiException.
     */
    private void forceUpdated(BaseEntity entity, Date newUpdated) {
        try {
            Field updated = BaseEntity.class.getDeclaredField("updated");
            updated.setAccessible(true);
            updated.set(entity, newUpdated);
        } catch (Exception e) {
            throw new IllegalStateApiException(e);
        }
    }


}
