package app.zalravan.sdk.brokers;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.brokers.types.BrokerTypes.MessageBrokerType;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Subscribe with a callback on real brokers (local Redis, RabbitMQ and NATS; Kafka and
 * ElasticMQ in-process). The platform stand-in puts a published message on the broker.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BrokerSubscribeTest {

    private KafkaClusterTestKit kafka;
    private SQSRestServer sqs;
    private SqsClient sqsAdmin;
    private final List<Runnable> cleanup = new ArrayList<>();

    @BeforeAll
    void startInProcessBrokers() throws Exception {
        kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
        kafka.format();
        kafka.startup();
        kafka.waitForReadyBrokers();
        sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start();
        int port = sqs.waitUntilStarted().localAddress().getPort();
        // The SDK's SQS client reads this setting of the AWS client library.
        System.setProperty("aws.endpointUrlSqs", "http://127.0.0.1:" + port);
        sqsAdmin = SqsClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("x", "x"))).build();
    }

    @AfterAll
    void stop() throws Exception {
        cleanup.forEach(Runnable::run);
        BrokersService.clearSharedBrokerRegistry();
        sqsAdmin.close();
        sqs.stopAndWait();
        System.clearProperty("aws.endpointUrlSqs");
        kafka.close();
    }

    /** Two topics on one broker config share one adapter; each callback must get its own topic's messages. */
    @SuppressWarnings("unchecked")
    @ParameterizedTest
    @EnumSource(value = MessageBrokerType.class, names = {"REDIS", "RABBITMQ", "NATS", "KAFKA", "AWS_SQS"})
    void deliversToTheCallbackAndTracksTheConsumer(MessageBrokerType type) throws Exception {
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        Map<String, Object> config = new LinkedHashMap<>();
        switch (type) {
            case REDIS -> config.putAll(Map.of("host", "127.0.0.1", "port", 6379));
            case RABBITMQ -> config.put("url", "amqp://guest:guest@127.0.0.1:5672");
            case NATS -> config.put("servers", List.of("nats://127.0.0.1:4222"));
            case KAFKA -> config.putAll(Map.of("brokers", kafka.bootstrapServers(), "groupId", product));
            default -> config.putAll(Map.of("region", "us-east-1", "accessKeyId", "x", "secretAccessKey", "x"));
        }
        z.productsService().createMessageBroker(product, Map.of("tag", "bus", "name", "bus",
                "envs", List.of(Map.of("slug", "dev", "type", type.name().toLowerCase(), "config", config))));
        List<String> topics = List.of("orders", "refunds");
        for (String t : topics) {
            String queue = "zr-" + product + "-" + t;
            Map<String, Object> topic = new LinkedHashMap<>(Map.of("tag", "bus:" + t, "name", queue));
            if (type == MessageBrokerType.AWS_SQS) {
                String url = sqsAdmin.createQueue(b -> b.queueName(queue)).queueUrl();
                topic.put("queueUrls", List.of(Map.of("env_slug", "dev", "url", url)));
            }
            if (type == MessageBrokerType.RABBITMQ) cleanup.add(() -> deleteRabbitQueue(queue));
            z.productsService().createMessageBrokerTopic(product, topic);
        }

        Map<String, List<Map<String, Object>>> received = new LinkedHashMap<>();
        for (String t : topics) {
            List<Map<String, Object>> inbox = new CopyOnWriteArrayList<>();
            received.put(t, inbox);
            Map<String, Object> at = Map.of("product", product, "env", "dev", "event", "bus:" + t);
            assertEquals(true, z.events().subscribe(with(at, "consumerTag", "c-" + t), inbox::add).get("subscribed"));
        }
        // The platform (here the stand-in) puts each published message on the broker.
        for (String t : topics) {
            z.events().publish(Map.of("product", product, "env", "dev", "event", "bus:" + t, "message", Map.of("topic", t)));
        }
        long end = System.currentTimeMillis() + 30_000;
        while (received.values().stream().anyMatch(List::isEmpty) && System.currentTimeMillis() < end) Thread.sleep(100);
        for (String t : topics) {
            assertFalse(received.get(t).isEmpty(), "no message reached the callback of " + t);
            assertTrue(received.get(t).stream().allMatch(m -> t.equals(m.get("topic"))), received.toString());
        }
        end = System.currentTimeMillis() + 10_000;
        String status = null;
        while (!"success".equals(status) && System.currentTimeMillis() < end) {
            Map<String, Object> q = z.events().messages.query(Map.of("product", product, "env", "dev", "consumerTag", "c-refunds"));
            List<Map<String, Object>> rows = (List<Map<String, Object>>) q.get("messages");
            status = rows.isEmpty() ? null : String.valueOf(rows.get(0).get("status"));
            Thread.sleep(100);
        }
        assertEquals("success", status);
        z.events().disconnectAll();
    }

    @Test
    void rabbitMqDeliversAMessageAgainAfterItsCallbackFailed() throws Exception {
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        z.productsService().createMessageBroker(product, Map.of("tag", "bus", "name", "bus", "envs", List.of(Map.of(
                "slug", "dev", "type", "rabbitmq", "config", Map.of("url", "amqp://guest:guest@127.0.0.1:5672")))));
        String queue = "zr-" + product + "-retry";
        cleanup.add(() -> deleteRabbitQueue(queue));
        z.productsService().createMessageBrokerTopic(product, Map.of("tag", "bus:retry", "name", queue));
        Map<String, Object> at = Map.of("product", product, "env", "dev", "event", "bus:retry");
        List<Map<String, Object>> calls = new CopyOnWriteArrayList<>();
        z.events().subscribe(with(at, "consumerTag", "c"), m -> {
            calls.add(m);
            if (calls.size() == 1) throw new IllegalStateException("the first delivery fails");
        });
        z.events().publish(with(at, "message", Map.of("n", 1)));
        long end = System.currentTimeMillis() + 10_000;
        while (calls.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(100);
        assertEquals(2, calls.size(), "the failed message was not delivered again");
        z.events().disconnectAll();
    }

    private static void deleteRabbitQueue(String queue) {
        ConnectionFactory f = new ConnectionFactory();
        try (Connection c = f.newConnection("amqp://guest:guest@127.0.0.1:5672"); Channel ch = c.createChannel()) {
            ch.queueDelete(queue);
        } catch (Exception ignored) {
        }
    }

    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>(base);
        m.put(key, value);
        return m;
    }
}
