/*
 * Unchecked exception built from either a message or a wrapped cause.
 */
package jp.co.telterel.jdynamo;

public class DynamoRuntimeException extends RuntimeException {

	public DynamoRuntimeException(String message) {
		super(message);
	}

	public DynamoRuntimeException(Throwable cause) {
		super(cause);
	}

}
