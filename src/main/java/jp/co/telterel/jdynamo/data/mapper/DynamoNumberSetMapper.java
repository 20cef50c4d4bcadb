package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A Set&lt;Long&gt; or Set&lt;Integer&gt; field stored as a number set (NS).
 */
public class DynamoNumberSetMapper extends DynamoCollectionMapperSupport {

    /**
     * @param parser reads an element from its number's string
     * @param elementType
     */
    public DynamoNumberSetMapper(Function<String, Object> parser, Class<?> elementType) {
        super(Set.class, elementType, parser);
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withNS(toStrings(value));
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        return parse(value.getNS().stream()).collect(Collectors.toSet());
    }
}
