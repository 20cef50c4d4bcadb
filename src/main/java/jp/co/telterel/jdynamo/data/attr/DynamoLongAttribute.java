/*
 * Hands the attribute definition to DynamoAttributeSupport without touching its mapping type, and
 * adds no fields or methods.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Long attribute.
 */
public class DynamoLongAttribute extends DynamoAttributeSupport {

    public DynamoLongAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
