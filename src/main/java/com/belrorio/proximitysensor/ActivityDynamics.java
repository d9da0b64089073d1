package com.belrorio.proximitysensor;

/**
 * A screen that frees what it holds (receivers, connections, views) when it is destroyed.
 */
public interface ActivityDynamics {

    void releaseResources();

}
