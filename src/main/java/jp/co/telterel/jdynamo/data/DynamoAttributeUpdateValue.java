package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;

import java.util.Map;

import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;

/**
 * One update of an attribute: SET it to the value, REMOVE it, ADD the value to a number or a set,
 * or DELETE the value's elements from a set. Its placeholders are "#uname" and ":uvalue" followed
 * by its index, apart from the condition's "#fname" and ":fvalue".
 */
public class DynamoAttributeUpdateValue implements DynamoUpdateValue {

    private UpdateCategory updateCategory;
    private DynamoAttributeWithValue attribute;

    /**
     * @param updateCategory
     * @param attribute the attribute and the value, which is null for REMOVE
     */
    public DynamoAttributeUpdateValue(UpdateCategory updateCategory, DynamoAttributeWithValue attribute) {
        this.updateCategory = updateCategory;
        this.attribute = attribute;
    }

    @Override
    public String createUpdateExpression(int idx) {
        switch (updateCategory) {
            case SET:
                return "#uname" + idx + " = :uvalue" + idx;
            case REMOVE:
                return "#uname" + idx;
            default:
                // ADD, DELETE
                return "#uname" + idx + " :uvalue" + idx;
        }
    }

    @Override
    public boolean hasAttributeValue() {
        return updateCategory != UpdateCategory.REMOVE;
    }

    /**
     * The four categories bind no values beyond ":uvalue" + idx, so this adds nothing.
     */
    @Override
    public void appendAdditionalAttributeValues(Map<String, AttributeValue> attributeValues) {
    }

    @Override
    public UpdateCategory getUpdateCategory() {
        return updateCategory;
    }

    @Override
    public String getName() {
        return attribute.getDynamoAttrName();
    }

    @Override
    public Object getValue() {
        return attribute.getTargetValue();
    }

    /**
     * The same update as an AttributeValueUpdate: SET is PUT, REMOVE is DELETE without a value.
     */
    @Override
    public AttributeValueUpdate getAttributeValue() {
        AttributeAction action = (updateCategory == UpdateCategory.SET) ? AttributeAction.PUT
                : (updateCategory == UpdateCategory.ADD) ? AttributeAction.ADD : AttributeAction.DELETE;
        return new AttributeValueUpdate()
                .withValue(attribute.getAttributeType().createAttributeValue(getValue()))
                .withAction(action);
    }
}
