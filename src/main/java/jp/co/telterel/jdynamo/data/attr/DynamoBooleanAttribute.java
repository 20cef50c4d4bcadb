/*
 * Hands its attribute definition straight to DynamoAttributeSupport and, unlike the
 * compressed-string attribute, leaves the definition's mapping type untouched.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Boolean attribute.
 */
public class DynamoBooleanAttribute extends DynamoAttributeSupport {

    public DynamoBooleanAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
