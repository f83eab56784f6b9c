package screen.awake;

/**
 * The messages of the keep-screen-on channel: the toggle that Dart sends and the status it reads.
 */
public class KeepScreenOnMessages {
    public static class StatusMessage {
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class ToggleMessage {
        /**
         * Null when the call gave no value.
         */
        private Boolean enable;

        public Boolean getEnable() {
            return enable;
        }

        public void setEnable(Boolean enable) {
            this.enable = enable;
        }
    }
}
