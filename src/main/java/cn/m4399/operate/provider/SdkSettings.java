package cn.m4399.operate.provider;

/**
 * The SDK's settings from the init config; it shares its data with {@link ServerConfig}.
 */
public class SdkSettings {

    public final CustomerService customerService;

    SdkSettings(CustomerService customerService) {
        // Keeps the desk it is given, not a copy, so changes made through its other holder show
        // here.
        this.customerService = customerService;
    }

    /**
     * The customer-service desk.
     */
    public static class CustomerService {
        public boolean enabled;
        public String url;
        /** Whether the desk takes a config, so pages may open it. */
        public boolean config;
    }
}
