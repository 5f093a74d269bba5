/*
 * Stand-in for the UC platform's game SDK (a sign-in and billing service, not rebuilt here): it only lets
 * the adapter's code run.
 */
package cn.uc.gamesdk;

public enum UCLogLevel {
    DEBUG
}
