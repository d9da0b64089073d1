package com.belrorio.proximitysensor;

/**
 * A service that frees what it holds (sensor listener, receiver, wake locks, alarm) when stopped.
 */
public interface ServiceDynamics {

    void releaseResources();

}
