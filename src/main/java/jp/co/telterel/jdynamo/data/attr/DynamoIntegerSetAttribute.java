/*
 * Forwards its attribute definition to DynamoAttributeSupport unmodified; all behaviour comes from
 * that support class, since nothing is overridden here.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A Set&lt;Integer&gt; attribute.
 */
public class DynamoIntegerSetAttribute extends DynamoAttributeSupport {

    public DynamoIntegerSetAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
