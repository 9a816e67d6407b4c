// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.config;

import net.aihelp.config.enums.ShowConversationMoment;

/** Stand-in for AIHelp: how the FAQ opens. */
public class FaqConfig {
    private final ShowConversationMoment showConversationMoment;
    private final ConversationConfig conversationConfig;

    private FaqConfig(Builder builder) {
        showConversationMoment = builder.showConversationMoment;
        conversationConfig = builder.conversationConfig;
    }

    public ShowConversationMoment getShowConversationMoment() {
        return showConversationMoment;
    }

    public ConversationConfig getConversationConfig() {
        return conversationConfig;
    }

    public static class Builder {
        private ShowConversationMoment showConversationMoment = ShowConversationMoment.NEVER;
        private ConversationConfig conversationConfig = new ConversationConfig.Builder().build();

        public Builder setShowConversationMoment(ShowConversationMoment moment) {
            showConversationMoment = moment;
            return this;
        }

        public Builder setConversationConfig(ConversationConfig config) {
            conversationConfig = config;
            return this;
        }

        public FaqConfig build() {
            return new FaqConfig(this);
        }
    }
}
