/*
 * Passes its attribute definition unchanged to DynamoAttributeSupport; this subclass keeps no
 * state and overrides nothing of the support class.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A List&lt;Long&gt; attribute.
 */
public class DynamoLongListAttribute extends DynamoAttributeSupport {

    public DynamoLongListAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
