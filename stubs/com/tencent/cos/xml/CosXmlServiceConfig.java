// Stand-in for the Tencent Cloud COS/CI Android SDK (a cloud service that cannot be reached here): only the members the audit code calls.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    public final String region;

    CosXmlServiceConfig(String region) {
        this.region = region;
    }

    public static class Builder {
        private String region;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder isHttps(boolean https) {
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(region);
        }
    }
}
