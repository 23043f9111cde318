/*
 * Stand-in for Google Nearby Messages (a Google Play service, not served by Maven Central): which
 * messages a subscription takes, by namespace and type.
 */
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter {
    private final List<String> namespacedTypes;

    private MessageFilter(List<String> namespacedTypes) {
        this.namespacedTypes = namespacedTypes;
    }

    public static class Builder {
        private final List<String> namespacedTypes = new ArrayList<>();

        public Builder includeNamespacedType(String namespace, String type) {
            namespacedTypes.add(namespace + "/" + type);
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(new ArrayList<>(namespacedTypes));
        }
    }
}
