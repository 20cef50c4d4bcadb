/*
 * Gives every test one shared server and a client factory. The static ENDPOINT is fixed once per
 * JVM, either from jdynamo.endpoint or by launching moto_server, and each SDK client built here
 * uses it with fixed static credentials. newClient wraps an SDK client in a DynamoClient with a
 * fresh table prefix and creates the given tables, so tests sharing the server never see each
 * other's items. stderrOf captures log output around an action.
 */
package jp.co.telterel.jdynamo;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.telterel.jdynamo.core.DynamoAppEnvirionment;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.util.DynamoTableNameResolver;

/**
 * Test support: starts moto_server, the stand-in for DynamoDB and CloudWatch, on a free loopback
 * port for the whole test run and stops it at the end, unless the system property jdynamo.endpoint
 * names an endpoint.
 */
public final class MotoServer {

    /**
     * Counter behind the table prefixes t1_, t2_ and so on; it is atomic so clients created from
     * concurrent threads still get distinct prefixes.
     */
    private static final AtomicInteger PREFIX = new AtomicInteger();
    /**
     * Static initializers run in textual order, so this runs when the class loads and starts the
     * server at most once per JVM; a failure to start surfaces as an initialization error of the
     * class.
     */
    public static final EndpointConfiguration ENDPOINT = new EndpointConfiguration(endpoint(), "us-east-1");
    public static final AWSStaticCredentialsProvider CREDENTIALS = new AWSStaticCredentialsProvider(new BasicAWSCredentials("dummy", "dummy"));

    private MotoServer() {
    }

    private static String endpoint() {
        String endpoint = System.getProperty("jdynamo.endpoint");
        return (endpoint != null) ? endpoint : start();
    }

    private static String start() {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            int port;
            // Binding port 0 lets the OS pick a free loopback port; the socket is closed at once
            // so moto_server can bind that port.
            try (ServerSocket socket = new ServerSocket(0, 1, loopback)) {
                port = socket.getLocalPort();
            }
            // The log file's directory must exist, or starting the process fails with IOException.
            new File("target").mkdirs();
            Process process = new ProcessBuilder("moto_server", "-H", loopback.getHostAddress(), "-p", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(new File("target/moto_server.log")).start();
            // Kills the server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Polls every 200 ms for up to 60 s; each attempt waits at most 500 ms to connect, and
            // the first accepted connection means the server is up.
            for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(loopback, port), 500);
                    return "http://" + loopback.getHostAddress() + ":" + port;
                } catch (IOException e) {
                    // Stops waiting early if the process has already died.
                    if (!process.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("moto_server did not start: see target/moto_server.log", e);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // Wraps failures to launch the process and interruption of the sleep.
            throw new IllegalStateException("moto_server could not start", e);
        }
    }

    public static AmazonDynamoDBClient dynamo() {
        return (AmazonDynamoDBClient) AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(ENDPOINT).withCredentials(CREDENTIALS).build();
    }

    public static AmazonCloudWatchClient cloudWatch() {
        return (AmazonCloudWatchClient) AmazonCloudWatchClientBuilder.standard()
                .withEndpointConfiguration(ENDPOINT).withCredentials(CREDENTIALS).build();
    }

    /**
     * A LOCAL client whose tables get a prefix of their own, with the given tables created.
     */
    public static DynamoClient newClient(DynamoMetaTable<?>... tables) {
        return newClient(dynamo(), tables);
    }

    public static DynamoClient newClient(AmazonDynamoDBClient amazonClient, DynamoMetaTable<?>... tables) {
        DynamoClient client = new DynamoClient(amazonClient, DynamoAppEnvirionment.LOCAL);
        // Each call takes the next prefix, so a table with baseName plain is created as t1_plain,
        // then t2_plain, and so on.
        client.setTableNameResolver(new DynamoTableNameResolver.TableNamePrefixResolver("t" + PREFIX.incrementAndGet() + "_"));
        for (DynamoMetaTable<?> table : tables) {
            client.useAdminClient().createTable(table);
        }
        return client;
    }

    /**
     * @return what the action wrote to System.err, where the tests' slf4j binding logs
     */
    public static String stderrOf(Runnable action) {
        // The original stream is restored in finally, so an exception from the action still leaves
        // System.err as it was; the capture stream autoflushes so nothing stays buffered.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        // Decoded with the platform default charset.
        return captured.toString();
    }
}
