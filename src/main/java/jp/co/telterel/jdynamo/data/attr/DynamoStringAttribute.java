/*
 * Forwards the attribute definition to DynamoAttributeSupport as given; unlike the
 * compressed-string attribute, it does not switch the mapping type.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A String attribute.
 */
public class DynamoStringAttribute extends DynamoAttributeSupport {

    public DynamoStringAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
