/*
 * Adds a notification component with one message template to a new product; the template uses a
 * {{name}} placeholder for email, sms, push and callback. It then sends on each channel of
 * notifications(), sends through send and dispatch, and reads the message log back. A local
 * HttpServer answers the callback with 503, so the callback call still reports success while its
 * result status is failed. The log counts at the end depend on every earlier call, in this order.
 */
package app.zalravan.sdk.notifications;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.products.services.ProductsService;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

/** Every channel through notifications(), then the platform's record of what it sent. */
class NotificationsTest {

    @SuppressWarnings("unchecked")
    @Test
    void sendsOnEveryChannelAndReadsTheLogBack() throws Exception {
        // Each callback request is recorded as its method, a space, then its body.
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/cb", ex -> {
            posted.add(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every request gets 503 with no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        hook.start();
        String cbUrl = "http://127.0.0.1:" + hook.getAddress().getPort() + "/cb";
        Zalravan z = TestPlatform.client("unused", "dev");
        String product = TestPlatform.newProduct(z, "dev");
        String productId = ProductsService.productDocumentId(z.productsService().fetchProductByTag(product));
        Map<String, Object> message = Map.of("tag", "welcome",
                "email", Map.of("subject", "Hi {{name}}"), "sms", Map.of("body", "Hi {{name}}"),
                "push_notification", Map.of("title", "Hi {{name}}"), "callback", Map.of("url", cbUrl, "text", "Hi {{name}}"));
        z.productsService().updateProduct(productId, new LinkedHashMap<>(Map.of("component", "notification", "action", "create",
                "tag", "alerts", "messages", List.of(message))));

        // The notification value is the notification tag and the message tag joined by a colon.
        Map<String, Object> base = Map.of("product", product, "env", "dev", "notification", "alerts:welcome");
        Map<String, Object> email = z.notifications().email(with(base, "input",
                Map.of("recipients", List.of("a@x.io"), "data", Map.of("name", "Ann"))));
        assertEquals(true, email.get("success"), email.toString());
        // Worked rendering: data name Ann fills the {{name}} in "Hi {{name}}", so the subject
        // becomes "Hi Ann".
        assertEquals(Map.of("subject", "Hi Ann"), ((Map<String, Object>) email.get("result")).get("content"));
        assertEquals(true, z.notifications().sms(with(base, "input", Map.of("recipients", List.of("+100")))).get("success"));
        assertEquals(true, z.notifications().push(with(base, "input", Map.of("device_tokens", List.of("d1")))).get("success"));
        Map<String, Object> callback = z.notifications().callback(with(base, "input", Map.of("data", Map.of("name", "Cy"))));
        assertEquals(true, callback.get("success"));
        // poll does not wait, so the callback must already have been delivered when callback()
        // returns; splitting at the first space separates the method from the JSON body.
        String[] got = String.valueOf(posted.poll()).split(" ", 2);
        // Three checks at once: status is failed because of the 503, the method is POST, and the
        // body is the callback template rendered with Cy.
        assertEquals(List.of("failed", "POST", Map.of("url", cbUrl, "text", "Hi Cy")),
                List.of(((Map<String, Object>) callback.get("result")).get("status"), got[0], new ObjectMapper().readValue(got[1], Map.class)),
                "the callback got the rendered message");
        hook.stop(0);

        Map<String, Object> send = new LinkedHashMap<>(base);
        send.put("email", Map.of("recipients", List.of("b@x.io")));
        send.put("sms", Map.of("recipients", List.of("+200")));
        // One send carries both email and sms inputs, and the result has one channel entry for
        // each.
        Map<String, Object> sent = z.notifications().send(send);
        assertEquals(true, sent.get("success"));
        assertEquals(2, ((Map<String, Object>) sent.get("channels")).size());
        // dispatch returns a queued status for the push input.
        assertEquals("queued", z.notifications().dispatch(with(base, "push_notification", Map.of("device_tokens", List.of("d2")))).get("status"));

        Map<String, Object> log = z.notifications().getMessages(Map.of("product_tag", product, "type", "email"));
        List<Map<String, Object>> items = (List<Map<String, Object>>) log.get("items");
        assertEquals(2, items.size());
        // Two email entries, from email() and from send(); the first item holds send's recipients,
        // so the newest entry comes first.
        assertEquals(Map.of("recipients", List.of("b@x.io")), items.get(0).get("input"));
        // Seven in all: email, sms, push and callback once each, two from send, one from dispatch.
        assertEquals(7, ((Number) z.notifications().getMessages(Map.of("product_tag", product)).get("total")).intValue());

        // A reference without the colon and message tag throws IllegalArgumentException; one
        // naming an unknown message returns success false instead.
        assertThrows(IllegalArgumentException.class, () -> z.notifications().sms(with(base, "notification", "alerts")));
        Map<String, Object> missing = z.notifications().sms(with(base, "notification", "alerts:nope"));
        assertEquals(false, missing.get("success"));
    }

    /**
     * Copies base into a mutable map, so the shared base is unchanged; put replaces an existing
     * key, as it does for notification.
     */
    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>(base);
        m.put(key, value);
        return m;
    }
}
