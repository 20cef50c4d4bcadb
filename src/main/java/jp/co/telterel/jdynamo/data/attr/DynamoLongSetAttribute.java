/*
 * Only forwards the attribute definition to DynamoAttributeSupport, leaving its mapping type as
 * given and adding no behaviour.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Set&lt;Long&gt; attribute.
 */
public class DynamoLongSetAttribute extends DynamoAttributeSupport {

    public DynamoLongSetAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
