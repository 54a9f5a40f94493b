/*
 * Mutable on/off flag that stays false unless set by the constructor or the public field.
 */
package top.brimetor.cf_net_extension;

public class FeatureToggle {
    public boolean enabled = false;

    public FeatureToggle(boolean enabled) {
        this.enabled = enabled;
    }

    public FeatureToggle() {
    }

    public boolean getEnabled() {
        return enabled;
    }
}
