package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.util.function.Function;

/**
 * A field stored as a string (S): String, and LocalDate and LocalDateTime in ISO-8601, which sort
 * as keys.
 */
public class DynamoStringMapper extends DynamoMapperSupport {

    private final Function<String, Object> parser;

    /**
     * @param parser reads the field value from its string
     * @param fieldType
     */
    public DynamoStringMapper(Function<String, Object> parser, Class<?> fieldType) {
        super(ScalarAttributeType.S, fieldType);
        this.parser = parser;
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withS(value.toString());
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        return parser.apply(value.getS());
    }
}
