package app.zalravan.sdk.brokers;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import app.zalravan.sdk.brokers.types.BrokerTypes.MessageBrokerType;
import app.zalravan.sdk.brokers.utils.providers.ProviderFactory;

import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Publish and subscribe through the platform's process endpoint, then read it back. */
class BrokerTrackingTest {

    @SuppressWarnings("unchecked")
    @Test
    void publishesAndTracksMessages() throws Exception {
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        z.productsService().createMessageBroker(product, Map.of("tag", "bus", "name", "bus",
                "envs", List.of(Map.of("slug", "dev", "type", "redis", "config", Map.of("host", "127.0.0.1", "port", 6379)))));
        z.productsService().createMessageBrokerTopic(product, Map.of("tag", "bus:orders", "name", "zr-" + product));

        Map<String, Object> opts = Map.of("product", product, "env", "dev", "event", "bus:orders",
                "message", Map.of("order", 7));
        Map<String, Object> pub = z.events().publish(opts);
        assertEquals(true, pub.get("published"));
        String messageId = String.valueOf(((Map<String, Object>) pub.get("result")).get("message_id"));

        Map<String, Object> idem = Map.of("product", product, "env", "dev", "event", "bus:orders",
                "message", Map.of("order", 8), "idempotencyKey", "k-" + product);
        assertEquals(true, z.events().publishIdempotent(idem).get("published"));
        Map<String, Object> again = z.events().publishIdempotent(idem);
        assertEquals("Already processed (idempotent)", again.get("error"));

        Map<String, Object> events = z.events().getEvents(Map.of("product", product, "env", "dev"));
        assertEquals(2, ((Number) events.get("total")).intValue());

        Map<String, Object> replay = z.events().replayEvent(Map.of("product", product, "eventId", messageId));
        assertEquals(messageId, replay.get("original_event_id"));

        Map<String, Object> query = z.events().messages.query(Map.of("product", product, "env", "dev", "brokerTag", "bus"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) query.get("messages");
        assertEquals(3, rows.size());
        assertTrue(rows.stream().anyMatch(m -> Map.of("order", 7).equals(m.get("message_decrypted"))), rows.toString());

        Map<String, Object> stats = z.events().messages.getStats(Map.of("product", product, "env", "dev", "brokerTag", "bus"));
        assertEquals(3, ((Number) stats.get("total")).intValue());

        Map<String, Object> registered = z.events().subscribe(with(opts, "consumerTag", "c0"));
        assertEquals("c0", ((Map<String, Object>) registered.get("result")).get("consumer_tag"));

        // A callback that throws marks the message failed; the DLQ then reprocesses it.
        z.events().subscribe(with(opts, "consumerTag", "c1"), m -> { throw new IllegalStateException("nope"); });
        var platform = ProviderFactory.create(MessageBrokerType.REDIS, Map.of("host", "127.0.0.1", "port", 6379));
        Map<String, Object> dlqQuery = Map.of("product", product, "env", "dev", "brokerTag", "bus");
        long end = System.currentTimeMillis() + 10_000;
        while (((List<?>) z.events().messages.getDeadLetters(dlqQuery).get("deadLetters")).isEmpty() && System.currentTimeMillis() < end) {
            platform.publish("zr-" + product, Map.of("__zalravan_message_id", messageId));
            Thread.sleep(200);
        }
        platform.disconnect();
        z.events().disconnectAll();
        List<Map<String, Object>> dead = (List<Map<String, Object>>) z.events().messages.getDeadLetters(dlqQuery).get("deadLetters");
        assertEquals(List.of("c1"), dead.get(0).get("consumer_tags"));
        assertEquals(1, ((Number) z.events().reprocessDLQ(Map.of("product", product, "env", "dev")).get("reprocessed_count")).intValue());
        assertThrows(IllegalArgumentException.class, () -> z.events().publish(with(opts, "event", "bus")));
    }

    @SuppressWarnings("unchecked")
    @Test
    void aCachedPublishToOneEnvDoesNotAnswerAnother() {
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        z.product().update(product, Map.of("component", "cache", "action", "create", "tag", "pubs", "expiry", 60_000));
        Map<String, Object> redis = Map.of("type", "redis", "config", Map.of("host", "127.0.0.1", "port", 6379));
        z.productsService().createMessageBroker(product, Map.of("tag", "bus", "name", "bus",
                "envs", List.of(with(redis, "slug", "dev"), with(redis, "slug", "prod"))));
        z.productsService().createMessageBrokerTopic(product, Map.of("tag", "bus:orders", "name", "zr-" + product));
        Map<String, Object> opts = Map.of("product", product, "env", "dev", "event", "bus:orders",
                "message", Map.of("order", 9), "cache", "pubs");
        Object devId = ((Map<String, Object>) z.events().publish(opts).get("result")).get("message_id");
        Object prodId = ((Map<String, Object>) z.events().publish(with(opts, "env", "prod")).get("result")).get("message_id");
        assertNotEquals(devId, prodId, "the prod publish was answered from the dev publish's cache entry");
    }

    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>(base);
        m.put(key, value);
        return m;
    }
}
