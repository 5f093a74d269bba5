/*
 * Stand-in for the UC platform's game SDK (a sign-in and billing service, not rebuilt here): it only lets
 * the adapter's code run.
 */
package cn.uc.gamesdk.info;

public class FeatureSwitch {
    private final boolean first;
    private final boolean second;

    public FeatureSwitch(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
