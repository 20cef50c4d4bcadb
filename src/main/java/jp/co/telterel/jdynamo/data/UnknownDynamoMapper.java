/*
 * A mapper for field types that no other mapper handles. isMatch always returns false, so matching
 * on a field never selects it. Each of its other operations throws DynamoRuntimeException, so any
 * attempt to read, write, define or convert a value of such a type fails instead of doing nothing.
 */
package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.lang.reflect.Field;
import java.util.Map;

import jp.co.telterel.jdynamo.DynamoRuntimeException;
import jp.co.telterel.jdynamo.data.mapper.IDynamoMapper;

class UnknownDynamoMapper implements IDynamoMapper {

    @Override
    public void appendValue(Map<String, AttributeValue> results, String key, Object value) {
        throw new DynamoRuntimeException("Not support appendValue() unknown type.");
    }

    @Override
    public void storeField(Object record, String fieldName, AttributeValue value) throws ReflectiveOperationException {
        throw new DynamoRuntimeException("Not support storeField() unknown type.");
    }

    @Override
    public boolean isMatch(Field field) {
        return false;
    }

    @Override
    public AttributeValue createAttributeValue(Object value) {
        throw new DynamoRuntimeException("Not support createAttributeValue() unknown type.");
    }

    @Override
    public AttributeDefinition createAttributeDefinition(String dynamoName) {
        throw new DynamoRuntimeException("Not support createAttributeDefinition() unknown type.");
    }

    @Override
    public boolean isList() {
        throw new DynamoRuntimeException("Not support isList() unknown type.");
    }

}
