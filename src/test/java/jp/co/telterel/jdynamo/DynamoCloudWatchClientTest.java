/*
 * Checks that DynamoCloudWatchClient reads the AWS/DynamoDB namespace by the resolver's real table
 * name and returns per-minute sums.
 */
package jp.co.telterel.jdynamo;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.MetricDatum;
import com.amazonaws.services.cloudwatch.model.PutMetricDataRequest;

import java.util.Date;
import java.util.List;

import jp.co.telterel.jdynamo.core.DynamoAppEnvirionment;
import jp.co.telterel.jdynamo.util.DynamoTableNameResolver;

import org.junit.Test;

public class DynamoCloudWatchClientTest {

    /**
     * Builds one ConsumedReadCapacityUnits value tagged with a TableName dimension, the dimension
     * the client filters on.
     */
    private static MetricDatum datum(String tableName, double value, Date time) {
        return new MetricDatum().withMetricName("ConsumedReadCapacityUnits").withValue(value).withTimestamp(time)
                .withDimensions(new Dimension().withName("TableName").withValue(tableName));
    }

    @Test
    public void metricsOfTheRealTableNameComeBackSummed() {
        DynamoClient client = new DynamoClient(MotoServer.dynamo(), DynamoAppEnvirionment.LOCAL);
        client.setTableNameResolver(new DynamoTableNameResolver.TableNamePrefixResolver("cw_"));
        client.enableCloudWatchClient(MotoServer.cloudWatch());
        Date now = new Date();
        // Two values go to cw_plain (2 and 3) and one to plain (100). Only cw_plain matches the
        // prefixed name of PlainTable, so the expected total is 2 + 3 = 5.
        MotoServer.cloudWatch().putMetricData(new PutMetricDataRequest().withNamespace("AWS/DynamoDB")
                .withMetricData(datum("cw_plain", 2, now), datum("cw_plain", 3, now), datum("plain", 100, now)));

        // The window spans one minute either side of now, so the values may fall in more than one
        // 60-second period, and the test sums every datapoint.
        List<Datapoint> points = client.getCloudWatchClient().getMetricStatistics(new PlainTable(), "ConsumedReadCapacityUnits",
                new Date(now.getTime() - 60000), new Date(now.getTime() + 60000));
        // A delta of 0 is enough because the sum 2 + 3 is exact in double.
        assertEquals(5.0, points.stream().mapToDouble(Datapoint::getSum).sum(), 0);
    }
}
