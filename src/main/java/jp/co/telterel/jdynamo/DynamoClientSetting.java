/*
 * Holds one client-wide boolean flag, read and written through a getter and setter, which defaults
 * to false.
 */
package jp.co.telterel.jdynamo;

public class DynamoClientSetting {
	
	private boolean noWarnUnknownDynamoAttr;

	public boolean isNoWarnUnknownDynamoAttr() {
		return noWarnUnknownDynamoAttr;
	}

	public void setNoWarnUnknownDynamoAttr(boolean noWarnUnknownDynamoAttr) {
		this.noWarnUnknownDynamoAttr = noWarnUnknownDynamoAttr;
	}

}
