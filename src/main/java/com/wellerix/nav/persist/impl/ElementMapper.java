package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.CompressionType;
import com.wellerix.nav.core.model.DatasetType;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.utils.solr.SolrUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Shorts;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Logic to convert to / from Solr documents and entity classes.
 *
 */
class ElementMapper {

  private static final Logger LOG = LoggerFactory.getLogger(ElementMapper.class);
  private static final String NMS_INTERNAL_FIELD = "_nms_";

  private final Class<?> elementClass;
  private final String elementType;
  private final PropertyMapper[] props;
  private final CustomPropertyRegistry customPropertyRegistry;
  private final ImmutableMap<Class<?>, FieldMapper> fieldMappers;
  private EnumSet<SourceType> sourceTypes = EnumSet.noneOf(SourceType.class);
  private EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);

  /**
   * Creates the object, computing all the mappings between the elements of the
   * given class and the Solr schema.
   *
   * @param element The element's class.
   */
  ElementMapper(Class<?> element, CustomPropertyRegistry customPropertyRegistry) {
    Searchable type = AnnotationUtils.findAnnotation(element, Searchable.class);
    this.customPropertyRegistry = customPropertyRegistry;

    FieldMapper rawMapper = new FieldMapper();
    fieldMappers = ImmutableMap.<Class<?>, FieldMapper>builder()
      .put(String.class, new StringFieldMapper())
      .put(Short.class, new ShortFieldMapper())
      .put(Number.class, rawMapper)
      .put(int.class, rawMapper)
      .put(Integer.class, rawMapper)
      .put(long.class, rawMapper)
      .put(Long.class, rawMapper)
      .put(double.class, rawMapper)
      .put(float.class, rawMapper)
      .put(Double.class, rawMapper)
      .put(Float.class, rawMapper)
      .put(short.class, new ShortFieldMapper())
      .put(boolean.class, rawMapper)
      .put(Boolean.class, rawMapper)
      .put(Instant.class, new InstantFieldMapper())
      .put(SourceType.class, new EnumFieldMapper<SourceType>(SourceType.class))
      .put(EntityType.class, new EnumFieldMapper<EntityType>(EntityType.class))
      .put(EngineType.class, new EnumFieldMapper<EngineType>(EngineType.class))
      .put(Set.class, new SetFieldMapper())
      .put(Collection.class, rawMapper)
      .put(FileFormat.class, new EnumFieldMapper<>(FileFormat.class))
      .put(CompressionType.class, new EnumFieldMapper<>(CompressionType.class))
      .put(DatasetType.class, new EnumFieldMapper<>(DatasetType.class))
      .put(DeploymentType.class, new EnumFieldMapper<>(DeploymentType.class))
      .build();

    List<PropertyMapper> props = Lists.newArrayList();

    for (Method m : element.getMethods()) {
      // Bridge methods from covariant overrides repeat the annotated getter with a wider return
      // type. Mapping them would register the same field twice.
      if (m.isBridge()) {
        continue;
      }
      Annotation ann = AnnotationUtils.findAnnotation(m, Field.class);
      if (ann != null) {
        Field f = (Field) ann;
        Class<?> rtype = m.getReturnType();
        FieldMapper fmapper = null;
        // Iteration follows the builder's insertion order and the first assignable key wins, so
        // order in the map decides the mapper. Short precedes Number, so a Short getter gets
        // ShortFieldMapper rather than the raw mapper. Set precedes Collection, so a Set getter
        // gets SetFieldMapper.
        for (Map.Entry<Class<?>, FieldMapper> e : fieldMappers.entrySet()) {
          if (e.getKey().isAssignableFrom(rtype)) {
            // Check that the collection is one of the valid types.
            if (e.getKey().isAssignableFrom(Collection.class)) {
              // When the element type is not allowed, the loop moves on, no later key matches, and
              // the checkState below fails for this getter.
              if (checkAllowedCollectionType(m.getGenericReturnType())) {
                fmapper = e.getValue();
                break;
              }
            }
            else {
              fmapper = e.getValue();
              break;
            }
          }
        }
        Preconditions.checkState(fmapper != null,
          "Missing field mapper implementation for type %s (while mapping %s::%s).",
          rtype.getName(), element.getName(), m.getName());
        Method setter = findSetter(element, m);

        props.add(new SimplePropertyMapper(f.value(), m, setter, fmapper));
      }
    }

    // Add core fields.
    props.addAll(findCoreProperties(element));

    this.elementClass = element;
    // The element class must carry @Searchable. Without it the annotation is null and this line
    // throws after all mappers are built.
    this.elementType = type.type();

    for (SourceType sourceType : type.sourceTypes()) {
      this.sourceTypes.add(sourceType);
    }
    for (EntityType entityType: type.entityTypes()) {
      this.entityTypes.add(entityType);
    }

    // Annotated properties come first and core properties after. Both toSolr and fromSolr apply
    // them in this order, so a later setter overwrites any earlier write to the same entity state.
    this.props = props.toArray(new PropertyMapper[props.size()]);
  }

  private boolean checkAllowedCollectionType(Type type) {
    if (type instanceof ParameterizedType) {
      ParameterizedType pType = (ParameterizedType)type;

      // Only the first type argument is inspected. A raw Collection, a wildcard such as
      // Collection<? extends String>, or any element type other than String or Long is rejected.
      Type pTypeClass = pType.getActualTypeArguments()[0];
      Set<Type> allowedCollectionTypes = Sets.newHashSet(String.class,
                                                         Long.class);
      return allowedCollectionTypes.contains(pTypeClass);
    }
    return false;
  }

  Class<?> getElementClass() {
    return elementClass;
  }

  String getElementType() {
    return elementType;
  }

  /**
   * Creates an instance of the Java class mapped to this instance from the given
   * Solr document.
   */
  Entity fromSolr(SolrDocument doc) {
    Entity e;
    try {
      // The element class needs an accessible no-arg constructor. Any failure here is rethrown
      // unchecked.
      e = (Entity)elementClass.newInstance();
    } catch (Exception ex) {
      throw Throwables.propagate(ex);
    }
    for (PropertyMapper p : props) {
      p.fromSolr(e, doc);
    }
    return e;
  }

  /**
   * Converts the given element instance into a Solr document.
   */
  SolrInputDocument toSolr(Entity e) {
    // Every stored entity must have an identity.
    Preconditions.checkNotNull(e.getIdentity());
    SolrInputDocument doc = new SolrInputDocument();
    // Mappers whose @Searchable type is "UNDEFINED" write no internal type field.
    if (!"UNDEFINED".equals(elementType)) {
      addField(doc, SchemaField.INTERNAL_TYPE, elementType);
    }
    for (PropertyMapper p : props) {
      p.toSolr(e, doc);
    }
    return doc;
  }

  /**
   * Classes wishing to add mappings for fields not declared with @Field
   * annotations or to add finer control over the synchronizing between
   * Java and Solr should override this method.
   * @param element The element class.
   * @return A list of property mappers; their order is preserved to determine
   *         the order of application in "fromSolr" and "toSolr" operations.
   */
  protected List<PropertyMapper> findCoreProperties(Class<?> element) {
    FieldMapper mapper = new FieldMapper();
    List<PropertyMapper> coreProps = Lists.newArrayList();
    coreProps.add(buildPropertyMapper(element, SchemaField.IDENTITY, "getIdentity", mapper));
    coreProps.add(buildPropertyMapper(element, SchemaField.ID, "getId", mapper));
    coreProps.add(buildPropertyMapper(element, SchemaField.DESCRIPTION, "getDescription", new StringFieldMapper()));
    coreProps.add(buildPropertyMapper(element, SchemaField.TAGS, "getTags", new SetFieldMapper()));
    coreProps.add(buildPropertyMapper(element, SchemaField.FIRST_CLASS_PARENT_ID, "getFirstClassParentId", mapper));
    coreProps.add(buildPropertyMapper(element, SchemaField.BOOST, "getBoost", mapper));
    coreProps.add(new UserDefinedPropertiesMapper());
    coreProps.add(new TechnicalPropertiesMapper());
    coreProps.add(new CustomFieldMapper());

    return coreProps;
  }

  /**
   * Create a property mapper for the given getter.
   */
  protected PropertyMapper buildPropertyMapper(Class<?> element, SchemaField field, String getterName, FieldMapper mapper) {
    Method getter;
    try {
      // The getter must be public, since getMethod only sees public methods. A missing one fails
      // construction.
      getter = element.getMethod(getterName);
    } catch (NoSuchMethodException nsme) {
      throw Throwables.propagate(nsme);
    }

    Method setter = findSetter(element, getter);
    return new SimplePropertyMapper(field, getter, setter, mapper);
  }

  /**
   * Find the setter method for a given getter.
   */
  private Method findSetter(Class<?> element, Method getter) {
    String setterName;
    // Applies to @Field getters as well. Any annotated method not named getX or isX fails
    // construction.
    if (Pattern.matches("get[A-Z]\\w*", getter.getName())) {
      setterName = "set" + getter.getName().substring(3);
    }
    else if (Pattern.matches("is[A-Z]\\w*", getter.getName())) {
      setterName = "set" + getter.getName().substring(2);
    }
    else {
      throw new IllegalStateException(String.format("Method %s::%s() does not " +
        "follow naming convention.", element.getName(), getter.getName()));
    }

    // The setter must take exactly the getter's return type. If none matches, null is returned and
    // the field is written to Solr but never read back.
    Method setter = ReflectionUtils.findMethod(element, setterName,
        new Class[] { getter.getReturnType() });
    if (setter != null) {
      setter.setAccessible(true);
    }
    else {
      LOG.debug("No corresponding setter method found for {}::{}.",
          element.getName(), getter.getName());
    }
    return setter;
  }

  protected static void addField(SolrInputDocument doc, SchemaField field, Object value) {
    addField(doc, field.getFieldName(), value);
  }

  private static void addField(SolrInputDocument doc, String field, Object value) {
    if (value == null) {
      return;
    }

    doc.addField(field, value);
  }

  private static class FieldMapper {
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      return value;
    }

    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      return value;
    }
  }

  private static class ShortFieldMapper extends FieldMapper {
    private ShortFieldMapper() {
    }

    @Override
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      return ((Short)value).intValue();
    }

    @Override
    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      // Shorts are stored as Solr ints, so the stored value must come back as an Integer.
      // checkedCast throws IllegalArgumentException outside -32768..32767; for example, 40000
      // fails instead of wrapping.
      int solrValue = ((Integer) value).intValue();
      return Shorts.checkedCast(solrValue);
    }

  }

  private static class StringFieldMapper extends FieldMapper {
    private StringFieldMapper() {
    }

    @Override
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      String fieldValue = value.toString();
      // Check if the string needs truncation
      String truncatedFieldValue = SolrUtils.truncateString(fieldValue);
      if (doc != null && fieldValue != null && fieldValue.length() != truncatedFieldValue.length()) {
          // We would like to preserve a copy of the original string. We do it the following way
          // We save the exact original value to _nms_<fieldname>
        LOG.debug("Truncated {} field as its length was {}.", fieldName,
            fieldValue.length());
        // When truncation changes the length, the full value is also written under "_nms_" plus
        // the field name. fromSolr below returns that copy in place of the truncated one.
        doc.addField(NMS_INTERNAL_FIELD + fieldName, fieldValue);
        LOG.debug("Saved original value of {} in _nms_{}", fieldName,
            fieldName);
      }
      return truncatedFieldValue;
    }

    @Override
    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      // Callers pass a null doc for elements of multi-valued custom properties. Those elements
      // skip the full-text lookup and return the stored value.
      if (doc == null) {
        return value;
      }
      // Check if a copy of its original value was kept
      Object fullText = doc.getFieldValue(NMS_INTERNAL_FIELD + fieldName);
      // The full copy wins over the truncated indexed value when it is that value's full text, so
      // the entity gets back the original string and not a copy of another field's.
      return fullText != null && SolrUtils.truncateString((String) fullText).equals(value)
          ? fullText : value;
    }
  }

  protected static class EnumFieldMapper<T extends Enum<T>> extends FieldMapper {
    private final Class<T> enumType;
    protected EnumFieldMapper(Class<T> enumType) {
      this.enumType = enumType;
    }

    @Override
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      return ((Enum) value).name();
    }

    private Object convertFullyQualifiedEnumValueToSimpleValue(Object value) {
      Object fixedValue = value;
      // Reading accepts both plain constant names and colon-qualified ones. Only the text after
      // the last ':' is kept; for example, "a:b:VALUE" becomes "VALUE".
      String enumConstant = (String)value;
      if(enumConstant.contains(":")) {
        String[] tokens = enumConstant.split(":");
        fixedValue = tokens[tokens.length -1];
      }
      return fixedValue;
    }

    @Override
    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      value = convertFullyQualifiedEnumValueToSimpleValue(value);
      // A name that is not a constant of enumType makes Enum.valueOf throw
      // IllegalArgumentException, which aborts the whole entity read.
      return Enum.valueOf(enumType, (String) value);
    }
  }

  protected static class InstantFieldMapper extends FieldMapper {
    protected InstantFieldMapper() {
    }

    @Override
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      // Solr date fields use java.util.Date. Converting through epoch milliseconds round-trips an
      // Instant exactly, since both have millisecond precision.
      return new Date(((Instant)value).getMillis());
    }

    @Override
    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      return new Instant(((Date)value).getTime());
    }
  }

  protected static class SetFieldMapper extends FieldMapper {
    protected SetFieldMapper() {
    }

    @Override
    public Object toSolr(SolrInputDocument doc, String fieldName, Object value) {
      // objects of type Set are supported by Solr.
      return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object fromSolr(SolrDocument doc, String fieldName, Object value) {
      Collection<String> values = (Collection<String>) value;
      // The stored values are copied into a new HashSet, so duplicates collapse and Solr's value
      // order is lost.
      return Sets.newHashSet(values);
    }
  }

  /**
   * Mapper for properties that are declared in the entity object.
   */
  protected interface PropertyMapper {

    /**
     * Converts the property into a Solr-compatible representation and
     * adds it to the given document.
     */
    void toSolr(Entity e, SolrInputDocument doc);

    /**
     * Sets the given property value on the given object based on the field
     * in the Solr document.
     */
    void fromSolr(Entity e, SolrDocument doc);
  }

  protected static class SimplePropertyMapper implements PropertyMapper {

    private final SchemaField field;
    private final Method getter;
    private final Method setter;
    private final FieldMapper mapper;

    SimplePropertyMapper(SchemaField field, Method getter, Method setter,
        FieldMapper mapper) {
      this.field = field;
      this.getter = getter;
      this.setter = setter;
      this.mapper = mapper;
    }

    /**
     * If the value of the property is not null, converts that value to a format
     * compatible with Solr and adds the value to the Solr document.
     */
    @Override
    public void toSolr(Entity e, SolrInputDocument doc) {
      Object value;
      try {
        value = getter.invoke(e);
      } catch (InvocationTargetException ite) {
        // The setter's or getter's own exception is rethrown rather than the reflection wrapper.
        throw Throwables.propagate(ite.getCause());
      } catch (Exception ex) {
        throw Throwables.propagate(ex);
      }
      // Null properties add nothing, so a null and an absent field look the same on the way back.
      if (value != null) {
        value = mapper.toSolr(doc, field.getFieldName(), value);
        addField(doc, field, value);
      }
    }


    /**
     * If the Solr document contains a value for the given property declared
     * in the object, map that value to the corresponding Java value and call
     * the mapped element's setter method with that value.
     */
    @Override
    public void fromSolr(Entity e, SolrDocument doc) {
      if (setter == null) {
        // Ignore the fields for which we don't have a setter method.
        return;
      }

      // Multi-valued schema fields are read as a collection of all values. Other fields are read
      // as a single value.
      Object value = field.isMultiValued() ? doc.getFieldValues(field.getFieldName()) : doc.getFieldValue(field.getFieldName());
      if (value != null) {
        value = mapper.fromSolr(doc, field.getFieldName(), value);
        try {
          setter.invoke(e, value);
        } catch (InvocationTargetException ite) {
          throw Throwables.propagate(ite.getCause());
        } catch (Exception ex) {
          throw Throwables.propagate(ex);
        }
      }
    }

  }

  /**
   * Base class for mapper implementations that hold properties in a string map, and
   * sync those properties individually with Solr (by using a prefix in the Solr field name).
   *
   * The string values are always seen as String in Solr.
   */
  private static abstract class PrefixedPropertiesMapper implements PropertyMapper {

    private final String prefix;

    PrefixedPropertiesMapper(String prefix) {
        this.prefix = prefix;
    }

    protected abstract Map<String, String> getProperties(Entity e);

    protected abstract void setProperties(Entity e, Map<String, String> properties);

    /**
     * If the properties map is not null, adds all the values in that map that
     * are not null to the Solr document by prepending the configured prefix.
     */
    @Override
    public void toSolr(Entity e, SolrInputDocument doc) {
      Map<String, String> properties = getProperties(e);
      if (properties == null || properties.isEmpty()) {
        return;
      }
      for (Map.Entry<String, String> entry : properties.entrySet()) {
        if (entry.getValue() == null) {
          continue;
        }
        addField(doc, prefix + entry.getKey(), entry.getValue());
      }
    }

    /**
     * Finds fields with the correct prefix in the given Solr doc, and adds
     * them to the Java object's property map.
     */
    @Override
    public void fromSolr(Entity e, SolrDocument doc) {
      Map<String, String> properties = Maps.newHashMap();
      for (String field : doc.getFieldNames()) {
        if (!field.startsWith(prefix)) {
          continue;
        }
        // Every document field starting with the prefix is treated as a property; for example,
        // with prefix "up_", field "up_owner" becomes key "owner". Each value is cast to String.
        properties.put(field.substring(prefix.length()), (String) doc.getFieldValue(field));
      }
      // When no prefixed field exists, the setter is not called, so the entity keeps whatever map
      // its constructor set.
      if (!properties.isEmpty()) {
        setProperties(e, properties);
      }
    }

  }

  private static class UserDefinedPropertiesMapper extends PrefixedPropertiesMapper {

    UserDefinedPropertiesMapper() {
      super("up_");
    }

    @Override
    protected Map<String, String> getProperties(Entity e) {
      return e.getProperties();
    }

    @Override
    protected void setProperties(Entity e, Map<String, String> properties) {
      e.setProperties(properties);
    }

  }

  private static class TechnicalPropertiesMapper extends PrefixedPropertiesMapper {

    TechnicalPropertiesMapper() {
      super("tp_");
    }

    @Override
    protected Map<String, String> getProperties(Entity e) {
      return e.getTechnicalProperties();
    }

    @Override
    protected void setProperties(Entity e, Map<String, String> properties) {
      e.setTechnicalProperties(properties);
    }
  }

  /**
   * Handler to synchronize custom fields. The custom fields are processed in a special
   * way, since they may be multivalued, and they are properties that cannot be statically
   * defined.
   */
  private class CustomFieldMapper implements PropertyMapper {

    @Override
    public void toSolr(Entity e, SolrInputDocument doc) {
      Map<String, Map<String, Object>> values = e.getCustomProperties();
      if (MapUtils.isEmpty(values)) {
        // Shortcut: no custom fields.
        return;
      }
      Map<String, CustomProperty> props = getProps(e);


      for (Map.Entry<String, Map<String, Object>> nsEnt : values.entrySet()) {
        String namespace = nsEnt.getKey();
        for (Map.Entry<String, Object> entry : nsEnt.getValue().entrySet()) {
          String solrFieldName = getSolrFieldName(namespace, entry.getKey());
          CustomProperty field = props.get(solrFieldName);
          // Each custom value must be registered for the entity's package and meta class. An
          // unregistered one fails the whole conversion with a NullPointerException.
          Preconditions.checkNotNull(field, String.format("Could not find custom property %s", solrFieldName));
          addField(doc, solrFieldName, convertValue(doc, field, entry.getValue()));
        }
      }
    }

    private Map<String, CustomProperty> getProps(Entity e) {
      return customPropertyRegistry.getCustomProperties(e.getPackageName(), e.getMetaClassName());
    }

    private String getSolrFieldName(String namespace, String fieldName) {
      return namespace + "." + fieldName;
    }

    private FieldMapper getMapper(CustomProperty field) {
      // ENUM custom properties are stored as plain strings, so they go through the String mapper,
      // including truncation, rather than an enum mapper.
      Class<?> fClass = field.getPropertyType() == CustomPropertyType.ENUM
          ? String.class : field.getPropertyType().getValueType();
      return fieldMappers.get(fClass);
    }

    private Object convertValue(SolrInputDocument doc, CustomProperty field, Object value) {
      Preconditions.checkNotNull(value);
      FieldMapper valueMapper = getMapper(field);
      if (field.isMultiValued()) {
        @SuppressWarnings("unchecked")
        Collection<Object> rawValues = (Collection<Object>)value;
        // An empty collection is passed through unconverted and reaches addField as is.
        if (rawValues.size() == 0) return rawValues;
        Collection<Object> converted = Lists.newArrayListWithExpectedSize(1 + rawValues.size());
        for (Object raw : rawValues) {
          // TODO: Provide some more context here
          converted.add(valueMapper.toSolr(null, null, raw));
        }
        return converted;
      }
      // Single values use the property's qualified name, as fromSolrValue does, so the "_nms_" copy
      // is written and read under the same name and meets no core field or other namespace.
      return valueMapper.toSolr(doc, getSolrFieldName(field.getNamespace(), field.getName()), value);
    }

    @Override
    public void fromSolr(Entity e, SolrDocument doc) {
      Map<String, Map<String, Object>> values = Maps.newHashMap();
      Map<String, CustomProperty> props = getProps(e);
      // When nothing is registered, the entity's existing custom properties are left untouched.
      if (MapUtils.isEmpty(props)) {
        // Shortcut: no fields defined.
        return;
      }

      for (CustomProperty p : props.values()) {
        Map<String, Object> nsMap = values.get(p.getNamespace());
        if (nsMap == null) {
          nsMap = Maps.newHashMap();
          values.put(p.getNamespace(), nsMap);
        }
        String solrFieldName = getSolrFieldName(p.getNamespace(), p.getName());
        Object v = fromSolrValue(p, doc, solrFieldName);
        if (v != null) {
          nsMap.put(p.getName(), v);
        }
      }

      // Remove empty namespaces.
      Iterator<Map.Entry<String, Map<String, Object>>> valuesIt = values.entrySet().iterator();
      while (valuesIt.hasNext()) {
        Map.Entry<String, Map<String,Object>> entry = valuesIt.next();
        if (MapUtils.isEmpty(entry.getValue())) {
          valuesIt.remove();
        }
      }

      // The entity's custom properties are replaced whenever any are registered, even when the
      // document holds none of them, in which case an empty map is set.
      e.setCustomProperties(values);
    }

    private Object fromSolrValue(CustomProperty field, SolrDocument doc, String solrFieldName) {
      FieldMapper valueMapper = getMapper(field);
      if (field.isMultiValued()) {
        Collection<Object> rawColl = doc.getFieldValues(solrFieldName);
        // An absent multi-valued field yields null and is left out of the namespace map. An empty
        // collection is kept as is.
        if (rawColl == null) return null;
        return rawColl.size() == 0 ? rawColl : collFromSolr(valueMapper, rawColl);
      }
      Object rawValue = doc.getFieldValue(solrFieldName);
      // Documents stored before the copy was kept under the qualified name hold it under the bare
      // one; StringFieldMapper takes that copy only when it is this value's full text.
      String copyName = doc.containsKey(NMS_INTERNAL_FIELD + solrFieldName) ? solrFieldName : field.getName();
      return rawValue == null ? null : valueMapper.fromSolr(doc, copyName, rawValue);
    }

    private Object collFromSolr(FieldMapper mapper, Collection<Object> raw) {
      Collection<Object> valueColl = Lists.newArrayListWithExpectedSize(1 + raw.size());
      for (Object v: raw) {
        // TODO: Add more context
        valueColl.add(mapper.fromSolr(null, null, v));
      }
      return valueColl;
    }

  }

  public Set<SourceType> getSourceTypes() {
    // A copy is returned so callers cannot change the mapper's sets.
    return ImmutableSet.copyOf(sourceTypes);
  }

  public Set<EntityType> getEntityTypes(){
    return ImmutableSet.copyOf(entityTypes);
  }

}
