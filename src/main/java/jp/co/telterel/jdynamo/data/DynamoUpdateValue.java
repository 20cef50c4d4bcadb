/*
 * Describes one part of an update expression. getUpdateCategory picks the clause it belongs to,
 * and createUpdateExpression receives the 1-based index that DynamoMetaTable gives from the
 * value's position in the update list.
 */
package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;

import java.util.Map;

public interface DynamoUpdateValue {

    enum UpdateCategory {
        SET,
        REMOVE,
        ADD,
        DELETE
    }

    /**
     * idx is the 1-based position given by DynamoMetaTable.createUpdateExpression, never 0.
     */
    String createUpdateExpression(int idx);

    boolean hasAttributeValue();

    void appendAdditionalAttributeValues(Map<String, AttributeValue> attributeValues);

    UpdateCategory getUpdateCategory();

    String getName();

    Object getValue();

    AttributeValueUpdate getAttributeValue();

}
