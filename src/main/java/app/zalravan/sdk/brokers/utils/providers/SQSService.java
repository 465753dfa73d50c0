/*
 * Sends and receives JSON-encoded map messages through Amazon SQS, with the topic argument used as
 * the queue URL. connect builds one SqsClient from a region and optional static keys, falling back
 * to the default AWS credential chain when either key is empty. subscribe starts one background
 * long-polling loop per queue on a shared daemon thread pool. Each loop parses message bodies into
 * maps, hands them to the callback and then deletes them. One shared polling flag controls every
 * loop, and disconnect clears it, empties the queue set, shuts the pool down and closes the
 * client. connect, subscribe and disconnect are synchronized on the instance; publish is not.
 */
package app.zalravan.sdk.brokers.utils.providers;

import app.zalravan.sdk.brokers.types.BrokerTypes;
import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;

public final class SQSService implements BrokerTypes.IMessageBrokerService {

    private static final Logger LOG = LoggerFactory.getLogger(SQSService.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object> config;
    private SqsClient sqsClient;
    private final AtomicBoolean polling = new AtomicBoolean(false);
    private ExecutorService poller;
    private final Set<String> queues = ConcurrentHashMap.newKeySet();

    public SQSService(Map<String, Object> config) {
        // A null config becomes an empty map, so each setting falls back to its default.
        this.config = config == null ? Map.of() : config;
    }

    @Override
    public synchronized void connect() {
        // Returns early once a client exists, so publish and subscribe can call this on every use.
        if (sqsClient != null) {
            return;
        }
        // str treats null and blank alike, so a missing or "  " region both give "us-east-1".
        String region = str(config.get("region"), "us-east-1");
        String accessKeyId = str(config.get("accessKeyId"), "");
        String secretAccessKey = str(config.get("secretAccessKey"), "");

        // Static credentials are used only when both the key id and the secret are non-empty; if
        // only one is given, it is ignored and the default chain applies.
        sqsClient = SqsClient.builder()
                .region(Region.of(region))
                .credentialsProvider(accessKeyId.isEmpty() || secretAccessKey.isEmpty()
                        ? DefaultCredentialsProvider.builder().build()
                        : StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
                .build();
    }

    @Override
    public void publish(String topic, Map<String, Object> message) {
        connect();
        try {
            sqsClient.sendMessage(SendMessageRequest.builder()
                    .queueUrl(topic)
                    .messageBody(MAPPER.writeValueAsString(message == null ? Map.of() : message))
                    .build());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to publish SQS message", e);
        }
    }

    @Override
    public synchronized void subscribe(String topic, BrokerTypes.MessageCallback callback) {
        connect();
        // One poller runs per queue. A later subscribe call for a queue already polled returns here,
        // even if it names a different callback.
        if (!queues.add(topic)) {
            return;
        }
        // The flag is shared by every loop, so setting it again for a new queue has no effect on
        // loops already running.
        polling.set(true);
        // The pool is created once and grows by a thread for each queue, because every submitted
        // loop keeps its thread until polling stops.
        if (poller == null) poller = Executors.newCachedThreadPool(
                ZalravanThreadFactory.daemon("zalravan-broker-sqs"));
        poller.submit(() -> {
            while (polling.get()) {
                try {
                    // Long polling: each receive blocks up to 20 seconds on an empty queue and
                    // returns at most 10 messages. A received message stays hidden from other
                    // receivers for 30 seconds, and if it is not deleted in that time it becomes
                    // visible again.
                    ReceiveMessageRequest req = ReceiveMessageRequest.builder()
                            .queueUrl(topic)
                            .maxNumberOfMessages(10)
                            .waitTimeSeconds(20)
                            .visibilityTimeout(30)
                            .build();
                    List<Message> messages = sqsClient.receiveMessage(req).messages();
                    for (Message msg : messages) {
                        try {
                            // A message with a null body skips the callback but is still deleted.
                            if (msg.body() != null) {
                                Map<String, Object> payload = MAPPER.readValue(msg.body(),
                                        new TypeReference<Map<String, Object>>() {
                                        });
                                callback.onMessage(payload);
                            }
                            // Deletion runs only after the callback returns normally; if the
                            // callback throws, this call is skipped.
                            sqsClient.deleteMessage(DeleteMessageRequest.builder()
                                    .queueUrl(topic)
                                    .receiptHandle(msg.receiptHandle())
                                    .build());
                        } catch (Exception e) {
                            // The message is not deleted (it stays on the queue for visibility-timeout retry);
                            // record it so handler/deserialisation failures aren't silently lost.
                            LOG.debug("SQS message processing failed: {}", e.toString(), e);
                        }
                    }
                } catch (Exception e) {
                    // Polling-loop failure: record it, then back off briefly so we don't spin tight
                    // against the API.
                    LOG.debug("SQS polling loop failed; backing off: {}", e.toString(), e);
                    try {
                        // Waits 5 seconds after a failed receive before the loop checks the flag
                        // again.
                        Thread.sleep(5000L);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt status; the loop itself ends only once the
                        // polling flag is false.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
    }

    @Override
    public synchronized void disconnect() {
        // Clearing the flag first makes each loop exit at its next check, while shutdownNow
        // interrupts any thread blocked or sleeping.
        polling.set(false);
        // Emptying the set lets a later subscribe to the same queue start a new poller.
        queues.clear();
        if (poller != null) {
            poller.shutdownNow();
            poller = null;
        }
        if (sqsClient != null) {
            sqsClient.close();
            sqsClient = null;
        }
    }

    private static String str(Object value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String s = String.valueOf(value);
        return s.isBlank() ? fallback : s;
    }
}
