/*
 * Unchecked exception that wraps an underlying cause, and can be caught as a
 * DynamoRuntimeException.
 */
package jp.co.telterel.jdynamo;

public class DynamoConditionalCheckFailedException extends DynamoRuntimeException {

	public DynamoConditionalCheckFailedException(Throwable cause) {
		super(cause);
	}

}
