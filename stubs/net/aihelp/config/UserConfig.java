// Stand-in for AIHelp, whose support service can't be reached here (see README.md).
package net.aihelp.config;

/** Stand-in for AIHelp: who the support user is. */
public class UserConfig {
    private final String userId;
    private final String userName;
    private final String userTags;
    private final String customData;

    private UserConfig(Builder builder) {
        userId = builder.userId;
        userName = builder.userName;
        userTags = builder.userTags;
        customData = builder.customData;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserTags() {
        return userTags;
    }

    public String getCustomData() {
        return customData;
    }

    public static class Builder {
        private String userId = "";
        private String userName = "";
        private String userTags = "";
        private String customData = "";

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setUserTags(String userTags) {
            this.userTags = userTags;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        /**
         * This stub ignores the argument and stores nothing. Unlike AIHelp's builder, the built
         * user config does not carry this setting.
         */
        public Builder setSyncCrmInfo(boolean syncCrmInfo) {
            return this;
        }

        public UserConfig build() {
            return new UserConfig(this);
        }
    }
}
