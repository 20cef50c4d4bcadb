package jp.co.telterel.jdynamo.util;

import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.Statistic;

import java.util.Date;
import java.util.List;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;

/**
 * DynamoDBのモニタリング情報をCloudWatchから取得するクライアント.
 */
public class DynamoCloudWatchClient {

	private DynamoClient.DynamoClientPrivate clientPrivate;

	private AmazonCloudWatchClient cloudWatchClient;

	/**
	 * @param clientPrivate the helper of the DynamoClient
	 * @param cloudWatchClient the SDK client
	 */
	public DynamoCloudWatchClient(DynamoClient.DynamoClientPrivate clientPrivate, AmazonCloudWatchClient cloudWatchClient) {
		this.clientPrivate = clientPrivate;
		this.cloudWatchClient = cloudWatchClient;
	}

	/**
	 * Reads a DynamoDB metric of the table (namespace AWS/DynamoDB, by its real table name), summed
	 * per minute.
	 *
	 * @param table
	 * @param metricName such as ConsumedReadCapacityUnits
	 * @param startTime
	 * @param endTime
	 * @return the datapoints
	 */
	public List<Datapoint> getMetricStatistics(DynamoMetaTable table, String metricName, Date startTime, Date endTime) {
		GetMetricStatisticsRequest request = new GetMetricStatisticsRequest()
				.withNamespace("AWS/DynamoDB")
				.withMetricName(metricName)
				.withDimensions(new Dimension().withName("TableName").withValue(clientPrivate.getRealTableName(table)))
				.withStartTime(startTime)
				.withEndTime(endTime)
				.withPeriod(60)
				.withStatistics(Statistic.Sum);
		return cloudWatchClient.getMetricStatistics(request).getDatapoints();
	}
}
