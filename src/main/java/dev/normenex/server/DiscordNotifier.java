package dev.normenex.server;

import dev.normenex.NormeNex;
import dev.normenex.core.DiscordMessage;
import dev.normenex.core.ServerConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Posts alerts to the Discord webhook from the config. Posts go out one at a time on a daemon
 * thread, so the server thread never waits on Discord and messages arrive in order.
 */
public final class DiscordNotifier {

    /** The kinds of alert, each switched on or off by {@code discord.events} in the config. */
    public enum Event { DENIALS, RULE_MATCHES, CROSS_CHECK, NO_RESPONSE, CHANGES, STAFF_ACTIONS }

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    private static final long STOP_WAIT_SECONDS = 5;

    private final Supplier<ServerConfig> config;
    /**
     * One thread keeps posts in order. Being a daemon, it does not keep the JVM alive on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NormeNex-Discord");
        t.setDaemon(true);
        return t;
    });
    /** Created on the first post, so servers without Discord start no HTTP threads; worker thread only. */
    private HttpClient http;

    /** @param config the current server config, read at every post */
    public DiscordNotifier(Supplier<ServerConfig> config) {
        this.config = config;
    }

    /** Queues the message when Discord, a webhook URL and this event are all enabled. */
    public void post(Event event, DiscordMessage message) {
        // The config is read at each post, so a reload applies to the next alert.
        ServerConfig.Discord discord = config.get().discord;
        if (discord.enabled && !discord.webhookUrl.isBlank() && enabled(discord.events, event)) {
            send(discord, message);
        }
    }

    /** Queues a test message regardless of the event switches; returns null when queued, else why not. */
    public String test(String actor) {
        // Only Discord and the URL are checked; the event switches are ignored here.
        ServerConfig.Discord discord = config.get().discord;
        if (!discord.enabled) {
            return "Discord is off (discord.enabled is false)";
        }
        if (discord.webhookUrl.isBlank()) {
            return "no webhook URL is set (discord.webhookUrl in the config file)";
        }
        send(discord, DiscordMessage.of("NormeNex test message", DiscordMessage.COLOR_BLUE)
                .description("Sent by " + actor + " with /normenex discord test."));
        return null;
    }

    /** Lets queued posts finish (waiting a few seconds at most), then ends the worker. */
    public void stop() {
        // No new tasks are taken after this; later sends hit RejectedExecutionException and are
        // dropped.
        worker.shutdown();
        try {
            // Waits at most five seconds, then interrupts whatever is still running.
            if (!worker.awaitTermination(STOP_WAIT_SECONDS, TimeUnit.SECONDS)) {
                NormeNex.LOG.warn("Discord posts still pending at shutdown were dropped");
                worker.shutdownNow();
            }
        } catch (InterruptedException e) {
            worker.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private static boolean enabled(ServerConfig.DiscordEvents events, Event event) {
        return switch (event) {
            case DENIALS -> events.denials;
            case RULE_MATCHES -> events.ruleMatches;
            case CROSS_CHECK -> events.crossCheck;
            case NO_RESPONSE -> events.noResponse;
            case CHANGES -> events.changes;
            case STAFF_ACTIONS -> events.staffActions;
        };
    }

    private void send(ServerConfig.Discord discord, DiscordMessage message) {
        // Built now, so the message shows when it happened and uses the settings of that moment.
        String json = message.toJson(discord.username, discord.mentionRoleId, System.currentTimeMillis());
        // Captured now, so changing the config later does not redirect posts already queued.
        String url = discord.webhookUrl;
        try {
            worker.execute(() -> deliver(url, json, message.title()));
        } catch (RejectedExecutionException e) {
            NormeNex.debug("Discord post after stop dropped: {}", message.title());
        }
    }

    private void deliver(String url, String json, String title) {
        try {
            // Created lazily on the first post.
            if (http == null) {
                http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            }
            // URI.create and the request builder throw IllegalArgumentException on a malformed URL
            // or a non-http(s) scheme.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status outside 2xx counts as a rejection.
            if (response.statusCode() / 100 != 2) {
                String body = response.body();
                NormeNex.LOG.warn("Discord rejected '{}': HTTP {} {}", title, response.statusCode(),
                        body.length() > 200 ? body.substring(0, 200) + "…" : body);
            }
        } catch (IllegalArgumentException e) {
            // The message would quote the URL, which is a secret.
            NormeNex.LOG.warn("Discord post '{}' failed: discord.webhookUrl is not a valid http(s) URL", title);
        } catch (IOException | RuntimeException e) {
            NormeNex.LOG.warn("Discord post '{}' failed: {}", title, e.toString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so shutdownNow can end the worker.
            Thread.currentThread().interrupt();
        }
    }
}
