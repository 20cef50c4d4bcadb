/*
 * Passes the attribute definition straight to DynamoAttributeSupport, keeping its mapping type and
 * adding no fields, overrides or other behaviour.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Set&lt;String&gt; attribute.
 */
public class DynamoStringSetAttribute extends DynamoAttributeSupport {

    public DynamoStringSetAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
