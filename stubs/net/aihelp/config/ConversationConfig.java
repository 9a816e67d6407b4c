// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.config;

import net.aihelp.config.enums.ConversationIntent;

/** Stand-in for AIHelp: how a conversation opens. */
public class ConversationConfig {
    private final ConversationIntent conversationIntent;
    private final String welcomeMessage;

    private ConversationConfig(Builder builder) {
        conversationIntent = builder.conversationIntent;
        welcomeMessage = builder.welcomeMessage;
    }

    public ConversationIntent getConversationIntent() {
        return conversationIntent;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    public static class Builder {
        private ConversationIntent conversationIntent = ConversationIntent.BOT_SUPPORT;
        private String welcomeMessage = "";

        public Builder setConversationIntent(ConversationIntent conversationIntent) {
            this.conversationIntent = conversationIntent;
            return this;
        }

        public Builder setWelcomeMessage(String welcomeMessage) {
            this.welcomeMessage = welcomeMessage;
            return this;
        }

        /**
         * This stub ignores the argument and stores nothing. Unlike AIHelp's builder, the built
         * config does not carry this setting.
         */
        public Builder setAlwaysShowHumanSupportButtonInBotPage(boolean show) {
            return this;
        }

        public ConversationConfig build() {
            return new ConversationConfig(this);
        }
    }
}
