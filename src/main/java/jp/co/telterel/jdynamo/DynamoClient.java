package jp.co.telterel.jdynamo;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.telterel.jdynamo.action.DynamoQuery;
import jp.co.telterel.jdynamo.action.DynamoScan;
import jp.co.telterel.jdynamo.action.DynamoUpdateChain;
import jp.co.telterel.jdynamo.admin.DynamoAdminClient;
import jp.co.telterel.jdynamo.core.DynamoAppEnvirionment;
import jp.co.telterel.jdynamo.core.DynamoThroughputAdjuster;
import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;
import jp.co.telterel.jdynamo.data.DynamoIndex;
import jp.co.telterel.jdynamo.data.DynamoKey;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.DynamoTableAndKey;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;
import jp.co.telterel.jdynamo.util.DynamoAttributeUtil;
import jp.co.telterel.jdynamo.util.DynamoCloudWatchClient;
import jp.co.telterel.jdynamo.util.DynamoTableNameResolver;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.collections4.ListUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamoDB Client class. This class provides method to operate DynamoDB mainly.
 */
public class DynamoClient {

	private static final Logger log = LoggerFactory.getLogger(DynamoClient.class);

	/** DynamoDBのデータ操作を行うクライアント. */
	private AmazonDynamoDBClient amazonDynamoClient;
	
	/** アプリの動作環境. (ex. 本番用/テスト用/ローカル用) */
	private DynamoAppEnvirionment appEnvironment;

	/** DynamoDBの管理操作を行うクライアント */
	private DynamoAdminClient adminClient;
	
	/** オプションのクライアント設定 */
	private DynamoClientSetting clientSetting;
	
	/** DynamoDBのモニタリング情報を取得するためのクライアント */
	private DynamoCloudWatchClient cloudWatchClient;

	/** DynamoDBのテーブル名変換を担うクラス. (ex. テーブル名の開発環境用Prefix変更など) */
	private DynamoTableNameResolver tableNameResolver;
	
	/** 実装詳細を隠蔽するためのヘルパークラス */
	private DynamoClientPrivate clientPrivate = new DynamoClientPrivate();

    /**
     * Constructor
     * 
     * @param dynamoClient DynamoDB から提供されているJava用クライアントSDK
     * @param env the application environment
     */
	public DynamoClient(AmazonDynamoDBClient dynamoClient, DynamoAppEnvirionment env) {
		this.amazonDynamoClient = dynamoClient;
		this.appEnvironment = env;
		this.clientSetting = new DynamoClientSetting();
		// Default resolver, which setTableNameResolver replaces. Every request resolves the table
		// name through getRealTableName at call time.
		this.tableNameResolver = new DynamoTableNameResolver.TableNamePrefixResolver("");
		log.info("DynamoClient created.");
	}

    /**
     * テーブルの情報を取得します.
     * 
     * @param table
     * @return
     */
	public DescribeTableResult describeTable(DynamoMetaTable table) {
		// Describes the resolved real table name, not the base name.
		return amazonDynamoClient.describeTable(clientPrivate.getRealTableName(table));
	}

	/**
	 * Use AmazonCloudWatchClient for retrieving metrics from CloudWatch.
	 * 
	 * @param amazonCloudWatchClient
	 */
	public void enableCloudWatchClient(AmazonCloudWatchClient amazonCloudWatchClient) {
		// Until this is called, getCloudWatchClient returns null.
		this.cloudWatchClient = new DynamoCloudWatchClient(this.clientPrivate, amazonCloudWatchClient);
	}
	
    /**
     * Initialize AmazonDynamoDB client for administrator and return. Only usable in LOCAL mode.
     * 
     * @return the client for administrator
     */
	public DynamoAdminClient useAdminClient() {
		// The admin client is refused outside LOCAL. In LOCAL it is created on first use and the
		// same instance is returned afterwards.
		if (this.appEnvironment != DynamoAppEnvirionment.LOCAL) {
			throw new IllegalStateException("useAdminClient() is only usable for LOCAL mode");
		}
		if (adminClient == null) {
			adminClient = new DynamoAdminClient(this.amazonDynamoClient, this.clientPrivate);
		}
		return adminClient;
	}

	/**
	 * PutItem.
	 * 
	 * @param table
	 * @param record
	 */
	public void put(DynamoMetaTable table, Object record) {
		// putItem Map
		PutItemRequest request = makePutItemRequest(table, record);

		// The guard avoids building the request string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(request.toString());
		}

		// Dynamoへの登録実行.
		amazonDynamoClient.putItem(request);
	}

	/**
	 * PutItem using ExponentialBackoff.
	 * 
	 * @param table
	 * @param record
	 */
	public void putWithAdjustThroughput(DynamoMetaTable table, Object record) {
		// putItem Map
		PutItemRequest request = makePutItemRequest(table, record);

		// The guard avoids building the request string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug(request.toString());
		}

		// Dynamoへの登録実行.
		new DynamoThroughputAdjuster(amazonDynamoClient).put(request);
	}

	/**
	 * BatchPutItem.
	 * 
	 * @param table
	 * @param records
	 * @return the number of unprocessed items
	 */
	public int batchPut(DynamoMetaTable table, List<Object> records) {
		// BatchWriteItemの実行. UnprocessedItemが存在する場合もある.
		BatchWriteItemResult result = amazonDynamoClient.batchWriteItem(makeBatchPutItemRequest(table, records));
		
		// 未処理の要素がない場合は即return
		if (result.getUnprocessedItems().isEmpty()) {
			// With nothing pending, 0 is returned without walking the map.
			return 0;
		}
		
		// 未処理のデータ件数を返却する.
		return result.getUnprocessedItems().entrySet().stream().mapToInt(entry -> entry.getValue().size()).sum();
	}

	/**
	 * BatchPutItem using ExponentialBackoff.
	 * 
	 * @param table
	 * @param records
	 */
	public void batchPutWithAdjustThroughput(DynamoMetaTable table, List<Object> records) {
		// BatchWriteItemの実行. UnprocessedItemが存在し続ける限り処理をループ
		for(BatchWriteItemResult result = amazonDynamoClient.batchWriteItem(makeBatchPutItemRequest(table, records));
				!result.getUnprocessedItems().isEmpty();
				result = innerBatchPutWithAdjustThroughput(table, result.getUnprocessedItems())) {
			log.info("found unprocessedItems. retry BatchWriteItemRequest.");
		}
	}

	/**
	 * Execute BatchPutItem using ExponentialBackoff with split the given records.
	 * 
	 * @param table
	 * @param records
	 */
	public void batchPutWithSplit(DynamoMetaTable table, List<Object> records) {
		// BatchWriteItem accepts at most 25 write requests per call, so the records are sent in
		// chunks of that size. For example, 60 records go out as 25, 25 and 10.
		List<List<Object>> partition = ListUtils.partition(records, 25);
		for (List<Object> dynamoRecords : partition) {
			BatchWriteItemRequest rawRequest = makeBatchPutItemRequest(table, dynamoRecords);
			// Each chunk starts through the throughput adjuster and then retries only its
			// unprocessed items. This loop ends only when a result comes back with no unprocessed
			// items, and the next chunk starts only after that.
			for(BatchWriteItemResult result = new DynamoThroughputAdjuster(amazonDynamoClient).batchPut(rawRequest);
					!result.getUnprocessedItems().isEmpty();
					result = innerBatchPutWithAdjustThroughput(table, result.getUnprocessedItems())) {
				int size = result.getUnprocessedItems().entrySet().stream().mapToInt(entry -> entry.getValue().size()).sum();
				log.info("found unprocessedItems (" + size + "). retry BatchWriteItemRequest.");
			}
		}
	}

	/**
	 * UpdateItem overwrite with PutItem except partitionKey and sortKey.
	 * 
	 * @param table
	 * @param key
	 * @param record
	 */
	public void simpleUpdate(DynamoMetaTable table, DynamoKey key, Object record) {
		amazonDynamoClient.updateItem(makeUpdateItemRequest(table, key, record));
	}

	/**
	 * DeleteItem by PrimaryKey.
	 * 
	 * @param table
	 * @param key
	 */
	public void delete(DynamoMetaTable table, DynamoKey key) {
		amazonDynamoClient.deleteItem(makeDeleteItemRequest(table, key, null));
	}
	
	/**
	 * DeleteItem by request with condition.
	 * 
	 * @param table
	 * @param key
	 * @param condition
	 */
	public void delete(DynamoMetaTable table, DynamoKey key, DynamoAttributeWithValue condition) {
		amazonDynamoClient.deleteItem(makeDeleteItemRequest(table, key, condition));
	}

	/**
	 * BatchDeleteItem.
	 * 
	 * @param table
	 * @param keys
	 * @return the number of unprocessed items
	 */
	public int batchDelete(DynamoMetaTable table, List<DynamoKey> keys) {
		// BatchWriteItemの実行. UnprocessedItemが存在する場合もある.
		BatchWriteItemResult result = amazonDynamoClient.batchWriteItem(makeBatchDeleteRequest(table, keys));

		// 未処理のデータがない場合は即return
		if (result.getUnprocessedItems().isEmpty()) {
			// With nothing pending, 0 is returned without walking the map.
			return 0;
		}
		
		// 未処理のデータ件数を返却する.
		int count = 0;
		// Adds up pending write requests across all tables in the result, the same count that
		// batchPut returns.
		for(List<WriteRequest> list :  result.getUnprocessedItems().values()) {
			count += list.size();
		}
		return count;
	}

	/**
	 * Create definition of updating attributes for composite update.
	 * 
	 * @param table
	 * @param key
	 * @return
	 */
	public DynamoUpdateChain updateChain(DynamoMetaTable table, DynamoKey key) {
		// The chain only builds the update, and the request is sent when it is passed to
		// executeUpdate.
		return new DynamoUpdateChain<>(clientPrivate, table, key);
	}

	/**
	 * Create definition of updating attributes for composite update.
	 * 
	 * @param table
	 * @param rec
	 * @return
	 */
	public <T> DynamoUpdateChain updateChain(DynamoMetaTable<T> table, T rec) {
		// The key is taken from the record through the table definition.
		DynamoKey key = table.createKey(rec);
		return updateChain(table, key);
	}

	/**
	 * GetItem with partitionKey and sortKey.
	 * 
	 * @param table
	 * @param partitionKey
	 * @param sortKey
	 * @return
	 */
	public <T> T get(DynamoMetaTable<T> table, Object partitionKey, Object sortKey) {
		GetItemRequest request = new GetItemRequest().withTableName(clientPrivate.getRealTableName(table)).withKey(clientPrivate.createKey(table, partitionKey, sortKey));
		GetItemResult itemResult = amazonDynamoClient.getItem(request);
		return clientPrivate.toRecord(table, itemResult.getItem());
	}

	/**
	 * GetItem with partitionKey.
	 * 
	 * @param table
	 * @param partitionKey
	 * @return
	 */
	public <T> T get(DynamoMetaTable<T> table, Object partitionKey) {
		// The key built here holds only the partition key attribute.
		GetItemRequest request = new GetItemRequest().withTableName(clientPrivate.getRealTableName(table)).withKey(createKey(table, partitionKey));
		GetItemResult itemResult = amazonDynamoClient.getItem(request);
		return clientPrivate.toRecord(table, itemResult.getItem());
	}

	/**
	 * BatchGetItem (maximum number of keys is 100 according to the AWS specs.)
	 *
	 * @param table
	 * @param keys
	 * @return
	 */
	public <T> List<T> batchGet(DynamoMetaTable<T> table, Collection<DynamoKey> keys) {
		// DynamoKeyList 変換
		List<Map<String, AttributeValue>> dynamoKeys = new ArrayList<>();
		// Every key goes into a single request, so the count is bounded by the BatchGetItem limit
		// of 100 keys.
		for(DynamoKey key : keys) {
			dynamoKeys.add(clientPrivate.createKey(table, key.getPartitionKey(), key.getSortKey()));
		}

		// BatchGetItemRequest生成
		BatchGetItemRequest request = new BatchGetItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), new KeysAndAttributes().withKeys(dynamoKeys));

		// BatchGetItemの実行
		BatchGetItemResult itemResult = amazonDynamoClient.batchGetItem(request);

		// Only the items of this table's real name are converted, and their order follows the
		// response.
		return clientPrivate.toRecords(table, itemResult.getResponses().get(clientPrivate.getRealTableName(table)));
	}

	/**
	 * BatchGetItem (maximum number of keys is 100 according to the AWS specs.)
	 * (multi table version)
	 *
	 * @param tableAndKeys
	 * @return
	 */
	public Map<DynamoMetaTable, List<Object>> batchGetMultiTable(Collection<DynamoTableAndKey> tableAndKeys) {
		// tableAndKeys を テーブル毎にグルーピング
		Map<DynamoMetaTable, List<DynamoKey>> tableKeys = new HashMap<>();
		// Keys are grouped per table object used as a map key, so one BatchGetItem request carries
		// one entry per table.
		for (DynamoTableAndKey key : tableAndKeys) {
			List<DynamoKey> keyList = tableKeys.get(key.getTable());
			if (keyList == null) {
				keyList = new ArrayList<>();
				tableKeys.put(key.getTable(), keyList);
			}
			keyList.add(key.getKey());
		}
		
		// BatchGetItemRequest生成
		BatchGetItemRequest request = new BatchGetItemRequest();
		for (Map.Entry<DynamoMetaTable, List<DynamoKey>> entry : tableKeys.entrySet()) {
			// テーブル名
			DynamoMetaTable table = entry.getKey();

			// DynamoKeyList 変換
			List<Map<String, AttributeValue>> dynamoKeys = new ArrayList<>();
			for(DynamoKey key : entry.getValue()) {
				dynamoKeys.add(clientPrivate.createKey(table, key.getPartitionKey(), key.getSortKey()));
			}
			
			// リクエストに追加
			request.addRequestItemsEntry(clientPrivate.getRealTableName(table), new KeysAndAttributes().withKeys(dynamoKeys));
		}

		// BatchGetItemの実行
		BatchGetItemResult itemResult = amazonDynamoClient.batchGetItem(request);
		
		// Get Result
		Map<String, List<Map<String, AttributeValue>>> responses = itemResult.getResponses();
		
		// Map<DynamoMetaTable, List<Object>> 変換して返却
		return clientPrivate.toRecords(tableKeys.keySet(), responses);
	}
	
	/**
	 * BatchGetItem with Exponential Backoff (maximum number of keys is 100 according to the AWS specs.)
	 *
	 * @param table
	 * @param keys
	 * @return
	 */
	public <T> List<T> batchGetWithAdjustThroughput(DynamoMetaTable<T> table, Collection<DynamoKey> keys) {
		// DynamoKeyList 変換
		List<Map<String, AttributeValue>> dynamoKeys = new ArrayList<>();
		for(DynamoKey key : keys) {
			dynamoKeys.add(clientPrivate.createKey(table, key.getPartitionKey(), key.getSortKey()));
		}
		
		// BatchGetItemRequest生成
		BatchGetItemRequest request = new BatchGetItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), new KeysAndAttributes().withKeys(dynamoKeys));
		
		// 1回目のBatchGetItemの実行
		BatchGetItemResult itemResult = new DynamoThroughputAdjuster(amazonDynamoClient).batchGet(request);
		
		// Resultのマッピングを行う.
		List<T> results = new ArrayList<>();
		// Records from the first call come first, followed by those from each retry round.
		results.addAll(clientPrivate.toRecords(table, itemResult.getResponses().get(clientPrivate.getRealTableName(table))));

		// UnprocessedKeysが存在する限り処理をループ.
		while(!itemResult.getUnprocessedKeys().isEmpty()) {
			// UnprocessedKeysから列挙されているKeys＆Attributesを集約
			List<Map<String, AttributeValue>> unprocessedKeys = new ArrayList<>();
			// Keys from every table in UnprocessedKeys are merged and retried against this table
			// alone. That is consistent with the request, which names only this table.
			Collection<KeysAndAttributes> values = itemResult.getUnprocessedKeys().values();
			for(KeysAndAttributes value : values) {
				unprocessedKeys.addAll(value.getKeys());
			}
			log.info("found unprocessedKeys [size = " + unprocessedKeys.size() + "]. retry batchGet");
			
			// BatchGetItemを再試行
			itemResult = innerBatchGetWithAdjustThroughput(table, unprocessedKeys);
			
			// Resultのマッピングを行う.
			results.addAll(clientPrivate.toRecords(table, itemResult.getResponses().get(clientPrivate.getRealTableName(table))));
		}
		return results;
	}

	/**
	 * BatchGetItem for any number of keys, sent in chunks of 100 with Exponential Backoff.
	 *
	 * @param table
	 * @param keys
	 * @return
	 */
	public <T> List<T> batchGetMany(DynamoMetaTable<T> table, List<DynamoKey> keys) {
		// BatchGetItemの上限 (100件) ごとに分割して実行
		List<T> results = new ArrayList<>();
		for (List<DynamoKey> partition : ListUtils.partition(keys, 100)) {
			results.addAll(batchGetWithAdjustThroughput(table, partition));
		}
		return results;
	}

	/**
	 * Execute Query.
	 * 
	 * @param table
	 * @return
	 */
	public <T> DynamoQuery<T> query(DynamoMetaTable<T> table) {
		// The query object shares this client's helper, so it uses the same SDK client and table
		// name resolver.
		return new DynamoQuery<T>(clientPrivate, table);
	}

	/**
	 * Execute Query.
	 * 
	 * @param table
	 * @param index
	 * @return
	 */
	public <T> DynamoQuery<T> query(DynamoMetaTable<T> table, DynamoIndex index) {
		return new DynamoQuery<T>(clientPrivate, table, index);
	}

	/**
	 * Execute Scan.
	 * 
	 * @param table
	 * @return
	 */
	public <T> DynamoScan<T> scan(DynamoMetaTable<T> table) {
		// The scan object shares this client's helper, so it uses the same SDK client and table
		// name resolver.
		return new DynamoScan<T>(clientPrivate, table);
	}

	/**
	 * テーブルが保持している現在の割り当て済みスループット数を返します.
	 * 
	 * @param table
	 * @return
	 */
	public <T> ProvisionedThroughputDescription getProvisionedThroughput(DynamoMetaTable<T> table) {
		return clientPrivate.getTableProvisionedThroughput(table);
	}

	/**
	 * Initialize key map of record.
	 * 
	 * @param table
	 * @param partitionKey
	 */
	private <T> Map<String, AttributeValue> createKey(DynamoMetaTable<T> table, Object partitionKey) {
		// Only the partition key attribute is set, and no sort key is added even if the table
		// defines one.
		Map<String, AttributeValue> key = new HashMap<>();
		DynamoAttributeDefinition partitionKeyAttr = table.getPartitionKeyAttr();
		key.put(partitionKeyAttr.getDynamoAttrName(), DynamoAttributeUtil.createAttributeValue(partitionKeyAttr.getMappingType(), partitionKey));
		return key;
	}

	/**
	 * 外部公開用のキーを受け取り、DynamoDBのAttributeValueMap形式に変換します.
	 */
	private <T> Map<String, AttributeValue> createDynamoKey(DynamoMetaTable<T> table, DynamoKey dynamoKey) {
		Map<String, AttributeValue> key = new HashMap<>();
		DynamoAttributeDefinition partitionKeyAttr = table.getPartitionKeyAttr();
		DynamoAttributeDefinition sortKeyAttr = table.getSortKeyAttr();
		key.put(partitionKeyAttr.getDynamoAttrName(), DynamoAttributeUtil.createAttributeValue(partitionKeyAttr.getMappingType(), dynamoKey.getPartitionKey()));
		// Tables without a sort key get a partition-only key, and any sort key in the DynamoKey is
		// ignored.
		if (sortKeyAttr != null) {
			key.put(sortKeyAttr.getDynamoAttrName(), DynamoAttributeUtil.createAttributeValue(sortKeyAttr.getMappingType(), dynamoKey.getSortKey()));
		}
		return key;
	}

	/**
	 * create parameter map of PutItem.
	 * 
	 * @param table
	 * @param record
	 * @return
	 */
	private PutItemRequest makePutItemRequest(DynamoMetaTable table, Object record) {
		Map<String, AttributeValue> item = createItem(table, record);
		PutItemRequest request = new PutItemRequest().withTableName(clientPrivate.getRealTableName(table)).withItem(item);
		// Logs the converted item map before it is sent.
		if (log.isDebugEnabled()) {
			log.debug("new PutItemRequest().\nitem = " + item);
		}
		return request;
	}

	/**
	 * create parameter map of UpdateItem.
	 * 
	 * @param table
	 * @param key
	 * @param record
	 * @return
	 */
	private UpdateItemRequest makeUpdateItemRequest(DynamoMetaTable table, DynamoKey key, Object record) {
			// The attribute updates come from the table's createUpdateItem, and the key is built
			// separately from the DynamoKey.
			return new UpdateItemRequest()
					.withTableName(clientPrivate.getRealTableName(table))
					.withKey(createDynamoKey(table, key))
					.withAttributeUpdates(createUpdateItem(table, record));
	}

	/**
	 * create parameter map of DeleteItem.
	 * 
	 * @param table
	 * @param key
	 * @param condition
	 * @return
	 */
	private DeleteItemRequest makeDeleteItemRequest(DynamoMetaTable table, DynamoKey key, DynamoAttributeWithValue condition) {
		DeleteItemRequest request = new DeleteItemRequest();
		request.withTableName(clientPrivate.getRealTableName(table))
			.withKey(createDynamoKey(table, key));
		
		// Without a condition, the delete request carries no expression, names or values.
		if(condition != null) {
			//暫定対応:バインドする変数は1から連番
			List<Integer> indexes = Arrays.asList(1);
			
			String expression = condition.getExpression(indexes);
			request.withConditionExpression(expression);
			
			Map<String, String> names = new HashMap<String, String>();
			condition.appendAttributeNames(names, 1);
			
			Map<String, AttributeValue> values = new HashMap<String, AttributeValue>();
			condition.appendAttributeValues(values, 1);
			
			request.withExpressionAttributeNames(names);
			request.withExpressionAttributeValues(values);
		}
		
		return request;
	}

	/**
	 * recordをMapに変換するテーブルの実装に委譲
	 * 
	 * @param table
	 * @param record
	 * @return
	 */
	private Map<String, AttributeValue> createItem(DynamoMetaTable table, Object record) {
		// Conversion is delegated to the table, so the attribute names and types follow its
		// definitions.
		return table.createItem(record);
	}

	/**
	 * recordをMapに変換するテーブルの実装に委譲
	 * 
	 * @param table
	 * @param record
	 * @return
	 */
	private Map<String, AttributeValueUpdate> createUpdateItem(DynamoMetaTable table, Object record) {
		return table.createUpdateItem(record);
	}

	/**
	 * BatchWriteItemの未処理分に対して、データを取り出してBatchWriteItemの実行処理を呼び出す.
	 * 
	 * @param table
	 * @param unprocessedItems
	 * @return
	 */
	private BatchWriteItemResult innerBatchPutWithAdjustThroughput(DynamoMetaTable table, Map<String, List<WriteRequest>> unprocessedItems) {
		// Unprocessed requests from every table in the map are merged into one list under this
		// table's real name. This matches the callers, whose requests only ever target this one
		// table.
		List<WriteRequest> writeRequests = new ArrayList<WriteRequest>();
		for(List<WriteRequest> list :  unprocessedItems.values()) {
			writeRequests.addAll(list);
		}
		// Retries are re-sent through the throughput adjuster.
		BatchWriteItemRequest rawRequest = new BatchWriteItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), writeRequests);

		BatchWriteItemResult result = new DynamoThroughputAdjuster(amazonDynamoClient).batchPut(rawRequest);
		
		return result;
	}
	
	/**
	 * BatchWriteItem用のリクエスト作成のための内部メソッド (BatchDelete用の内部メソッド)
	 * 
	 * @param table
	 * @param keys (List<DynamoKey>)
	 * @return
	 */
	private BatchWriteItemRequest makeBatchDeleteRequest(DynamoMetaTable table, List<DynamoKey> keys) {
		// WriteRequests (WriteRequest) を作成
		List<WriteRequest> requests = new ArrayList<>();
		for (DynamoKey key : keys) {
			// One DeleteRequest per key, all under the same real table name.
			requests.add(new WriteRequest(new DeleteRequest(createDynamoKey(table, key))));
		}
		// request作成
		return new BatchWriteItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), requests);
	}

	/**
	 * BatchWriteItem用のリクエスト作成のための内部メソッド (BatchPut用の内部メソッド)
	 * 
	 * @param table
	 * @param records
	 * @return
	 */
	private BatchWriteItemRequest makeBatchPutItemRequest(DynamoMetaTable table, List<Object> records) {
		// WriteRequests (WriteRequest) を作成
		List<WriteRequest> requests = new ArrayList<>();
		for (Object record : records) {
			// One PutRequest per record, in list order, all under the same real table name.
			requests.add(new WriteRequest(new PutRequest(createItem(table, record))));
		}
		// request作成
		return new BatchWriteItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), requests);
	}

	/**
	 * BatchGetItemの未処理分に対して、データを取り出してBatchGetItemの実行処理を呼び出す.
	 * 
	 * @param table
	 * @param unprocessedKeys
	 * @return
	 */
	private <T> BatchGetItemResult innerBatchGetWithAdjustThroughput(DynamoMetaTable<T> table, List<Map<String, AttributeValue>> unprocessedKeys) {
		// The retry request carries only the given keys for this table, without projection or
		// consistency options.
		BatchGetItemRequest request = new BatchGetItemRequest().addRequestItemsEntry(clientPrivate.getRealTableName(table), new KeysAndAttributes().withKeys(unprocessedKeys));
		BatchGetItemResult itemResult = new DynamoThroughputAdjuster(amazonDynamoClient).batchGet(request);
		return itemResult;
	}

	/**
	 * @return the clientSetting
	 */
	public DynamoClientSetting getClientSetting() {
		return clientSetting;
	}

	/**
	 * @return the cloudWatchClient
	 */
	public DynamoCloudWatchClient getCloudWatchClient() {
		return cloudWatchClient;
	}

	/**
	 * @param tableNameResolver the tableNameResolver to set
	 */
	public void setTableNameResolver(DynamoTableNameResolver tableNameResolver) {
		this.tableNameResolver = tableNameResolver;
	}

	/**
	 * DynamoClientのprivateな操作を提供するクラス.
	 * <pre>
	 * 利用シーン:
	 *   DynamoClientからprotectedなメソッドを呼び出せるようにして提供する.
	 * </pre>
	 */
	public class DynamoClientPrivate {
		
		/**
		 * DynamoDBの生のクライアントSDKを返します.
		 * 
		 * @return
		 */
		public AmazonDynamoDBClient getRawDynamoClient() {
			return amazonDynamoClient;
		}

		/**
		 * DynamoUpdateChainのUpdate処理を実行します.
		 * 
		 * @param updateChain
		 */
		public void executeUpdate(DynamoUpdateChain updateChain) {
			DynamoMetaTable table = updateChain.getTable();
			DynamoKey key = updateChain.getKey();
			// This overload always asks for ALL_NEW and only logs the result at debug level. A
			// failed condition here surfaces as the SDK's ConditionalCheckFailedException, not the
			// wrapped one.
			UpdateItemRequest request = new UpdateItemRequest()
					.withTableName(getRealTableName(table))
					.withKey(createDynamoKey(table, key))
					.withReturnValues(ReturnValue.ALL_NEW);
			// The chain completes a request that already holds the table name, key and
			// return-value setting.
			UpdateItemResult updateItemResult = amazonDynamoClient.updateItem(updateChain.makeUpdateItemRequest(request));
			log.debug(updateItemResult.toString());
		}

		/**
		 * DynamoUpdateChainのUpdate処理を実行します.
		 * 
		 * @param updateChain
		 * @param returnValue
		 */
		public UpdateItemResult executeUpdate(DynamoUpdateChain updateChain, ReturnValue returnValue) {
			DynamoMetaTable table = updateChain.getTable();
			DynamoKey key = updateChain.getKey();
			// The caller chooses the ReturnValue, and the result is returned instead of only being
			// logged.
			UpdateItemRequest request = new UpdateItemRequest()
					.withTableName(getRealTableName(table))
					.withKey(createDynamoKey(table, key))
					.withReturnValues(returnValue);

			try {
				UpdateItemResult updateItemResult = amazonDynamoClient.updateItem(updateChain.makeUpdateItemRequest(request));
				return updateItemResult;
			} catch (ConditionalCheckFailedException e) {
				// Only the condition failure is translated into
				// DynamoConditionalCheckFailedException. Other SDK exceptions pass through
				// unchanged.
				throw new DynamoConditionalCheckFailedException(e);
			}
		}
		
		/**
		 * queryを発行します. クエリを継続する場合は返却値のlastEvaluatedKeyを使用します.
		 *
		 * @param queryRequest
		 * @return
		 */
		public QueryResult rawQuery(QueryRequest queryRequest) {
			if(log.isDebugEnabled()) {
				log.debug("query start.");
			}
			
			// Dynamo DBクライアント経由でアクセス.
			QueryResult queryResult = amazonDynamoClient.query(queryRequest);

			if(log.isDebugEnabled()) {
				log.debug("query finished. count = " + queryResult.getCount() + ", consumedCapacity = " + queryResult.getConsumedCapacity());
			}
			
			return queryResult;
		}

		/**
		 * queryを発行します. 指定されたDynamoThroughputAdjuster (Exponential Backoff) を経由して実行します.
		 *
		 * @param queryRequest
		 * @param throughputAdjuster
		 * @return
		 */
		public QueryResult rawQueryExponentialBackoff(QueryRequest queryRequest, DynamoThroughputAdjuster throughputAdjuster) {
			if(log.isDebugEnabled()) {
				log.debug("query start.");
			}
			
			// Exponential Backoffを使用してアクセス.
			QueryResult queryResult = throughputAdjuster.query(queryRequest);

			if(log.isDebugEnabled()) {
				log.debug("query finished. count = " + queryResult.getCount() + ", consumedCapacity = " + queryResult.getConsumedCapacity());
			}
			
			return queryResult;
		}

		/**
		 * スキャンを発行します.
		 * @param scanRequest
		 * @param throughputAdjuster
		 * @return
		 */
		public ScanResult rawScan(ScanRequest scanRequest, DynamoThroughputAdjuster throughputAdjuster) {
			// This overload goes through the given adjuster, while rawScan(ScanRequest) calls the
			// SDK client directly.
			return throughputAdjuster.scan(scanRequest);
		}


		/**
		 * 非公開用途の T toRecord(DynamoMetaTable<T> table, Map<String, AttributeValue> itemMap) の拡張実装.
		 * 
		 * @param table
		 * @param items
		 * @return
		 */
		public <T> List<T> toRecords(DynamoMetaTable<T> table, List<Map<String, AttributeValue>> items) {
			List<T> models = new ArrayList<>();
			for (Map<String, AttributeValue> itemMap : items) {
				models.add(toRecord(table, itemMap));
			}
			return models;
		}

		/**
		 * 非公開用途の List<T> toRecords(DynamoMetaTable<T> table, List<Map<String, AttributeValue>> items) の複数テーブル版.
		 * 
		 * @param tables
		 * @param responses
		 * @return
		 */
		public Map<DynamoMetaTable, List<Object>> toRecords(Set<DynamoMetaTable> tables, Map<String, List<Map<String, AttributeValue>>> responses) {
			// 返却値用の入れ物
			Map<DynamoMetaTable, List<Object>> models = new HashMap<>();

			// Map<String, DynamoMetaTable> に変換
			Map<String, DynamoMetaTable> tableMap = new HashMap<>();
			for(DynamoMetaTable table : tables) {
				tableMap.put(getRealTableName(table), table);
			}
			
			// responseからModelに変換
			for (Map.Entry<String, List<Map<String, AttributeValue>>> entry : responses.entrySet()) {
				// テーブル名取得
				String tableName = entry.getKey();
				// The response is keyed by the real table name, so the lookup map must be built
				// with the same resolver. If two meta tables resolve to the same real name, the
				// one put later wins.
				DynamoMetaTable metaTable = tableMap.get(tableName);

				// 内部要素の変換.
				for (Map<String, AttributeValue> attributeValueMap : entry.getValue()) {
					Object record = toRecord(metaTable, attributeValueMap);
					// A table gets an entry only when at least one of its items came back. Tables
					// with no hits are missing from the map rather than mapped to an empty list.
					List<Object> records = models.get(metaTable);
					if (records == null) {
						records = new ArrayList<>();
						models.put(metaTable, records);
					}
					records.add(record);
				}
			}

			return models;
		}

		/**
		 * DynamoDBのアイテムをテーブルのレコードクラスに変換します.
		 * 
		 * @param table
		 * @param itemMap
		 * @return 変換後のレコード. itemMapがnullまたは復元不可の場合はnull
		 */
		public <T> T toRecord(DynamoMetaTable<T> table, Map<String, AttributeValue> itemMap) {
			// A GetItem miss returns no item map, so get() returns null for a key that is not
			// found.
			if (itemMap == null) {
				return null;
			}
			
			// The record class needs a constructor that ConstructorUtils can call with no
			// arguments. A reflection failure is logged and ends in the same null as a missing
			// item.
			try {
				// Model作成.
				T record = ConstructorUtils.invokeConstructor((Class<T>) table.getRecordClass(), new Object[0]);

				// JavaBeans設定
				for (Map.Entry<String, AttributeValue> entry : itemMap.entrySet()) {
					// Attributes are stored one at a time using the client-wide settings. Changing
					// clientSetting therefore affects every later conversion.
					table.storeFieldByItem(record, entry, clientSetting);
				}

				return record;
			} catch (ReflectiveOperationException e) {
				log.error(e.getMessage(), e);
			}
			
			// 復元不可の場合はnull
			return null;
		}

		/**
		 * 公開用でないが使用するメソッドなので外部からも使えるようにしておく.
		 * 
		 * @param table
		 * @param partitionKey
		 * @param sortKey
		 * @return
		 */
		public <T> Map<String, AttributeValue> createKey(DynamoMetaTable<T> table, Object partitionKey, Object sortKey) {
			Map<String, AttributeValue> key = new HashMap<>();
			
			// パーティションキーと複合ソートキーの取得
			DynamoAttributeDefinition partitionKeyAttr = table.getPartitionKeyAttr();
			DynamoAttributeDefinition sortKeyAttr = table.getSortKeyAttr();
			key.put(partitionKeyAttr.getDynamoAttrName(),
					DynamoAttributeUtil.createAttributeValue(partitionKeyAttr.getMappingType(), partitionKey));

			// ソートキーがあれば値をセット
			if (sortKeyAttr != null) {
				// Added only when the table defines a sort key, so a passed sortKey is ignored for
				// partition-only tables.
				key.put(sortKeyAttr.getDynamoAttrName(),
						DynamoAttributeUtil.createAttributeValue(sortKeyAttr.getMappingType(), sortKey));
			}
			return key;
		}
		
		/**
		 * 現在のテーブル環境に対応する実際のDynamoDBのテーブル名を取得する.
		 * 開発環境の場合はデフォルトのテーブル名に対してPrefixをつけて変換するなどを行う.
		 * 
		 * @param table
		 * @return
		 */
		public String getRealTableName(DynamoMetaTable table) {
			// The name is resolved from the current resolver on every call. Because this helper is
			// an inner class reading the outer field, a resolver set later applies to every holder
			// of the helper.
			return tableNameResolver.resolveTableName(table.getBaseTableName());
		}

		/**
		 * scanRequest を直接指定してスキャンを実行します.
		 * @param scanRequest
		 * @return
		 */
		public ScanResult rawScan(ScanRequest scanRequest) {
			// This overload has no backoff; it is a single direct SDK call.
			return amazonDynamoClient.scan(scanRequest);
		}
		
		/**
		 * テーブルが保持している現在の割り当て済みスループット数を返します.
		 * 
		 * @param table
		 * @return
		 */
		public <T> ProvisionedThroughputDescription getTableProvisionedThroughput(DynamoMetaTable<T> table) {
			DescribeTableRequest request = new DescribeTableRequest().withTableName(getRealTableName(table));
			DescribeTableResult describeTableResult = amazonDynamoClient.describeTable(request);
			// Reads the throughput values from a fresh DescribeTable call each time, so the result
			// reflects the table at call time.
			return describeTableResult.getTable().getProvisionedThroughput();
		}
	}
}
