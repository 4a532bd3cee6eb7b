package net.velberio.plusnetworking;

/**
 * The environment a service talks to.
 */
public enum Ambiente {
    Test,
    Stage,
    Prod
}
