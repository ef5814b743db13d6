package com.dormelio.net;

/**
 * The base class of the blocking {@link Endpoint} implementations.
 */
public abstract class AbstractEndpoint implements Endpoint
{
}
