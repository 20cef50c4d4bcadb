/*
 * Delete action bound to a table and its main index, adding no behaviour of its own.
 */
package jp.co.telterel.jdynamo.action;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;

public class DynamoDelete extends DynamoBaseAction {

	public DynamoDelete(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table) {
		super(client, table);
	}

}
