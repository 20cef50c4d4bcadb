/*
 * Passes the attribute definition on to DynamoAttributeSupport as is, with no extra fields,
 * overrides or mapping-type change.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Integer attribute.
 */
public class DynamoIntegerAttribute extends DynamoAttributeSupport {

    public DynamoIntegerAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
