package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Shared part of the mappers: a mapper matches fields of its types, and converts their values
 * with toAttributeValue and toFieldValue.
 */
public abstract class DynamoMapperSupport implements IDynamoMapper {

    private final ScalarAttributeType keyType;
    private final Class<?>[] fieldTypes;

    /**
     * @param keyType the key type, null for a type that cannot be a key
     * @param fieldTypes the field types that this mapper handles
     */
    protected DynamoMapperSupport(ScalarAttributeType keyType, Class<?>... fieldTypes) {
        this.keyType = keyType;
        this.fieldTypes = fieldTypes;
    }

    /**
     * @param value a value of a field type, never null
     */
    protected abstract AttributeValue toAttributeValue(Object value);

    protected abstract Object toFieldValue(AttributeValue value);

    @Override
    public void appendValue(Map<String, AttributeValue> results, String key, Object value) {
        results.put(key, createAttributeValue(value));
    }

    @Override
    public void storeField(Object record, String fieldName, AttributeValue value) throws ReflectiveOperationException {
        PropertyUtils.setProperty(record, fieldName, toFieldValue(value));
    }

    @Override
    public boolean isMatch(Field field) {
        return ArrayUtils.contains(fieldTypes, field.getType());
    }

    @Override
    public AttributeValue createAttributeValue(Object value) {
        return (value != null) ? toAttributeValue(value) : null;
    }

    @Override
    public AttributeDefinition createAttributeDefinition(String dynamoName) {
        return (keyType != null) ? new AttributeDefinition(dynamoName, keyType) : null;
    }

    @Override
    public boolean isList() {
        return false;
    }
}
