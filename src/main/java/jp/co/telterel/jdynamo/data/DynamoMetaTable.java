/*
 * Describes a DynamoDB table for one record class and converts between record objects and DynamoDB
 * items. The constructor reads the record type from the subclass's generic superclass. It then
 * builds the key schema and key attribute definitions from the @PartitionKey and @SortKey fields,
 * and one attribute definition per mappable field. createItem and createUpdateItem turn a record
 * into an item or an update map. storeFieldByItem writes item values back into a record, but it
 * only recognises attributes registered by the protected create*Attribute methods. addIndex adds
 * secondary indexes, whose key attributes are then added to the table's attribute definitions.
 */
package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.DynamoClientSetting;
import jp.co.telterel.jdynamo.annotation.PartitionKey;
import jp.co.telterel.jdynamo.annotation.SortKey;
import jp.co.telterel.jdynamo.annotation.Table;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;
import jp.co.telterel.jdynamo.data.attr.DynamoBooleanAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoCompressStringAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoDateAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoDateTimeAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoDecimalAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoIntegerAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoIntegerSetAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoLongAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoLongListAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoLongSetAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoStringAttribute;
import jp.co.telterel.jdynamo.data.attr.DynamoStringSetAttribute;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoMetaTable<T> {

    private static final Logger log = LoggerFactory.getLogger(DynamoMetaTable.class);

    private String baseTableName;
    private Class<?> recordClass;
    /**
     * Partition key first, then the sort key if there is one, because initByPartitionKey runs
     * before initBySortKey.
     */
    private List<KeySchemaElement> keySchema;
    private List<AttributeDefinition> attributeDefinitions;
    private String partitionKeyFieldName;
    private String sortKeyFieldName;
    /**
     * Set only when the key field has a known mapping type; createKey dereferences it without a
     * null check.
     */
    private DynamoAttributeDefinition partitionKeyAttr;
    private DynamoAttributeDefinition sortKeyAttr;
    private List<DynamoAttributeDefinition> attributes;
    /**
     * Keyed by DynamoDB attribute name and empty after construction; filled only by the
     * create*Attribute methods.
     */
    private Map<String, DynamoAttributeDefinition> attributeDynamoMap;
    /**
     * Keyed by Java field name, holding every field whose mapping type is not UNKNOWN.
     */
    private Map<String, DynamoAttributeDefinition> attributeFieldMap;
    private DynamoIndex mainIndex;
    /**
     * Starts empty; addIndex appends to it, and mainIndex is not part of it.
     */
    private List<DynamoIndex> indexes;

    @SuppressWarnings("unchecked")
    public DynamoMetaTable() {
        log.info("DynamoMetaTable::DynamoMetaTable");
        // This cast only succeeds when the concrete subclass directly extends DynamoMetaTable with
        // a type argument, as in class UserTable extends DynamoMetaTable<User>. Creating a raw
        // DynamoMetaTable gives Object as the generic superclass, and the cast throws
        // ClassCastException.
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        initialize((Class<T>) type);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof DynamoMetaTable) {
            DynamoMetaTable o = (DynamoMetaTable)obj;
            return this.recordClass.equals(o.recordClass);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.recordClass.hashCode();
    }

    public DynamoAttributeDefinition getAttributeDefinition(String fieldName) {
        return attributeFieldMap.get(fieldName);
    }

    private void initialize(Class<?> recordClass) {

        this.recordClass = recordClass;

        // The annotation is read from the table subclass, not from the record class, and
        // baseTableName stays null without it.
        Table tableAnnotation = getClass().getAnnotation(Table.class);
        if(tableAnnotation != null){
            this.baseTableName = tableAnnotation.baseName();
        }

        this.keySchema = new ArrayList<>();
        this.attributeDefinitions = new ArrayList<>();

        // Both key methods must run before the field loop, because the loop compares each field
        // with partitionKeyFieldName and sortKeyFieldName.
        initByPartitionKey(recordClass);
        initBySortKey(recordClass);

        this.attributes = new ArrayList<>();
        this.attributeDynamoMap = new HashMap<>();
        this.attributeFieldMap = new HashMap<>();

        // getAllFields also returns fields inherited from superclasses, so inherited fields become
        // attributes as well.
        for(Field field: FieldUtils.getAllFields(recordClass)) {

            DynamoAttributeDefinition attr = new DynamoAttributeDefinition(field);

            // A field whose type has no mapper is left out of attributes, so createItem,
            // createUpdateItem and getAttributeDefinition never see it.
            if(attr.getMappingType() == DynamoMappingAttributeType.UNKNOWN) {
                log.info("Ignore field " + field + " because unknown mapping type.");
            } else {
                attributes.add(attr);
                attributeFieldMap.put(field.getName(), attr);

                if(field.getName().equals(partitionKeyFieldName)) {
                    this.partitionKeyAttr = attr;
                }
                if(field.getName().equals(sortKeyFieldName)) {
                    this.sortKeyAttr = attr;
                }
            }
        }

        this.indexes = new ArrayList<>();
        // The main index has a null name, which is how createGlobalSecondaryIndexesByLocal tells
        // it apart from secondary indexes.
        this.mainIndex = new DynamoIndex(this,null, getPartitionKeyField(recordClass), getSortKeyField(recordClass));
    }

    private Field getPartitionKeyField(Class<?> recordClass) {
        // When several fields carry the annotation, only the first one in the returned list is
        // used, matching initByPartitionKey.
        List<Field> partitionKeys = FieldUtils.getFieldsListWithAnnotation(recordClass, PartitionKey.class);
        if (CollectionUtils.isNotEmpty(partitionKeys)) {
            return partitionKeys.get(0);
        }
        return null;
    }

    private Field getSortKeyField(Class<?> recordClass) {
        List<Field> sortKeys = FieldUtils.getFieldsListWithAnnotation(recordClass, SortKey.class);
        if (CollectionUtils.isNotEmpty(sortKeys)) {
            return sortKeys.get(0);
        }
        return null;
    }

    private void initByPartitionKey(Class<?> recordClass) {
        List<Field> partitionKeys = FieldUtils.getFieldsListWithAnnotation(recordClass, PartitionKey.class);
        if (CollectionUtils.isNotEmpty(partitionKeys)) {
            Field field = partitionKeys.get(0);
            String name = field.getName();
            partitionKeyFieldName = name;
            // HASH is the partition key type, and the field name is used directly as the DynamoDB
            // attribute name.
            this.keySchema.add(new KeySchemaElement(name, KeyType.HASH));
            addAttributeDefinitions(field, name);
        }
    }

    private void initBySortKey(Class<?> recordClass) {
        List<Field> sortKeys = FieldUtils.getFieldsListWithAnnotation(recordClass, SortKey.class);
        if (CollectionUtils.isNotEmpty(sortKeys)) {
            Field field = sortKeys.get(0);
            String name = field.getName();
            sortKeyFieldName = name;
            this.keySchema.add(new KeySchemaElement(name, KeyType.RANGE));
            addAttributeDefinitions(field, name);
        }
    }

    /**
     * Returns null either when the name is already defined or when the field type cannot be a key
     * attribute. A definition is added at most once per attribute name, so a field that is both a
     * table key and an index key appears once.
     */
    private AttributeDefinition addAttributeDefinitions(Field field, String dynamoName) {

        // 追加済みの場合は追加しない
        for (AttributeDefinition def : attributeDefinitions) {
            // The match is on the attribute name alone, so a second field mapped to the same name
            // is ignored.
            if (def.getAttributeName().equals(dynamoName)) {
                return null;
            }
        }
        DynamoAttributeDefinition attr = new DynamoAttributeDefinition(field);
        AttributeDefinition attributeDefinition = attr.createAttributeDefinition(dynamoName);

        // サポートされていないタイプの場合にnullになる
        if (attributeDefinition != null) {
            this.attributeDefinitions.add(attributeDefinition);
        }

        return attributeDefinition;
    }

    public List<KeySchemaElement> getKeySchema() {
        return keySchema;
    }

    public List<AttributeDefinition> getAttributeDefinitions() {
        return attributeDefinitions;
    }

    /**
     * Attributes whose value is null are left out of the map, so a put stores no entry for them.
     * Keys are DynamoDB attribute names, which a two-argument create*Attribute call may have
     * changed from the field name.
     */
    public Map<String, AttributeValue> createItem(final Object record) {
        Map<String, AttributeValue> map = new HashMap<>();
        for(DynamoAttributeDefinition attr: attributes) {
            AttributeValue attributeValue = attr.createAttributeValue(record);
            if(attributeValue != null) {
                map.put(attr.getDynamoAttrName(), attributeValue);
            }
        }
        if(log.isDebugEnabled()) {
            log.debug(map.toString());
        }
        return map;
    }

    /**
     * Returns one AttributeValueUpdate per attribute, each produced by the definition's own
     * createAttributeValueUpdate; attributes yielding null are skipped.
     */
    public Map<String, AttributeValueUpdate> createUpdateItem(final Object record) {
        Map<String, AttributeValueUpdate> map = new HashMap<>();
        for(DynamoAttributeDefinition attr: attributes) {
            AttributeValueUpdate attributeValue = attr.createAttributeValueUpdate(record);
            if(attributeValue != null) {
                map.put(attr.getDynamoAttrName(), attributeValue);
            }
        }
        if(log.isDebugEnabled()) {
            log.debug(map.toString());
        }
        return map;
    }

    public DynamoIndex getMainIndex() {
        return mainIndex;
    }

    /**
     * Writes one item entry into the matching record property. A null value sets the property to
     * null instead of converting it.
     */
    public void storeFieldByItem(Object record, Map.Entry<String, AttributeValue> entry, DynamoClientSetting clientSetting){

        String dynamoAttrName = entry.getKey();
        AttributeValue value = entry.getValue();

        try {
            // The lookup uses the DynamoDB name, so an attribute never registered through a
            // create*Attribute method is treated as unknown, even when the record has that field.
            DynamoAttributeDefinition attribute = attributeDynamoMap.get((dynamoAttrName));
            if(attribute != null) {
                String fieldName = attribute.getFieldName();

                if(value == null) {
                    PropertyUtils.setProperty(record, fieldName, null);
                } else {
                    // 値設定
                    attribute.storeFieldByAttributeValue(record, fieldName, value);
                }
            } else if (log.isWarnEnabled() && !clientSetting.isNoWarnUnknownDynamoAttr()) {
                // The warning can be silenced through the client setting, for items that carry
                // attributes the record does not map.
                log.warn(dynamoAttrName + " is not define.");
            }
        } catch (IllegalAccessException
                | InvocationTargetException
                | NoSuchMethodException e) {
            // Reflection failures are logged and swallowed, so the caller continues with this
            // property left unchanged.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Index key attributes are added to the table's attribute definitions because DynamoDB
     * requires a definition for every key attribute used by the table or its indexes.
     * getDeclaredField with forceAccess true searches only fields declared on the record class
     * itself, not inherited ones.
     */
    public void addIndex(DynamoIndex index) {
        indexes.add(index);

        String fieldName = index.getPartitionKeyFieldName();
        if(fieldName != null) {
            this.addAttributeDefinitions(
                    FieldUtils.getDeclaredField(getRecordClass(), fieldName, true), fieldName);
        }

        fieldName = index.getSortKeyFieldName();
        if(fieldName != null) {
            this.addAttributeDefinitions(
                    FieldUtils.getDeclaredField(getRecordClass(), fieldName, true), fieldName);
        }
    }

    public List<GlobalSecondaryIndex> createGlobalSecondaryIndexesByLocal() {
        List<GlobalSecondaryIndex> results = new ArrayList<>();
        for(DynamoIndex index: indexes) {
            // メインキー
            if(index.getIndexName() == null) {
                // The unnamed main index is keyed by the table key schema, not by a global
                // secondary index.
                continue;
            }

            // その他のキー
            GlobalSecondaryIndex tindex = new GlobalSecondaryIndex()
                    .withIndexName(index.getIndexName())
                    .withKeySchema(index.getKeySchema())
                    .withProjection(new Projection().withProjectionType(ProjectionType.ALL))
                    .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
            results.add(tindex);
        }
        // Returns null rather than an empty list when no named index exists.
        return CollectionUtils.isEmpty(results) ? null : results;
    }

    public DynamoKey createKey(T rec) {
        if(sortKeyAttr != null) {
            return new DynamoKey(partitionKeyAttr.getValue(rec), sortKeyAttr.getValue(rec));
        } else {
            return new DynamoKey(partitionKeyAttr.getValue(rec));
        }
    }

    /**
     * Registering the attribute under its field name is what lets storeFieldByItem read it back;
     * the one-argument create*Attribute methods all follow this pattern with different wrapper
     * types.
     */
    protected DynamoAttributeSupport createStringAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoStringAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createStringAttribute(String fieldName, String dynamoAttrName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        // Renaming changes the key used by createItem and createUpdateItem, and the attribute is
        // registered under the new name so items read back map to the field.
        attribute.setDynamoAttrName(dynamoAttrName);
        DynamoAttributeSupport attr = new DynamoStringAttribute(attribute);
        attributeDynamoMap.put(dynamoAttrName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createCompressStringAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoCompressStringAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createLongAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoLongAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createLongAttribute(String fieldName, String dynamoAttrName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        attribute.setDynamoAttrName(dynamoAttrName);
        DynamoAttributeSupport attr = new DynamoLongAttribute(attribute);
        attributeDynamoMap.put(dynamoAttrName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createIntegerAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoIntegerAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createDecimalAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoDecimalAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createBooleanAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoBooleanAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createDateAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoDateAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createDateTimeAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoDateTimeAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createStringSetAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoStringSetAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createLongSetAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoLongSetAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createIntegerSetAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoIntegerSetAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    protected DynamoAttributeSupport createLongListAttribute(String fieldName) {
        DynamoAttributeDefinition attribute = attributeFieldMap.get(fieldName);
        DynamoAttributeSupport attr = new DynamoLongListAttribute(attribute);
        attributeDynamoMap.put(fieldName, attribute);
        return attr;
    }

    /**
     * Groups update values into clauses in enum order, SET, REMOVE, ADD, then DELETE, with clauses
     * separated by a space and values within a clause by ", ". An empty list gives an empty
     * string.
     */
    public String createUpdateExpression(List<DynamoUpdateValue> values) {
        StringBuilder sb = new StringBuilder();
        for(DynamoUpdateValue.UpdateCategory category: DynamoUpdateValue.UpdateCategory.values()) {
            List<DynamoUpdateValue> categoryValues = new ArrayList<>();
            for(DynamoUpdateValue updateValue: values) {
                DynamoUpdateValue.UpdateCategory updateCategory = updateValue.getUpdateCategory();
                if(category == updateCategory) {
                    categoryValues.add(updateValue);
                }
            }
            if(!categoryValues.isEmpty()) {
                if(sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(category.name()).append(" ");
                for(DynamoUpdateValue value: categoryValues) {
                    // The index is the value's 1-based position in the whole list, not within its
                    // clause. For [a SET, b ADD, c SET] the result is "SET" with a and c at
                    // indexes 1 and 3, then "ADD" with b at index 2. indexOf uses equals, so equal
                    // values share the index of the first one.
                    int idx = values.indexOf(value) + 1;
                    sb.append(value.createUpdateExpression(idx));
                    sb.append(", ");
                }
                // Removes the ", " left after the clause's last value.
                sb.setLength(sb.length()-2);
            }
        }
        return sb.toString();
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public Class<?> getRecordClass() {
        return recordClass;
    }

    public DynamoAttributeDefinition getPartitionKeyAttr() {
        return partitionKeyAttr;
    }

    public DynamoAttributeDefinition getSortKeyAttr() {
        return sortKeyAttr;
    }
}
