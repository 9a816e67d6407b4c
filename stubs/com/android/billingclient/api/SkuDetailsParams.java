// Stand-in for Google Play Billing, whose store can't be reached here (see README.md).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play Billing: which skus to describe. */
public final class SkuDetailsParams {
    private final String type;
    private final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getType() {
        return type;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private String type;
        private List<String> skusList = new ArrayList<>();

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = new ArrayList<>(skusList);
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
