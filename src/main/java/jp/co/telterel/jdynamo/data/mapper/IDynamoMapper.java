package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Converts one kind of record field to one kind of DynamoDB attribute and back.
 */
public interface IDynamoMapper {

    /**
     * Puts the DynamoDB value of value under key.
     */
    void appendValue(Map<String, AttributeValue> results, String key, Object value);

    /**
     * Sets the bean property fieldName of record from the DynamoDB value.
     */
    void storeField(Object record, String fieldName, AttributeValue value) throws ReflectiveOperationException;

    /**
     * @return true when this mapper handles the field's type
     */
    boolean isMatch(Field field);

    /**
     * @return the DynamoDB value, null for a null value
     */
    AttributeValue createAttributeValue(Object value);

    /**
     * @return the key attribute definition, null for a type that cannot be a key
     */
    AttributeDefinition createAttributeDefinition(String dynamoName);

    /**
     * @return true when the attribute is a DynamoDB list (L)
     */
    boolean isList();
}
