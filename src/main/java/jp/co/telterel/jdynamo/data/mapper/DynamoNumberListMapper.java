package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A List&lt;Long&gt; field stored as a list (L) of numbers (N).
 */
public class DynamoNumberListMapper extends DynamoCollectionMapperSupport {

    /**
     * @param parser reads an element from its number's string
     * @param elementType
     */
    public DynamoNumberListMapper(Function<String, Object> parser, Class<?> elementType) {
        super(List.class, elementType, parser);
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withL(toStrings(value).stream()
                .map(n -> new AttributeValue().withN(n)).collect(Collectors.toList()));
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        return parse(value.getL().stream().map(AttributeValue::getN)).collect(Collectors.toList());
    }

    @Override
    public boolean isList() {
        return true;
    }
}
