/*
 * Defines the embedding provider enum with its lowercase wire names, and the records that carry
 * embedding model settings, embedding requests and results. EmbeddingModelConfig is the generic
 * config and holds its provider as a component. The five provider-specific records repeat the
 * shared fields, add their own options and report a fixed provider through a provider() method
 * instead of storing one. Only some records validate in their compact constructors; the
 * provider-specific ones accept null for every component.
 */
package app.zalravan.sdk.vector.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Embedding model types for vector operations (OpenAI, Cohere, local, etc.). */
public final class VectorEmbeddingTypes {

    private VectorEmbeddingTypes() {}

    public enum EmbeddingProvider {
        OPENAI("openai"),
        ANTHROPIC("anthropic"),
        COHERE("cohere"),
        HUGGINGFACE("huggingface"),
        VOYAGE("voyage"),
        JINA("jina"),
        LOCAL("local"),
        CUSTOM("custom");

        /**
         * The lowercase text used on the wire; for every constant it equals the constant's name in
         * lowercase.
         */
        private final String wire;

        EmbeddingProvider(String wire) {
            this.wire = wire;
        }

        public String wire() {
            return wire;
        }

        /**
         * Blank or null input gives CUSTOM. Otherwise the input is trimmed, lowercased and matched
         * to a wire name, so " OpenAI " gives OPENAI. Failing that, it is upper-cased with hyphens
         * turned to underscores and looked up by constant name, and anything still unmatched, such
         * as "hugging-face", falls back to CUSTOM rather than throwing.
         */
        public static EmbeddingProvider fromWire(String raw) {
            if (raw == null || String.valueOf(raw).isBlank()) {
                return CUSTOM;
            }
            String n = String.valueOf(raw).trim().toLowerCase();
            for (EmbeddingProvider p : values()) {
                if (p.wire.equals(n)) {
                    return p;
                }
            }
            String upper = n.toUpperCase().replace('-', '_');
            // valueOf throws IllegalArgumentException for an unknown name; catching it means
            // parsing never fails.
            try {
                return EmbeddingProvider.valueOf(upper);
            } catch (IllegalArgumentException ex) {
                return CUSTOM;
            }
        }
    }

    /**
     * Every component after model is optional, and headers may be null.
     */
    public record EmbeddingModelConfig(
            EmbeddingProvider provider,
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers
    ) {
        public EmbeddingModelConfig {
            Objects.requireNonNull(provider, "provider");
            Objects.requireNonNull(model, "model");
        }
    }

    /**
     * No validation is done; every component may be null and truncation is untyped.
     */
    public record EmbedOptions(String inputType, Object truncation, Map<String, Object> params) {}

    /**
     * tokenCount is optional; the embedding list is required, but its length is not checked
     * against any dimension.
     */
    public record EmbeddingResult(String text, List<Double> embedding, Integer tokenCount) {
        public EmbeddingResult {
            Objects.requireNonNull(text, "text");
            Objects.requireNonNull(embedding, "embedding");
        }
    }

    public record BatchEmbeddingResult(
            List<EmbeddingResult> embeddings,
            Integer totalTokens,
            String model,
            EmbeddingProvider provider
    ) {
        public BatchEmbeddingResult {
            Objects.requireNonNull(embeddings, "embeddings");
            Objects.requireNonNull(model, "model");
            Objects.requireNonNull(provider, "provider");
        }
    }

    public record OpenAIEmbeddingConfig(
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers,
            String encodingFormat
    ) {
        /**
         * The provider is fixed and not a component, so every instance reports the same value and
         * it is not stored.
         */
        public EmbeddingProvider provider() {
            return EmbeddingProvider.OPENAI;
        }
    }

    public record CohereEmbeddingConfig(
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers,
            String inputType,
            String truncate
    ) {
        public EmbeddingProvider provider() {
            return EmbeddingProvider.COHERE;
        }
    }

    public record VoyageEmbeddingConfig(
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers,
            String inputType
    ) {
        public EmbeddingProvider provider() {
            return EmbeddingProvider.VOYAGE;
        }
    }

    public record HuggingFaceEmbeddingConfig(
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers,
            Boolean useInferenceApi
    ) {
        public EmbeddingProvider provider() {
            return EmbeddingProvider.HUGGINGFACE;
        }
    }

    /** Local embedding model configuration. */
    public record LocalEmbeddingConfig(
            String model,
            String apiKey,
            String baseUrl,
            Integer dimensions,
            Integer timeout,
            Integer batchSize,
            Map<String, String> headers,
            String device,
            String pooling
    ) {
        public EmbeddingProvider provider() {
            return EmbeddingProvider.LOCAL;
        }
    }
}
