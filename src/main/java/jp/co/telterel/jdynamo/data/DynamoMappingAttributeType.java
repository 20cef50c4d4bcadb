/*
 * Lists the attribute types, each delegating all conversion to its own mapper.
 * DynamoAttributeDefinition walks values() in declaration order and keeps the first type whose
 * isMatch accepts the field. Moving a constant can therefore change the type that existing fields
 * get. The other methods pass straight through to the mapper for writing, reading back and key
 * definitions.
 */
package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

import jp.co.telterel.jdynamo.data.mapper.DynamoBooleanMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoCompressStringMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoNumberListMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoNumberMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoNumberSetMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoStringMapper;
import jp.co.telterel.jdynamo.data.mapper.DynamoStringSetMapper;
import jp.co.telterel.jdynamo.data.mapper.IDynamoMapper;

/**
 * The supported attribute types, each with its mapper. A field takes the first type whose mapper
 * matches it, so STRING comes before COMPRESS_STRING.
 */
public enum DynamoMappingAttributeType {
    /**
     * STRING keeps the text as it is; DATE and DATETIME reuse the string mapper and read back with
     * LocalDate.parse and LocalDateTime.parse, which take ISO-8601 text.
     */
    STRING(new DynamoStringMapper(s -> s, String.class)),
    COMPRESS_STRING(new DynamoCompressStringMapper()),
    /**
     * LONG and INTEGER name both the boxed and the primitive class, so int and long fields match
     * too; DECIMAL takes only BigDecimal.
     */
    LONG(new DynamoNumberMapper(Long::valueOf, Long.class, long.class)),
    INTEGER(new DynamoNumberMapper(Integer::valueOf, Integer.class, int.class)),
    DECIMAL(new DynamoNumberMapper(BigDecimal::new, BigDecimal.class)),
    BOOLEAN(new DynamoBooleanMapper()),
    DATE(new DynamoStringMapper(LocalDate::parse, LocalDate.class)),
    DATETIME(new DynamoStringMapper(LocalDateTime::parse, LocalDateTime.class)),
    STRING_SET(new DynamoStringSetMapper()),
    LONG_SET(new DynamoNumberSetMapper(Long::valueOf, Long.class)),
    INTEGER_SET(new DynamoNumberSetMapper(Integer::valueOf, Integer.class)),
    LONG_LIST(new DynamoNumberListMapper(Long::valueOf, Long.class)),
    /**
     * Last in the order, so it is reached only when no earlier mapper matches.
     */
    UNKNOWN(new UnknownDynamoMapper());

    /**
     * One mapper per constant, shared by every field that maps to this type.
     */
    private final IDynamoMapper mapper;

    DynamoMappingAttributeType(IDynamoMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Puts the DynamoDB value of value under key.
     */
    public void appendValue(Map<String, AttributeValue> results, String key, Object value) {
        mapper.appendValue(results, key, value);
    }

    /**
     * The exception type is broad; DynamoAttributeDefinition.storeFieldByAttributeValue rethrows
     * the three reflective cases and wraps any others.
     */
    public void storeField(Object record, String fieldName, AttributeValue value) throws ReflectiveOperationException {
        mapper.storeField(record, fieldName, value);
    }

    public boolean isMatch(Field field) {
        return mapper.isMatch(field);
    }

    /**
     * @return null for a null value
     */
    public AttributeValue createAttributeValue(Object value) {
        return mapper.createAttributeValue(value);
    }

    /**
     * @return null for a type that cannot be a key
     */
    public AttributeDefinition createAttributeDefinition(String dynamoName) {
        return mapper.createAttributeDefinition(dynamoName);
    }
}
