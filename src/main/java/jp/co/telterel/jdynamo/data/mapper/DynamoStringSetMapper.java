/*
 * Maps a Set<String> field to a DynamoDB string set (SS), passing each element through an identity
 * parser.
 */
package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Set&lt;String&gt; field stored as a string set (SS).
 */
public class DynamoStringSetMapper extends DynamoCollectionMapperSupport {

    public DynamoStringSetMapper() {
        super(Set.class, String.class, s -> s);
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        return new AttributeValue().withSS(toStrings(value));
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        // Collectors.toSet builds a fresh set, so the stored order of the SS values is not kept.
        return parse(value.getSS().stream()).collect(Collectors.toSet());
    }
}
