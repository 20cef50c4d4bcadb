package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

/**
 * A Boolean field stored as BOOL, which cannot be a key.
 */
public class DynamoBooleanMapper extends DynamoMapperSupport {

    public DynamoBooleanMapper() {
        super(null, Boolean.class, boolean.class);
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withBOOL((Boolean) value);
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        return value.getBOOL();
    }
}
