package jp.co.telterel.jdynamo.admin;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.CreateTableResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;

/**
 * DynamoDBの管理操作を行うクライアント. Made by DynamoClient.useAdminClient() in LOCAL only.
 */
public class DynamoAdminClient {

	private AmazonDynamoDBClient amazonDynamoClient;

	private DynamoClient.DynamoClientPrivate clientPrivate;

	/**
	 * @param amazonDynamoClient the SDK client
	 * @param clientPrivate the helper of the DynamoClient
	 */
	public DynamoAdminClient(AmazonDynamoDBClient amazonDynamoClient, DynamoClient.DynamoClientPrivate clientPrivate) {
		this.amazonDynamoClient = amazonDynamoClient;
		this.clientPrivate = clientPrivate;
	}

	/**
	 * Creates the table of the meta table under its real name, with its key schema and secondary
	 * indexes, at a provisioned throughput of 1/1 like those indexes.
	 *
	 * @param table
	 * @return
	 */
	public CreateTableResult createTable(DynamoMetaTable table) {
		CreateTableRequest request = new CreateTableRequest()
				.withTableName(clientPrivate.getRealTableName(table))
				.withKeySchema(table.getKeySchema())
				.withAttributeDefinitions(table.getAttributeDefinitions())
				.withGlobalSecondaryIndexes(table.createGlobalSecondaryIndexesByLocal())
				.withProvisionedThroughput(new ProvisionedThroughput(1L, 1L));
		return amazonDynamoClient.createTable(request);
	}
}
