package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * An attribute of a meta table, as the user names it in queries, scans, conditions and updates.
 */
public abstract class DynamoAttributeSupport {

    protected DynamoAttributeDefinition attributeDefinition;

    /**
     * @param attributeDefinition
     */
    public DynamoAttributeSupport(DynamoAttributeDefinition attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
    }

    /**
     * @return the DynamoDB attribute name
     */
    public String getDynamoAttrName() {
        return attributeDefinition.getDynamoAttrName();
    }

    /**
     * @param value the target value
     * @return the condition "this attribute = value"
     */
    public DynamoAttributeWithValue withValue(Object value) {
        return new DynamoAttributeWithValue(attributeDefinition, value);
    }
}
