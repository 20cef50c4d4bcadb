package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.util.function.Function;

/**
 * A field stored as a number (N): Long, Integer, BigDecimal.
 */
public class DynamoNumberMapper extends DynamoMapperSupport {

    private final Function<String, Object> parser;

    /**
     * @param parser reads the field value from the number's string
     * @param fieldTypes
     */
    public DynamoNumberMapper(Function<String, Object> parser, Class<?>... fieldTypes) {
        super(ScalarAttributeType.N, fieldTypes);
        this.parser = parser;
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withN(value.toString());
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        return parser.apply(value.getN());
    }
}
