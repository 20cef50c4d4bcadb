/*
 * Adds nothing to DynamoAttributeSupport: the constructor passes the attribute definition on
 * without altering its mapping type.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A LocalDate attribute.
 */
public class DynamoDateAttribute extends DynamoAttributeSupport {

    public DynamoDateAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
