// Stand-in for the SDK's platform API (processor-side routes under /integrations/v1), for tests and
// the example. Not the real service: results, caches, sessions, broker and notification records
// live in memory; every listing and statistic is computed from those records.
package app.zalravan.stubs;

import app.zalravan.sdk.brokers.types.BrokerTypes;
import app.zalravan.sdk.brokers.utils.providers.ProviderFactory;
import app.zalravan.sdk.secrets.SecretsResolver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static app.zalravan.stubs.PlatformStandIn.*;

/**
 * processor results and batches, remote-cache, cache/values, session save/revoke/list/
 * refresh-token/check-revoked, broker events/dlq/idempotency, broker-messages tracking and
 * queries, notification-messages, job-executions. Also the broker and notification work that the
 * process endpoint hands over ({@link #brokerWork}, {@link #notificationWork}).
 */
public final class ProcessorRoutes {
    private ProcessorRoutes() {}

    static final String P = ProductRoutes.P;

    static void register() {
        // processor results
        route("POST", P + "/processor", r -> copy(saveResult(r, r.payload())));
        route("GET", P + "/processor/{id}", r -> {
            Map<String, Object> row = result(r.param("id"));
            if (row == null) throw notFound("Process result " + r.param("id") + " not found");
            return copy(row);
        });
        route("POST", P + "/processor/batch-write", r -> {
            List<Object> out = new ArrayList<>();
            for (Object o : nz(list(r.body.get("items")))) out.add(copy(saveResult(r, copy(map(o)))));
            return out;
        });
        route("POST", P + "/processor/batch-fetch", r -> {
            List<Object> out = new ArrayList<>();
            for (Object id : nz(list(r.body.get("ids")))) {
                Map<String, Object> row = result(str(id));
                if (row != null) out.add(copy(row));
            }
            return out;
        });

        // remote cache and cache values
        route("GET", P + "/remote-cache", r -> {
            if (r.q("key") != null) {
                Map<String, Object> e = cacheEntry(r.ws(), r.q("key"));
                return e == null || expired(e) ? null : copy(e);
            }
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : STORE.table("remote_cache")) {
                boolean ok = true;
                for (Map.Entry<String, String> q : r.query.entrySet()) {
                    if (!List.of("user_id", "public_key", "page", "limit").contains(q.getKey()) && !"null".equals(q.getValue())) {
                        ok &= matches(e, q.getKey(), q.getValue());
                    }
                }
                if (ok) out.add(copy(e));
            }
            return out;
        });
        route("POST", P + "/remote-cache", r -> {
            Map<String, Object> data = r.payload();
            String key = str(data.get("key"));
            if (key.isEmpty()) throw badRequest("key is required");
            Map<String, Object> e = cacheEntry(r.ws(), key);
            if (e == null) {
                e = obj("_id", newId(), "key", key, "workspace_id", r.ws(), "created_at", now());
                STORE.table("remote_cache").add(e);
            }
            e.putAll(data);
            e.put("expiry", expiryIso(data.get("expiry")));
            e.put("updated_at", now());
            return copy(e);
        });
        route("GET", P + "/cache/values", r -> {
            String filter = str(r.q("expiryFilter")).toLowerCase();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> e : cacheValues(r)) {
                if (filter.equals("active") && expired(e) || filter.equals("expired") && !expired(e)) continue;
                out.add(copy(e));
            }
            Map<String, Object> page = page(out, r, "values");
            page.remove("hasMore");
            return page;
        });
        route("GET", P + "/cache/values/dashboard", r -> {
            int total = 0, active = 0;
            long size = 0;
            for (Map<String, Object> e : cacheValues(r)) {
                total++;
                if (!expired(e)) active++;
                size += str(e.get("value")).length();
            }
            return obj("totalValues", total, "activeValues", active, "expiredValues", total - active, "totalSize", size);
        });
        route("DELETE", P + "/cache/values/{key}", r -> {
            Map<String, Object> e = cacheEntry(r.ws(), r.param("key"));
            return e != null && STORE.table("remote_cache").remove(e);
        });
        route("DELETE", P + "/cache/values", r -> {
            List<Map<String, Object>> gone = cacheValues(r);
            STORE.table("remote_cache").removeAll(gone);
            return obj("deleted", gone.size());
        });

        // sessions
        route("POST", P + "/session/save", r -> {
            Map<String, Object> p = map(r.body.get("payload")) == null ? new LinkedHashMap<>() : copy(map(r.body.get("payload")));
            String sid = first(p, "session_id", "sessionId");
            if (sid == null) sid = newId();
            Map<String, Object> s = STORE.find("sessions", "session_id", sid);
            if (s == null) {
                s = obj("_id", newId(), "session_id", sid, "revoked", false, "created_at", now());
                STORE.table("sessions").add(s);
            }
            s.putAll(p);
            s.put("session_id", sid);
            s.put("workspace_id", r.ws());
            s.put("updated_at", now());
            touchSessionUser(s);
            return view(s);
        });
        route("POST", P + "/session/revoke", r -> {
            int n = 0;
            for (Map<String, Object> s : sessionsMatching(r.body)) {
                s.put("revoked", true);
                s.put("revoked_at", now());
                n++;
            }
            return obj("revoked", n);
        });
        route("POST", P + "/session/list", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> s : sessionsMatching(r.body)) out.add(view(s));
            return page(out, r, "l").get("l");
        });
        route("POST", P + "/session/refresh-token", r -> {
            String token = first(r.body, "refresh_token", "refreshToken");
            if (token == null) return false;
            for (Map<String, Object> s : STORE.table("sessions")) {
                if (token.equals(first(s, "refresh_token", "refreshToken")) && active(s)) return true;
            }
            return false;
        });
        route("POST", P + "/session/check-revoked", r -> {
            String sid = first(r.body, "session_id", "sessionId");
            Map<String, Object> s = STORE.find("sessions", "session_id", sid);
            return s != null && Boolean.TRUE.equals(s.get("revoked"));
        });

        // broker event history
        route("GET", P + "/broker/events", r -> {
            List<Object> out = new ArrayList<>();
            Long from = dateParam(r.q("start_date")), to = dateParam(r.q("end_date"));
            for (Map<String, Object> m : newestFirst(STORE.table("broker_messages"))) {
                if (!productMatch(m, r.q("product")) || !matches(m, "env", r.q("env")) || !matches(m, "broker_tag", r.q("broker_tag"))
                        || !matches(m, "topic_tag", r.q("topic")) || !matches(m, "category", r.q("category"))
                        || !matches(m, "status", r.q("status")) || !inRange(m, from, to)) continue;
                if (r.q("idempotent") != null && !r.q("idempotent").equals(String.valueOf(m.get("idempotent")))) continue;
                out.add(event(m));
            }
            return page(out, r, "events");
        });
        route("GET", P + "/broker/events/stats", r -> {
            int total = 0, ok = 0, failed = 0, pending = 0;
            for (Map<String, Object> m : STORE.table("broker_messages")) {
                if (!productMatch(m, r.q("product")) || !matches(m, "env", r.q("env")) || !matches(m, "broker_tag", r.q("broker_tag"))) continue;
                total++;
                switch (str(m.get("status"))) {
                    case "success" -> ok++;
                    case "failed" -> failed++;
                    default -> pending++;
                }
            }
            return obj("total_events", total, "success_count", ok, "failed_count", failed, "pending_count", pending);
        });
        route("GET", P + "/broker/events/{id}", r -> {
            Map<String, Object> m = message(r.param("id"));
            if (m == null || !productMatch(m, r.q("product"))) throw notFound("Event " + r.param("id") + " not found");
            return event(m);
        });
        route("POST", P + "/broker/events/{id}/replay", r -> {
            Map<String, Object> m = message(r.param("id"));
            if (m == null) throw notFound("Event " + r.param("id") + " not found");
            Map<String, Object> copy = copy(m);
            String id = newId();
            copy.putAll(obj("message_id", id, "event_id", id, "category", "replay", "status", "pending", "replay_of",
                    m.get("message_id"), "consumers", new ArrayList<>(), "retry_count", 0, "error", null, "created_at", now(),
                    "updated_at", now()));
            STORE.table("broker_messages").add(copy);
            return obj("success", true, "event_id", id, "original_event_id", m.get("message_id"));
        });
        route("POST", P + "/broker/dlq/reprocess", r -> {
            List<Object> ids = nz(list(r.body.getOrDefault("eventIds", r.body.get("event_ids"))));
            int limit = r.intq("limit", Integer.MAX_VALUE);
            List<Object> done = new ArrayList<>();
            for (Map<String, Object> m : STORE.table("broker_messages")) {
                if (done.size() >= limit || !"failed".equals(str(m.get("status")))) continue;
                if (!ids.isEmpty() && !ids.contains(m.get("message_id"))) continue;
                if (!productMatch(m, r.s("product")) || !matches(m, "env", r.s("env"))
                        || !matches(m, "broker_tag", r.first("brokerTag", "broker_tag")) || !matches(m, "topic_tag", r.first("topic", "topic_tag"))) continue;
                m.put("status", "pending");
                m.put("retry_count", ((Number) m.getOrDefault("retry_count", 0)).intValue() + 1);
                m.put("updated_at", now());
                done.add(m.get("message_id"));
            }
            return obj("success", true, "reprocessed_count", done.size(), "failed_count", 0, "event_ids", done, "errors", List.of());
        });
        route("GET", P + "/broker/idempotency/check", r -> {
            for (Map<String, Object> m : STORE.table("broker_messages")) {
                if (r.q("idempotency_key") != null && r.q("idempotency_key").equals(str(m.get("idempotency_key")))
                        && productMatch(m, r.q("product")) && matches(m, "env", r.q("env"))) {
                    return obj("exists", true, "event_id", m.get("message_id"), "status", m.get("status"));
                }
            }
            return obj("exists", false);
        });

        // broker message tracking
        route("POST", P + "/broker-messages", r -> copy(track(r.payload())));
        route("POST", P + "/broker-messages/idempotent", r -> {
            Map<String, Object> data = r.payload();
            String key = str(data.get("idempotency_key"));
            if (key.isEmpty()) throw badRequest("idempotency_key is required");
            Map<String, Object> old = STORE.find("broker_messages", "idempotency_key", key);
            if (old != null) return obj("duplicate", true, "message_id", old.get("message_id"), "status", old.get("status"));
            Map<String, Object> m = track(data);
            m.put("idempotent", true);
            Map<String, Object> out = copy(m);
            out.put("duplicate", false);
            return out;
        });
        route("POST", P + "/broker-messages/consumer", r -> copy(consumer(r, false)));
        route("PUT", P + "/broker-messages/consumer", r -> copy(consumer(r, true)));
        route("POST", P + "/broker-messages/{id}/retry", r -> {
            Map<String, Object> m = requireMessage(r.param("id"));
            Map<String, Object> c = byField(rows(m, "consumers"), "consumer_tag", r.s("consumer_tag"));
            if (c != null) {
                c.put("status", "pending");
                c.put("attempts", ((Number) c.getOrDefault("attempts", 0)).intValue() + 1);
            }
            m.put("retry_count", ((Number) m.getOrDefault("retry_count", 0)).intValue() + 1);
            m.put("status", "pending");
            m.put("updated_at", now());
            return copy(m);
        });
        route("POST", P + "/broker-messages/{id}/fail", r -> {
            Map<String, Object> m = requireMessage(r.param("id"));
            m.put("status", "failed");
            m.put("error", r.s("error"));
            m.put("failed_at", now());
            m.put("updated_at", now());
            return copy(m);
        });
        route("GET", P + "/broker-messages", r -> {
            Long from = dateParam(r.q("start_date")), to = dateParam(r.q("end_date"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(STORE.table("broker_messages"))) {
                if (!productMatch(m, r.q("product_tag")) || !matches(m, "env", r.q("env")) || !matches(m, "broker_tag", r.q("broker_tag"))
                        || !matches(m, "topic_tag", r.q("topic_tag")) || !matches(m, "producer_tag", r.q("producer_tag"))
                        || !matches(m, "status", r.q("status")) || !inRange(m, from, to)) continue;
                if (r.q("consumer_tag") != null && byField(rows(m, "consumers"), "consumer_tag", r.q("consumer_tag")) == null) continue;
                out.add(copy(m));
            }
            return page(out, r, "messages");
        });
        route("GET", P + "/broker-messages/stats/{p}/{env}/{b}", r -> {
            Map<String, Object> s = counts(scoped(r, null));
            Map<String, Object> topics = new LinkedHashMap<>();
            for (Map<String, Object> m : scoped(r, null)) topics.merge(str(m.get("topic_tag")), 1, (a, b) -> (Integer) a + (Integer) b);
            s.putAll(obj("product_tag", r.param("p"), "env", r.param("env"), "broker_tag", r.param("b"), "topics", topics));
            return s;
        });
        route("GET", P + "/broker-messages/producers/{p}/{env}/{b}", r -> page(producers(scoped(r, r.q("topic_tag"))), r, "producers"));
        route("GET", P + "/broker-messages/consumers/{p}/{env}/{b}", r -> page(consumers(scoped(r, r.q("topic_tag"))), r, "consumers"));
        route("GET", P + "/broker-messages/dead-letters/{p}/{env}/{b}", r -> {
            Long from = dateParam(r.q("start_date")), to = dateParam(r.q("end_date"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(scoped(r, r.q("topic_tag")))) {
                List<Object> failedConsumers = new ArrayList<>();
                for (Map<String, Object> c : rows(m, "consumers")) if ("failed".equals(str(c.get("status")))) failedConsumers.add(c.get("consumer_tag"));
                boolean dead = "failed".equals(str(m.get("status")));
                if (!dead || !inRange(m, from, to)) continue;
                if (r.q("consumer_tag") != null && !failedConsumers.contains(r.q("consumer_tag"))) continue;
                out.add(obj("message_id", m.get("message_id"), "topic_tag", m.get("topic_tag"), "consumer_tags", failedConsumers,
                        "error", m.get("error"), "failed_at", m.getOrDefault("failed_at", m.get("updated_at")), "original_message", copy(m)));
            }
            return page(out, r, "deadLetters");
        });
        route("GET", P + "/broker-messages/comprehensive-stats/{p}/{env}/{b}", r -> {
            List<Map<String, Object>> rows = scoped(r, null);
            Map<String, Object> s = counts(rows);
            s.put("producers", producers(rows).size());
            s.put("consumers", consumers(rows).size());
            s.put("topics", rows.stream().map(m -> str(m.get("topic_tag"))).distinct().count());
            s.put("avg_processing_time", avgProcessing(rows));
            return s;
        });
        route("GET", P + "/broker-messages/dashboard/{p}/{env}/{b}", r -> {
            List<Map<String, Object>> rows = scoped(r, null);
            List<Object> recent = new ArrayList<>();
            for (Map<String, Object> m : newestFirst(rows)) if (recent.size() < 10) recent.add(copy(m));
            List<Map<String, Object>> prods = producers(rows), cons = consumers(rows);
            return obj("stats", counts(rows), "recent_messages", recent, "top_producers", prods.subList(0, Math.min(5, prods.size())),
                    "top_consumers", cons.subList(0, Math.min(5, cons.size())));
        });

        // notifications and jobs
        route("GET", P + "/notification-messages", r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> n : newestFirst(STORE.table("notification_messages"))) {
                if (!productMatch(n, r.q("product_tag")) || !productMatch(n, r.q("product_id")) || !matches(n, "env", r.q("env"))
                        || !matches(n, "notification_tag", r.q("notification_tag")) || !matches(n, "message_tag", r.q("message_tag"))
                        || !matches(n, "type", r.first("type", "channel")) || !matches(n, "status", r.q("status"))
                        || !matches(n, "workspace_id", r.q("workspace_id"))) continue;
                out.add(copy(n));
            }
            return page(out, r, "items");
        });
        route("POST", P + "/job-executions", r -> copy(jobExecution(r, false)));
        route("PATCH", P + "/job-executions/phase", r -> copy(jobExecution(r, true)));
    }

    // ------------------------------------------------------------------ process-endpoint work

    /**
     * publish records a message (seen by broker-messages and broker/events) and puts it on the product's broker;
     * subscribe records a consumer.
     */
    static Map<String, Object> brokerWork(Map<String, Object> prod, String op, Map<String, Object> body) {
        String event = str(body.get("event"));
        int sep = event.indexOf(':');
        if (sep <= 0 || sep == event.length() - 1) throw badRequest("event must be broker_tag:topic_tag");
        String brokerTag = event.substring(0, sep), topicTag = event.substring(sep + 1);
        Map<String, Object> broker = ProductRoutes.component(prod, "message_broker", brokerTag);
        if (broker == null) throw notFound("Message broker " + brokerTag + " not found in product " + prod.get("tag"));
        List<Map<String, Object>> topics = rows(broker, "topics");
        if (!topics.isEmpty() && byField(topics, "tag", topicTag) == null) throw notFound("Topic " + topicTag + " not found in broker " + brokerTag);
        Map<String, Object> input = map(body.get("input")) == null ? Map.of() : map(body.get("input"));
        String env = str(body.get("env"));
        switch (op) {
            case "publish" -> {
                Object message = input.get("message");
                Map<String, Object> msg = map(message);
                String idem = msg == null ? "" : str(msg.get("__idempotency_key"));
                String pk = ProductRoutes.privateKey(prod);
                String id = newId();
                Map<String, Object> row = obj("message_id", id, "event_id", id, "workspace_id", prod.get("workspace_id"),
                        "product_tag", prod.get("tag"), "product_id", prod.get("_id"), "env", env, "broker_tag", brokerTag,
                        "topic_tag", topicTag, "producer_tag", str(input.getOrDefault("producer_tag", body.getOrDefault("producer_tag", "sdk"))),
                        "category", "publish", "status", "pending", "idempotent", !idem.isEmpty(), "idempotency_key", idem.isEmpty() ? null : idem,
                        "message_encrypted", pk.isEmpty() ? null : encrypt(toJson(message == null ? Map.of() : message), pk),
                        "consumers", new ArrayList<>(), "retry_count", 0, "error", null, "created_at", now(), "updated_at", now());
                putOnBroker(prod, brokerTag, topicTag, env, msg, id);
                STORE.table("broker_messages").add(row);
                return obj("message_id", id, "event_id", id, "status", "pending", "broker", brokerTag, "topic", topicTag,
                        "env", env, "idempotent", !idem.isEmpty(), "published_at", row.get("created_at"));
            }
            case "subscribe" -> {
                String consumerTag = str(input.getOrDefault("consumer_tag", "consumer-" + brokerTag + "-" + topicTag));
                Map<String, Object> sub = null;
                for (Map<String, Object> s : STORE.table("broker_subscriptions")) {
                    if (consumerTag.equals(str(s.get("consumer_tag"))) && str(prod.get("_id")).equals(str(s.get("product_id")))
                            && env.equals(str(s.get("env"))) && event.equals(str(s.get("event")))) sub = s;
                }
                if (sub == null) {
                    sub = obj("subscription_id", newId(), "consumer_tag", consumerTag, "product_tag", prod.get("tag"), "product_id",
                            prod.get("_id"), "env", env, "event", event, "broker_tag", brokerTag, "topic_tag", topicTag, "created_at", now());
                    STORE.table("broker_subscriptions").add(sub);
                }
                sub.put("status", "active");
                sub.put("updated_at", now());
                return copy(sub);
            }
            default -> throw badRequest("Unknown broker operation " + op);
        }
    }

    /**
     * Publishes the message with its id ({@code __zalravan_message_id}) through the SDK's provider class to the topic the
     * product's broker env names (its config's secret references resolved): the SQS queue URL of the env, else the
     * topic's name, else its tag. No env, no publish.
     */
    private static void putOnBroker(Map<String, Object> prod, String brokerTag, String topicTag, String env,
                                    Map<String, Object> message, String id) {
        Map<String, Object> broker = ProductRoutes.decrypted(prod, "message_broker", brokerTag);
        Map<String, Object> brokerEnv = ProductRoutes.envIn(broker, env);
        if (brokerEnv == null) return;
        Map<String, Object> topic = byField(rows(broker, "topics"), "tag", topicTag);
        Map<String, Object> queue = topic == null ? null : byField(rows(topic, "queueUrls"), "env_slug", env);
        String destination = queue != null ? str(queue.get("url")) : topic != null && !blank(topic.get("name")) ? str(topic.get("name")) : topicTag;
        Map<String, Object> out = new LinkedHashMap<>(message == null ? Map.of() : message);
        out.put("__zalravan_message_id", id);
        Map<String, Object> config = new LinkedHashMap<>(map(brokerEnv.get("config")) == null ? Map.of() : map(brokerEnv.get("config")));
        config.replaceAll((k, v) -> { // $Secret{KEY} values from the workspace's secrets
            Map<String, Object> secret = v instanceof String ref && SecretsResolver.isSecretReference(ref).isSecret()
                    ? AccountRoutes.secret(str(prod.get("workspace_id")), SecretsResolver.isSecretReference(ref).key()) : null;
            return secret == null ? v : secret.get("value");
        });
        BrokerTypes.IMessageBrokerService provider = ProviderFactory.create(
                BrokerTypes.MessageBrokerType.valueOf(str(brokerEnv.get("type")).trim().toUpperCase().replace('-', '_')), config);
        try {
            provider.publish(destination, out);
        } finally {
            provider.disconnect();
        }
    }

    /**
     * Records the sent message (seen by notification-messages) with its input encrypted by the product key; a callback
     * first POSTs the rendered message to its URL and takes its status from the response.
     */
    static Map<String, Object> notificationWork(Map<String, Object> prod, String op, Map<String, Object> body) {
        String event = str(body.get("event"));
        String[] parts = event.split(":");
        if (parts.length != 2) throw badRequest("event must be notification_tag:message_tag");
        Map<String, Object> notification = ProductRoutes.component(prod, "notification", parts[0]);
        if (notification == null) throw notFound("Notification " + parts[0] + " not found in product " + prod.get("tag"));
        Map<String, Object> message = byField(rows(notification, "messages"), "tag", parts[1]);
        if (message == null) throw notFound("Message " + parts[1] + " not found in notification " + parts[0]);
        String channelKey = switch (op) {
            case "push" -> "push_notification";
            case "email", "sms", "callback" -> op;
            default -> throw badRequest("Unknown notification operation " + op);
        };
        Map<String, Object> input = map(body.get("input")) == null ? Map.of() : map(body.get("input"));
        Object channelInput = input.getOrDefault(channelKey, input.get("input"));
        Map<String, Object> in = map(channelInput) == null ? Map.of() : map(channelInput);
        Object recipients = in.getOrDefault("recipients", in.getOrDefault("device_tokens", in.get("url")));
        String pk = ProductRoutes.privateKey(prod);
        String id = newId();
        Map<String, Object> content = render(map(message.getOrDefault(channelKey, message.get(op))), map(in.get("data")));
        Integer code = null;
        if (op.equals("callback")) {
            try {
                code = ResilienceRoutes.send(str(in.getOrDefault("url", content == null ? null : content.get("url"))), "POST",
                        toJson(content == null ? Map.of() : content), 5000L);
            } catch (Exception e) {
                // no response: reported as failed below
            }
        }
        String status = !op.equals("callback") || code != null && code >= 200 && code < 300 ? "sent" : "failed";
        Map<String, Object> row = obj("_id", id, "message_id", id, "workspace_id", prod.get("workspace_id"), "product_tag", prod.get("tag"),
                "product_id", prod.get("_id"), "env", str(body.get("env")), "notification_tag", parts[0], "message_tag", parts[1],
                "type", op, "channel", op, "status", status, "status_code", code, "recipients", deepCopy(recipients), "content", content,
                "input", pk.isEmpty() ? deepCopy(channelInput) : encrypt(toJson(channelInput == null ? Map.of() : channelInput), pk),
                "created_at", now());
        STORE.table("notification_messages").add(row);
        int count = recipients instanceof List<?> l ? l.size() : recipients == null ? 0 : 1;
        return obj("message_id", id, "status", status, "status_code", code, "channel", op, "notification", parts[0], "message", parts[1],
                "recipients", deepCopy(recipients), "recipients_count", count, "content", content);
    }

    /** Message template fields of the channel with {{name}} replaced from the input data. */
    private static Map<String, Object> render(Map<String, Object> template, Map<String, Object> data) {
        if (template == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        template.forEach((k, v) -> {
            if (v instanceof String s && data != null) {
                for (Map.Entry<String, Object> d : data.entrySet()) s = s.replace("{{" + d.getKey() + "}}", str(d.getValue()));
                out.put(k, s);
            } else {
                out.put(k, deepCopy(v));
            }
        });
        return out;
    }

    // ------------------------------------------------------------------ helpers

    private static List<Object> nz(List<Object> l) { return l == null ? List.of() : l; }

    private static String first(Map<String, Object> m, String... names) {
        if (m == null) return null;
        for (String n : names) if (!blank(m.get(n))) return str(m.get(n));
        return null;
    }

    private static Map<String, Object> saveResult(PlatformStandIn.Req r, Map<String, Object> row) {
        if (row == null) throw badRequest("item must be an object");
        String id = blank(row.get("_id")) ? newId() : str(row.get("_id"));
        Map<String, Object> old = result(id);
        if (old != null) STORE.table("processor_results").remove(old);
        row.put("_id", id);
        row.put("workspace_id", r.ws());
        row.putIfAbsent("created_at", now());
        STORE.table("processor_results").add(row);
        return row;
    }

    private static Map<String, Object> result(String id) {
        Map<String, Object> row = STORE.find("processor_results", "_id", id);
        return row != null ? row : STORE.find("processor_results", "process_id", id);
    }

    private static Map<String, Object> cacheEntry(String ws, String key) {
        for (Map<String, Object> e : STORE.table("remote_cache")) {
            if (key.equals(str(e.get("key"))) && matches(e, "workspace_id", ws)) return e;
        }
        return null;
    }

    /** Expiry as ISO text: numbers below 1e11 are a TTL in ms, larger ones epoch ms; text is kept. */
    private static Object expiryIso(Object v) {
        if (v instanceof Number n) {
            long ms = n.longValue();
            return java.time.Instant.ofEpochMilli(ms < 100_000_000_000L ? nowMs() + ms : ms).toString();
        }
        return blank(v) ? null : str(v);
    }

    private static boolean expired(Map<String, Object> e) {
        long t = timeOf(e, "expiry");
        return t > 0 && t < nowMs();
    }

    private static List<Map<String, Object>> cacheValues(PlatformStandIn.Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : STORE.table("remote_cache")) {
            if (matches(e, "workspace_id", r.ws()) && matches(e, "product_tag", r.q("product_tag")) && matches(e, "cache_tag", r.q("cache_tag"))
                    && (blank(e.get("env")) || matches(e, "env", r.q("env")))) out.add(e);
        }
        return out;
    }

    private static void touchSessionUser(Map<String, Object> s) {
        String identifier = first(s, "identifier");
        if (identifier == null) return;
        String product = first(s, "product_tag", "product"), tag = first(s, "session_tag", "tag"), env = first(s, "env");
        String uid = idFor(product + "|" + tag + "|" + env + "|" + identifier);
        Map<String, Object> u = STORE.find("session_users", "zalravan_user_id", uid);
        if (u == null) {
            u = obj("_id", newId(), "zalravan_user_id", uid, "product_tag", product, "session_tag", tag, "identifier", identifier,
                    "env", env, "first_seen", now(), "createdAt", now());
            STORE.table("session_users").add(u);
        }
        u.put("last_seen", now());
        u.put("updatedAt", now());
    }

    private static boolean active(Map<String, Object> s) {
        long end = timeOf(s, "end_at", "endAt", "expires_at", "expiresAt");
        return !Boolean.TRUE.equals(s.get("revoked")) && (end == 0 || end > nowMs());
    }

    private static Map<String, Object> view(Map<String, Object> s) {
        Map<String, Object> out = copy(s);
        out.put("active", active(s));
        return out;
    }

    private static List<Map<String, Object>> sessionsMatching(Map<String, Object> f) {
        String sid = first(f, "session_id", "sessionId"), identifier = first(f, "identifier");
        String product = first(f, "product_tag", "product"), tag = first(f, "session_tag", "tag"), env = first(f, "env");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : STORE.table("sessions")) {
            if (sid != null && !sid.equals(str(s.get("session_id")))) continue;
            if (identifier != null && !identifier.equals(first(s, "identifier"))) continue;
            if (product != null && !product.equals(first(s, "product_tag", "product"))) continue;
            if (tag != null && !tag.equals(first(s, "session_tag", "tag"))) continue;
            if (env != null && !env.equals(first(s, "env"))) continue;
            out.add(s);
        }
        return out;
    }

    private static boolean productMatch(Map<String, Object> row, String ref) {
        return ref == null || ref.isBlank() || ref.equals(str(row.get("product_tag"))) || ref.equals(str(row.get("product_id")));
    }

    private static boolean inRange(Map<String, Object> row, Long from, Long to) {
        long t = timeOf(row, "created_at");
        return (from == null || t >= from) && (to == null || t <= to);
    }

    private static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>(rows);
        java.util.Collections.reverse(out);
        return out;
    }

    private static Map<String, Object> message(String id) { return STORE.find("broker_messages", "message_id", id); }

    private static Map<String, Object> requireMessage(String id) {
        Map<String, Object> m = message(id);
        if (m == null) throw notFound("Broker message " + id + " not found");
        return m;
    }

    private static Map<String, Object> event(Map<String, Object> m) {
        Map<String, Object> e = copy(m);
        e.put("product", m.get("product_tag"));
        e.put("topic", m.get("topic_tag"));
        return e;
    }

    private static Map<String, Object> track(Map<String, Object> data) {
        String id = blank(data.get("message_id")) ? newId() : str(data.get("message_id"));
        Map<String, Object> m = obj("message_id", id, "event_id", id, "category", "publish", "status", "pending",
                "consumers", new ArrayList<>(), "retry_count", 0, "created_at", now());
        m.putAll(data);
        m.put("message_id", id);
        m.put("updated_at", now());
        if (!blank(m.get("idempotency_key"))) m.put("idempotent", true);
        Map<String, Object> old = message(id);
        if (old != null) STORE.table("broker_messages").remove(old);
        STORE.table("broker_messages").add(m);
        return m;
    }

    private static Map<String, Object> consumer(PlatformStandIn.Req r, boolean statusUpdate) {
        Map<String, Object> m = requireMessage(r.s("message_id"));
        String tag = r.s("consumer_tag");
        if (tag == null) throw badRequest("consumer_tag is required");
        Map<String, Object> c = byField(rows(m, "consumers"), "consumer_tag", tag);
        if (c == null) {
            c = obj("consumer_tag", tag, "status", "pending", "attempts", 0, "registered_at", now());
            rows(m, "consumers").add(c);
        }
        if (statusUpdate) {
            c.put("status", str(r.s("status")).isEmpty() ? "success" : r.s("status"));
            c.put("attempts", ((Number) c.getOrDefault("attempts", 0)).intValue() + 1);
            if (r.body.get("processing_time") != null) c.put("processing_time", r.body.get("processing_time"));
            if (r.s("error") != null) c.put("error", r.s("error"));
            c.put("updated_at", now());
            boolean anyFailed = false, allOk = true;
            for (Map<String, Object> x : rows(m, "consumers")) {
                anyFailed |= "failed".equals(str(x.get("status")));
                allOk &= "success".equals(str(x.get("status")));
            }
            m.put("status", anyFailed ? "failed" : allOk ? "success" : "pending");
            if (anyFailed) {
                m.put("error", c.get("error"));
                m.put("failed_at", now());
            }
            m.put("updated_at", now());
        }
        return c;
    }

    private static List<Map<String, Object>> scoped(PlatformStandIn.Req r, String topic) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : STORE.table("broker_messages")) {
            if (productMatch(m, r.param("p")) && matches(m, "env", r.param("env")) && matches(m, "broker_tag", r.param("b"))
                    && matches(m, "topic_tag", topic)) out.add(m);
        }
        return out;
    }

    private static Map<String, Object> counts(List<Map<String, Object>> rows) {
        int pending = 0, ok = 0, failed = 0;
        for (Map<String, Object> m : rows) {
            switch (str(m.get("status"))) {
                case "success" -> ok++;
                case "failed" -> failed++;
                default -> pending++;
            }
        }
        return obj("total", rows.size(), "pending", pending, "success", ok, "failed", failed);
    }

    private static List<Map<String, Object>> producers(List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> by = new LinkedHashMap<>();
        for (Map<String, Object> m : rows) {
            Map<String, Object> p = by.computeIfAbsent(str(m.get("producer_tag")), k -> obj("producer_tag", k, "messages", 0, "topics", new ArrayList<>()));
            p.put("messages", (Integer) p.get("messages") + 1);
            if (!list(p.get("topics")).contains(str(m.get("topic_tag")))) list(p.get("topics")).add(str(m.get("topic_tag")));
            p.put("last_published_at", m.get("created_at"));
        }
        List<Map<String, Object>> out = new ArrayList<>(by.values());
        out.sort(Comparator.comparing(p -> -((Integer) p.get("messages"))));
        return out;
    }

    private static List<Map<String, Object>> consumers(List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> by = new LinkedHashMap<>();
        for (Map<String, Object> m : rows) {
            for (Map<String, Object> c : rows(m, "consumers")) {
                Map<String, Object> x = by.computeIfAbsent(str(c.get("consumer_tag")),
                        k -> obj("consumer_tag", k, "total", 0, "success", 0, "failed", 0, "pending", 0));
                x.put("total", (Integer) x.get("total") + 1);
                String st = str(c.get("status"));
                String key = st.equals("success") || st.equals("failed") ? st : "pending";
                x.put(key, (Integer) x.get(key) + 1);
                x.put("last_seen", c.getOrDefault("updated_at", c.get("registered_at")));
            }
        }
        List<Map<String, Object>> out = new ArrayList<>(by.values());
        out.sort(Comparator.comparing(c -> -((Integer) c.get("total"))));
        return out;
    }

    private static double avgProcessing(List<Map<String, Object>> rows) {
        double sum = 0;
        int n = 0;
        for (Map<String, Object> m : rows) {
            for (Map<String, Object> c : rows(m, "consumers")) {
                if (c.get("processing_time") instanceof Number t) {
                    sum += t.doubleValue();
                    n++;
                }
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private static Map<String, Object> jobExecution(PlatformStandIn.Req r, boolean phaseUpdate) {
        String jobId = r.s("job_id");
        if (jobId == null) throw badRequest("job_id is required");
        Map<String, Object> row = STORE.find("job_executions", "job_id", jobId);
        if (row == null) {
            row = obj("_id", newId(), "job_id", jobId, "phases", new ArrayList<>(), "created_at", now());
            STORE.table("job_executions").add(row);
        }
        Map<String, Object> data = r.payload();
        row.putAll(data);
        if (data.get("phase") != null) rows(row, "phases").add(obj("phase", data.get("phase"), "at", now()));
        row.put("updated_at", now());
        return row;
    }
}
