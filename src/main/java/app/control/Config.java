package app.control;

/**
 * Where and as whom the analytics events are sent. A null field is left as it is by
 * UpstreamApi.updateConfig.
 */
public final class Config {
    public String appId;
    public String apiKey;
    public String region;
    public String url;
    public String version;
}
