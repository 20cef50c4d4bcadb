package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import jp.co.telterel.jdynamo.DynamoRuntimeException;
import jp.co.telterel.jdynamo.annotation.PartitionKey;
import jp.co.telterel.jdynamo.annotation.SortKey;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * The mapping of one record field to one DynamoDB attribute.
 */
public class DynamoAttributeDefinition {

    private Field field;
    private DynamoMappingAttributeType mappingType = DynamoMappingAttributeType.UNKNOWN;
    private String dynamoAttrName;

    /**
     * The mapping type is the first one whose mapper matches the field, else UNKNOWN. The
     * DynamoDB name defaults to the field name.
     *
     * @param field
     */
    public DynamoAttributeDefinition(Field field) {
        this.field = field;
        this.dynamoAttrName = field.getName();
        for (DynamoMappingAttributeType type : DynamoMappingAttributeType.values()) {
            if (type.isMatch(field)) {
                this.mappingType = type;
                break;
            }
        }
    }

    public DynamoMappingAttributeType getMappingType() {
        return mappingType;
    }

    /**
     * @param mappingType a type that reads the same field type in another form
     */
    public void setMappingType(DynamoMappingAttributeType mappingType) {
        this.mappingType = mappingType;
    }

    public String getFieldName() {
        return field.getName();
    }

    public String getDynamoAttrName() {
        return dynamoAttrName;
    }

    public void setDynamoAttrName(String dynamoAttrName) {
        this.dynamoAttrName = dynamoAttrName;
    }

    /**
     * @param dynamoName
     * @return null for a type that cannot be a key
     */
    public AttributeDefinition createAttributeDefinition(String dynamoName) {
        return mappingType.createAttributeDefinition(dynamoName);
    }

    /**
     * @param record
     * @return the field's value, read through its getter
     */
    public Object getValue(Object record) {
        try {
            return PropertyUtils.getProperty(record, getFieldName());
        } catch (ReflectiveOperationException e) {
            throw new DynamoRuntimeException(e);
        }
    }

    /**
     * @param record
     * @return null when the value is null
     */
    public AttributeValue createAttributeValue(Object record) {
        return mappingType.createAttributeValue(getValue(record));
    }

    /**
     * PUT with the value, DELETE when the value is null.
     *
     * @param record
     * @return null for the partition key and the sort key, which an update cannot change
     */
    public AttributeValueUpdate createAttributeValueUpdate(Object record) {
        if (field.isAnnotationPresent(PartitionKey.class) || field.isAnnotationPresent(SortKey.class)) {
            return null;
        }
        AttributeValue value = createAttributeValue(record);
        if (value == null) {
            return new AttributeValueUpdate().withAction(AttributeAction.DELETE);
        }
        return new AttributeValueUpdate().withValue(value).withAction(AttributeAction.PUT);
    }

    /**
     * Sets the field of the record from the DynamoDB value.
     */
    public void storeFieldByAttributeValue(Object record, String fieldName, AttributeValue value)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        try {
            mappingType.storeField(record, fieldName, value);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw e;
        } catch (ReflectiveOperationException e) {
            throw new DynamoRuntimeException(e);
        }
    }
}
